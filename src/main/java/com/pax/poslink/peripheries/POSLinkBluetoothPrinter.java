/*
 * Drives an external ESC/POS printer over Bluetooth. Each public print call first checks its
 * input, the address and the adapter state on the caller's thread. It then queues a job on one
 * named background thread, which connects, turns formatted text into a bitmap when needed, resets
 * the printer, prints, feeds and optionally cuts. The GL printer gets its I/O callbacks from the
 * listener built in createCommListener, which forwards them to the shared static comm, so
 * setMacAddress must supply a valid address before jobs can run. Results reach PrintListener
 * callbacks, with printer and link errors turned into code strings through errorCodeMap.
 */
package com.pax.poslink.peripheries;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.impl.GLExtPrinter;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * It supports external bluetooth printer to print bitmap or received print data.
 */

public class POSLinkBluetoothPrinter {

    /**
     * Turns the integer result of printBitmapLine into the code string given to ProcessResult. 0
     * maps to "000000", which printBitmap and getErrorMessage treat as success. Keys 1 to 3 are
     * what mapCommErrorCode produces from link errors, and -1 also receives any link error it does
     * not recognise.
     */
    private static final Map<Integer, String> errorCodeMap = new HashMap<Integer, String>(11){
        {
            put(0, "000000");
            put(-2, "209912");
            put(-6, "209905");
            put(-4, "209909");
            put(-5, "209904");
            put(-10, "209903");
            put(-11, "209910");
            put(-7, "209907");
            put(-9, "209908");
            put(-3, "209911");
            put(-1, "199999");
            put(1, "201001");
            put(2, "201002");
            put(3, "201003");
        }
    };

    /**
     * Only instance in the process, created lazily by getInstance.
     */
    private static POSLinkBluetoothPrinter instance;

    private Context context;
    private String macAddress;
    private Typeface typeface;

    /**
     * Shared with the listener from createCommListener and replaced by setMacAddress, so the
     * printer object always sends through whichever link is current.
     */
    private static IComm comm;
    /**
     * Stays null when the GLExtPrinter class cannot be loaded; printBitmap and setGray check for
     * that before using it.
     */
    private static IExtPrinter extPrinter;
    /**
     * A single thread runs queued print and gray jobs one at a time in submission order, so they
     * never overlap on the shared link.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("POSLinkPrintThread");
            return thread;
        }
    });

    /**
     * Keeps the application context so the singleton holds no Activity; the context given on later
     * calls is ignored once the instance exists.
     */
    public static synchronized POSLinkBluetoothPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkBluetoothPrinter(context.getApplicationContext());
        }
        return instance;
    }

    private POSLinkBluetoothPrinter(Context context) {
        this.context = context;
        // macAddress is still null here, so print's address check rejects every job until
        // setMacAddress supplies an address and a new link.
        comm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(macAddress);
        // Probing for the class first lets the instance be built without the optional library;
        // extPrinter then stays null.
        if (loadExtPrinterClass() != null) {
            // 383 is the same width value that print passes to the converter and to the alignment
            // helpers.
            extPrinter = GLExtPrinter.createEscPosPrinter(createCommListener(), 383);
        }
    }

    /**
     * Dynamic loading class.
     *
     * @return The loaded class.
     */
    private Object loadExtPrinterClass() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            return classLoader.loadClass("com.pax.gl.extprinter.impl.GLExtPrinter");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bridges the GL printer to comm and rewraps commhelper exceptions as extprinter ones: -2 for
     * send and -3 for receive. mapCommErrorCode later turns these into 2 and 3, which errorCodeMap
     * maps to "201002" and "201003".
     */
    private ICommListener createCommListener() {
        return new ICommListener() {
            @Override
            public void onSend(byte[] data) throws CommException {
                // With no link, a send does nothing and a receive returns an empty array instead
                // of failing.
                if (comm != null) {
                    try {
                        comm.send(data);
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        throw new CommException(-2);
                    }
                }
            }

            @Override
            public byte[] onRecv(int timeout) throws CommException {
                if (comm != null) {
                    try {
                        return comm.recv(1);
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        throw new CommException(-3);
                    }
                }
                return new byte[0];
            }

            @Override
            public void onReset() {
                comm.reset();
            }
        };
    }

    /**
     * Bluetooth printing bitmap method.
     *
     * @param bitmap   bitmap instance.
     * @param cutMode  cutMode.
     * @param listener listener to process success and error.
     */
    private void printBitmap(final Bitmap bitmap, final int cutMode, final POSLinkPrinter.PrintListener listener) {

        // Reported through the listener, so text and bitmap jobs fail the same way when the
        // library is absent.
        if (extPrinter == null) {
            listener.onError(new ProcessResult("201001", "Please add the GLExtPrinter library"));
            return;
        }

        LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "; CutMode:" + cutMode + " MacAddress:" + macAddress);
        // Resets before every print; reset failures are ignored, so printing is still attempted.
        resetPrinter();
        int printCode = printBitmapLine(bitmap);
        String code = getErrorMessage(printCode);
        // For example, a clean print returns 0 and gives "000000", the success path. A failed send
        // gives -2, then 2, then "201002", and onError is called.
        if ("000000".equals(code)) {
            LogStaticWrapper.getLog().v("Print Success...");
            // Only modes 0 and 1 cut; the -1 passed by the shorter overloads and any other value
            // skip cutting. The cut runs before onSuccess, and a failed cut still ends in success
            // because cutPaper only logs.
            if (cutMode == 0 || cutMode == 1) {
                cutPaper(cutMode);
            }
            listener.onSuccess();
        } else {
            listener.onError(new ProcessResult(code));
        }
    }

    /**
     * Connect bluetooth.
     *
     * @param listener listener to failed connection result.
     * @return Connection result.
     */
    private boolean connectPrinter(POSLinkPrinter.PrintListener listener) {
        // Connects only when the link is not already connected; requireNonNull throws
        // NullPointerException on the worker thread if comm is null.
        if (!Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(comm).getConnectStatus())) {
            try {
                LogStaticWrapper.getLog().v("Connect BlueToothPrinter...");
                // Resets the link before each attempt and allows ten seconds (10 * 1000 ms) for
                // the connection.
                comm.reset();
                comm.setConnectTimeout(10 * 1000);
                comm.connect();
                LogStaticWrapper.getLog().v("Connect Success...");
            } catch (com.pax.gl.commhelper.exception.CommException e) {
                // Cut and gray callers pass null, so their connection failures are only logged.
                if (listener != null) {
                    listener.onError(new ProcessResult("201001"));
                }
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reset bluetooth printer.
     */
    private void resetPrinter() {

        try {
            extPrinter.reset();
        } catch (CommException | PrintException ignored) {
        }
    }

    /**
     * Print bitmap line.
     *
     * @param bitmap bitmap instance.
     * @return zero-success, others-fail.
     */
    private int printBitmapLine(final Bitmap bitmap) {

        // If print throws, the paper feed is skipped and the exception's code is returned instead.
        try {
            extPrinter.print(new BitmapLine(bitmap, EAlign.LEFT));
            extPrinter.feedPaper(175);
            return 0;
        } catch (CommException e) {
            // Link errors are renumbered so they land on keys 1 to 3 or -1; printer errors pass
            // their own code straight to errorCodeMap.
            return mapCommErrorCode(e.getErrCode());
        } catch (PrintException e) {
            return e.getErrCode();
        }
    }

    /**
     * Cut paper.
     *
     * @param cutMode cut mode.
     */
    private void cutPaper(int cutMode) {
        LogStaticWrapper.getLog().v("cutPaper:" + cutMode);
        try {
            // Reconnects if the link dropped after printing; if it cannot, nothing is cut and only
            // an error is logged.
            if (connectPrinter(null)) {
                extPrinter.cutPaper(cutMode);
                return;
            }
            LogStaticWrapper.getLog().e("cut paper fail:");
        } catch (CommException e) {
            e.printStackTrace();
        } catch (PrintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get bluetooth printer error message.
     *
     * @param ret error code.
     * @return bluetooth printer error message.
     */
    private String getErrorMessage(int ret) {
        // Unmapped results yield the literal "Printer Error" as the code; for example, a printer
        // error of -8 is not in the map and is reported that way.
        String code = "Printer Error";
        if (errorCodeMap.containsKey(ret)) {
            code = errorCodeMap.get(ret);
        } else {
            LogStaticWrapper.getLog().e("Print Error:" + ret);
        }

        if (!"000000".equals(code)) {
            LogStaticWrapper.getLog().e("Print Error:" + code);
        }

        return code;
    }

    /**
     * For example, -2 becomes 2 and gives "201002", while -5 falls to the default -1 and gives
     * "199999".
     */
    private int mapCommErrorCode(int errCode) {
        switch (errCode) {
            case -3:
                return 3;
            case -2:
                return 2;
            case -1:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Set bluetooth ID.
     *
     * @param macAddress bluetooth ID.
     * @return POSLinkBluetoothPrinter.
     */
    public POSLinkBluetoothPrinter setMacAddress(String macAddress) {
        // Ignores empty or unchanged addresses, so repeated calls keep the current link and
        // connection. A new address disconnects the old link first and then replaces the shared
        // comm.
        if (!TextUtils.isEmpty(macAddress) && !macAddress.equals(this.macAddress)) {
            disconnectPrinter();
            this.macAddress = macAddress;
            comm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(macAddress);
        }
        return this;
    }

    /**
     * Disconnect bluetooth printer.
     */
    public void disconnectPrinter() {
        try {
            if (comm != null && Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(comm).getConnectStatus())) {
                LogStaticWrapper.getLog().v("Disconnect BlueToothPrinter...");
                // Cancels any pending receive before disconnecting.
                comm.cancelRecv();
                comm.disconnect();
            }
        } catch (com.pax.gl.commhelper.exception.CommException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Bluetooth printing method.
     *
     * @param formatPrintStr data send to printing.
     * @param listener       listener to process success and error.
     */
    public void print(String formatPrintStr, POSLinkPrinter.PrintListener listener) {
        // Cut mode -1 means no cut after printing.
        print(formatPrintStr, -1, listener);
    }

    /**
     * Bluetooth printing method.
     *
     * @param formatPrintStr data send to printing.
     * @param cutMode        cutMode.
     * @param listener       listener to process success and error.
     */
    public void print(final String formatPrintStr, final int cutMode, final POSLinkPrinter.PrintListener listener) {

        // These checks run on the caller's thread and report through the listener before anything
        // is queued, so the listener must not be null.
        if (TextUtils.isEmpty(formatPrintStr)) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
            return;
        }

        if (comm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        // Connecting, converting and printing happen on the executor thread, so success and error
        // callbacks arrive from that thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                //connect bluetooth
                if (!connectPrinter(listener)) {
                    return;
                }

                LogStaticWrapper.getLog().v("formatPrintStr len:" + formatPrintStr.length() + "; cutMode:" + cutMode + " MacAddress:" + macAddress);

                try {
                    //Parsing print data, convert data to bitmap.
                    Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context, PrintDataConverter.parse(formatPrintStr), 383, typeface);
                    printBitmap(bitmap, cutMode, listener);
                } catch (PrintDataException e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                    // Parse or render failures are reported as "209918"; connection failures were
                    // already reported inside connectPrinter.
                    listener.onError(new ProcessResult("209918"));
                }
            }
        });
    }

    /**
     * External custom font.
     */
    public void setTypeFace(Typeface typeface) {
        // Read by later text jobs on the worker thread; jobs already running are not affected.
        this.typeface = typeface;
    }

    /**
     * Print bitmap.
     *
     * @param bitmap   bitmap instance.
     * @param listener listener to process success and error.
     */
    public void print(Bitmap bitmap, POSLinkPrinter.PrintListener listener) {
        // Align type 0 leaves the bitmap unchanged.
        print(bitmap, -1, listener, 0);
    }

    /**
     * Printing bitmap with alignment.
     *
     * @param bitmap    bitmap instance.
     * @param listener  listener to process success and error.
     * @param alignType alignment.
     */
    public void print(Bitmap bitmap, POSLinkPrinter.PrintListener listener, int alignType) {
        print(bitmap, -1, listener, alignType);
    }

    /**
     * Printing bitmap with alignment.
     *
     * @param bitmap      bitmap instance.
     * @param cutMode     cutMode.
     * @param listener    listener to process success and error.
     * @param alignType   alignment.
     */
    public void print(Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener listener, int alignType) {
        if (bitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }
        // 1 centres and 2 right-aligns within width 383; any other value prints the bitmap as
        // given.
        switch (alignType) {
            case 0:
                break;
            case 1:
                bitmap = POSLinkPrinter.centerBitmap(bitmap, 383);
                break;
            case 2:
                bitmap = POSLinkPrinter.rightAlignBitmap(bitmap, 383);
                break;
        }
        print(bitmap, cutMode, listener);
    }


    /**
     * Printing bitmap with cutMode.
     *
     * @param bitmap   bitmap instance.
     * @param cutMode  cutMode.
     * @param listener listener to process success and error.
     */
    public void print(final Bitmap bitmap, final int cutMode, final POSLinkPrinter.PrintListener listener) {
        // Same checks as the text overload, except the empty-string check is replaced by the
        // null-bitmap check.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }

        if (comm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed connection was already reported to the listener, so nothing more is
                // done.
                if (connectPrinter(listener)) {
                    printBitmap(bitmap, cutMode, listener);
                }
            }
        });
    }

    /**
     * Set Print Density.
     *
     * @param level GrayLevel.
     */
    public void setGray(final int level) {
        LogStaticWrapper.getLog().v("Grey:" + level);
        // Runs after any jobs already queued, so it affects later prints; failures are only logged
        // and there is no callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectPrinter(null)) {
                        LogStaticWrapper.getLog().e("setGray fail: Bluetooth connection failed");
                        return;
                    }

                    // The connection is checked first, so without the library the link is still
                    // opened before the job gives up.
                    if (extPrinter == null) {
                        LogStaticWrapper.getLog().e("setGray fail: Please add the GLExtPrinter library.");
                        return;
                    }

                    extPrinter.setGrayLevel(level);
                } catch (CommException e) {
                    e.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(e);
                } catch (PrintException e) {
                    e.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
            }
        });
    }
}
