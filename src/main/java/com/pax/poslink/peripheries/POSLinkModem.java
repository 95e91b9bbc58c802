/*
 * Drives a dial-up modem through device classes loaded by reflection from a runtime class loader.
 * A single shared instance dials with connect; send, reset, both receive methods and isConnected
 * then act on the modem object it stored, and disconnect hangs up and clears it. connect turns the
 * caller's parameters into a CommParams byte set, dials, checks the line status, and maps any
 * device failure code to a ConnectResult text. The asyncMode flag set during connect decides
 * whether the receive loops poll one byte at a time or whole buffers. reset, send and both receive
 * methods throw IllegalStateException when no modem is stored, so a connect must succeed first.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSLinkModem {

    private static POSLinkModem instance;

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static synchronized POSLinkModem getInstance() {
        if (instance == null)
            instance = new POSLinkModem();
        return instance;
    }

    private volatile boolean connected;
    /**
     * Modem manager kept after a dial passes its status check, and null before that and after
     * disconnect. Its presence, not the connected flag, gates reset, send and the receive methods.
     */
    private Object connectedModem;
    /**
     * Cleared only when the last connect was given async mode 1. It is set before dialing and kept
     * even if the dial fails, and it picks the read path in both receive loops.
     */
    private boolean asyncMode = true;

    /**
     * Carries one of the status texts as the outcome of connect. codeMessages turns device
     * exception codes into these texts, so code 13 gives MODEM LINE BUSY.
     */
    public static class ConnectResult {

        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_NOT_IN_CONNECT_STATUS = "NOT IN CONNECT STATUS";
        public static final String MODEM_LINE_UNCONNECTED = "MODEM LINE UNCONNECTED";
        public static final String MODEM_NOT_PROPERLY_CONNECTED = "MODEM NOT PROPERLY CONNECTED";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";
        public static final String MODEM_CANCEL_KEY_PRESSED = "MODEM CANCEL KEY PRESSED";
        public static final String MODEM_LINE_BUSY = "MODEM LINE BUSY";
        public static final String MODEM_NO_RESPONSE = "MODEM NO RESPONSE";
        public static final String MODEM_TELEPHONE_OCCUPIED = "MODEM TELEPHONE OCCUPIED";

        @SuppressWarnings("serial")
        static final Map<Integer, String> codeMessages = new HashMap<Integer, String>() {
            {
                put(99, RESULT_CONNECT_ERROR);
                put(51, MODEM_LINE_UNCONNECTED);
                put(3, MODEM_NOT_PROPERLY_CONNECTED);
                put(-3, MODEM_CANCEL_KEY_PRESSED);
                put(13, MODEM_LINE_BUSY);
                put(5, MODEM_NO_RESPONSE);
                put(2, MODEM_TELEPHONE_OCCUPIED);
            }
        };

        private String result = "";

        ConnectResult(String r) {
            result = r;
        }

        @Override
        public String toString() {
            return result;
        }

        public String getResult() {
            return result;
        }
    }

    public ConnectResult connect(final Context context, ModemParameters modemParams, final int connectTimeOutMS) {
        // An existing connection is reported as OK without redialing, so new parameters are
        // ignored until disconnect.
        if (connected) {
            return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
        }

        // This check runs before the try block, so the exception reaches the caller instead of
        // becoming a ConnectResult.
        if (StringUtil.isEmpty(modemParams.getTelephoneNumber())) {
            throw new IllegalArgumentException("Telephone number cannot be empty");
        }

        // Example: 500 ms is raised to 1000 and sent as 10, while 30000 ms gives 300 and is sent
        // as 127.
        final int timeOut = connectTimeOutMS < 1000 ? 1000 : connectTimeOutMS;

        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            // Pending keypresses are flushed before dialing; a failure there is only printed and
            // does not stop the connect.
            flushKeyboard(context, classLoader);
            CommParams commParams = new CommParams(classLoader);

            commParams.setDialFlag(true);
            // the timeout code is capped at the byte maximum; the connect timeout is at least 1s
            commParams.setTimeOut((byte) Math.min(timeOut / 100, Byte.MAX_VALUE));
            commParams.setTelephoneNumber(modemParams.getTelephoneNumber());
            commParams.setSetup(getBaudCode(modemParams));
            commParams.setAsyncMode(getSerialParamCode(modemParams));
            // Mode 1 clears asyncMode, so the receive loops read whole buffers; any other value
            // keeps byte-by-byte reads.
            asyncMode = modemParams.getAsyncMode() != 1;
            LogStaticWrapper.getLog().v("connect param:" + modemParams.toString() + ", isAsyncMode:" + asyncMode);

            // Reflective invoke wraps device errors in InvocationTargetException, which is why the
            // catch below reads the code from e.getCause().
            Object modemManager = classLoader.loadClass("com.pax.api.ModemManager")
                    .getMethod("getInstance").invoke(null);
            // This call must follow all setters, because toCommPara copies the byte values at call
            // time. The number and dial flag go to modemDial as separate arguments.
            Object commParamsObj = commParams.toCommPara();
            modemManager.getClass().getMethod("modemDial", commParamsObj.getClass(), String.class, byte.class)
                    .invoke(modemManager, commParamsObj, commParams.telephoneNumber, (byte) (commParams.dialFlag ? 1 : 0));
            byte modemCheckResult = checkModem(modemManager);
            if (isConnectStatus(modemCheckResult)) {
                // The modem is stored only on a good status, so after a failed check reset, send
                // and the receive methods still throw.
                connectedModem = modemManager;
                connected = true;

                LogStaticWrapper.getLog().v("Connected:" + connected);
                // Perform a small delay
                SystemClock.sleep(100);
            } else {
                LogStaticWrapper.getLog().v("Connected:" + connected + " ModemCheckResult:" + modemCheckResult);
                connected = false;
                return new ConnectResult(ConnectResult.RESULT_NOT_IN_CONNECT_STATUS);
            }
        } catch (Exception e) {
            logException(e);
            try {
                // An unmapped code such as 7 finds no text and ends as CONNECT ERROR. A null
                // cause, or one without an exceptionCode field, throws here, and the inner catch
                // gives the same result.
                byte exceptionCode = getExceptionCode(e.getCause());
                String errorText = ConnectResult.codeMessages.get((int) exceptionCode);
                if (StringUtil.isEmpty(errorText)) {
                    errorText = ConnectResult.RESULT_CONNECT_ERROR;
                }
                return new ConnectResult(errorText);
            } catch (Exception ee) {
                return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
            }
        }

        return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
    }

    /**
     * Calls kbflush on the keyboard manager from the same class loader; errors are printed and
     * swallowed.
     */
    private static void flushKeyboard(Context context, ClassLoader classLoader) {
        try {
            Object keyboardManager = classLoader.loadClass("com.pax.api.KeyboardManager")
                    .getMethod("getInstance").invoke(null);
            keyboardManager.getClass().getMethod("kbflush").invoke(keyboardManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw status byte from modemCheck; isConnectStatus decides which values count as
     * connected.
     */
    private static byte checkModem(Object modemManager) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (Byte) modemManager.getClass().getMethod("modemCheck").invoke(modemManager);
    }

    /**
     * Holds dial settings as plain fields and copies the byte ones onto a COMM_PARA instance built
     * from the loaded class.
     */
    private static class CommParams {
        // Baud rate codes for the setup byte:
        private final static byte ASYNC_7801_BAUD_1200 = (byte) 0x82;
        private final static byte ASYNC_7801_BAUD_2400 = (byte) 0xA2;
        private final static byte ASYNC_7801_BAUD_9600 = (byte) 0xD2;
        /**
         * It has the same value as the 1200 code, and getBaudCode uses it unmasked for any rate it
         * does not list.
         */
        private static final byte SETUP_DEFAULT = (byte) 0x82;
        private final static byte ASYNC_7801_BAUD_14400 = (byte) 0xE2;

        private final Object commParams;

        private String telephoneNumber = "";
        private String subAddress = "";
        private byte setup; // written to SSETUP
        private byte dtimes = 1; // Maximum number of redial times
        private byte dataParam; // Synchronous modem network data transmission parameter bit
        private boolean dialFlag;
        private byte timeOut; // written to TimeOut
        private byte asyncModeByte;

        CommParams(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            commParams = classLoader.loadClass("com.pax.api.model.COMM_PARA")
                    .getConstructor().newInstance();
        }

        void setTelephoneNumber(String telephoneNumber) {
            this.telephoneNumber = telephoneNumber;
        }

        void setDialFlag(boolean flag) {
            dialFlag = flag;
        }

        void setSetup(byte setup) {
            this.setup = setup;
        }

        void setAsyncMode(byte modeCode) {
            this.asyncModeByte = modeCode ;
        }

        void setTimeOut(byte timeOut) {
            this.timeOut = timeOut;
        }

        /**
         * Writes five byte fields by their public field names. A name missing from the loaded
         * class throws NoSuchFieldException, which the catch in connect turns into a
         * ConnectResult.
         */
        Object toCommPara() throws IllegalAccessException, NoSuchFieldException {
            setByteField(commParams, "SSETUP", setup);
            setByteField(commParams, "AsMode", asyncModeByte);
            setByteField(commParams, "DTIMES", dtimes);
            setByteField(commParams, "TimeOut", timeOut);
            setByteField(commParams, "DP", dataParam);
            return commParams;
        }

        private static void setByteField(Object commParams, String byteFieldName, byte value) throws IllegalAccessException, NoSuchFieldException {
            commParams.getClass().getField(byteFieldName).setByte(commParams, value);
        }
    }

    /**
     * Sends the error both to the standard stack-trace output and to the app log.
     */
    private static void logException(Throwable throwable) {
        throwable.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(throwable);
    }

    @SuppressWarnings("serial")
    private byte getBaudCode(ModemParameters modemParams) {
        final int baudRate = modemParams.getBaudRate();
        final int mask = modemParams.getAsyncMode() == 1 ? 0x7F : 0xFF;
        Integer res = new HashMap<Integer, Integer>() {{
            put(1200, CommParams.ASYNC_7801_BAUD_1200 & mask);
            put(2400, CommParams.ASYNC_7801_BAUD_2400 & mask);
            put(9600, CommParams.ASYNC_7801_BAUD_9600 & mask);
            put(14400, CommParams.ASYNC_7801_BAUD_14400 & mask);
        }}.get(baudRate);

        if (res == null) res = (int) CommParams.SETUP_DEFAULT;
        return res.byteValue();
    }

    @SuppressWarnings("serial")
    private static byte getSerialParamCode(ModemParameters modemParams) {
        return (byte) (new HashMap<String, Integer>() {{
            put("8,n,1", 0);
            put("8,e,1", 1);
            put("8,o,1", 2);
            put("7,e,1", 4);
            put("7,o,1", 5);
        }}.get(modemParams.getSerialParam()).intValue());
    }

    /**
     * Only status bytes 0x00, 0x08 and 0x09 count as connected; every other value does not.
     */
    private static boolean isConnectStatus(byte modemCheckResult) {
        LogStaticWrapper.getLog().v("isConnect Check:" + modemCheckResult);
        return (modemCheckResult == 0x00 || modemCheckResult == 0x08 || modemCheckResult == 0x09);
    }

    /**
     * The modem is reset in place with the connection state left as it is; a device error is only
     * logged.
     */
    public void reset() {
        if (connectedModem != null) {
            try {
                connectedModem.getClass().getMethod("modemReset").invoke(connectedModem);
            } catch (Exception e) {
                logException(e);
            }
        } else {
            throwNotConnected();
        }
    }

    /**
     * Returns true after a successful modemTxd. On device code 11 it retries exactly once. Any
     * other code returns false with nothing logged, and a failed retry or an unreadable code logs
     * the original cause and returns false.
     */
    public boolean send(byte[] data) {
        if (connectedModem == null) {
            throwNotConnected();
        } else {
            try {
                LogStaticWrapper.getLog().v("Send len:" + data.length);
                connectedModem.getClass().getMethod("modemTxd", byte[].class).invoke(connectedModem, data);
                return true;
            } catch (Exception e) {
                try {
                    if (getExceptionCode(e.getCause()) == 11) {
                        connectedModem.getClass().getMethod("modemTxd", byte[].class).invoke(connectedModem, data);
                        return true;
                    }
                } catch (Exception e1) {
                    logException(e.getCause());
                }
                return false;
            }
        }

        return false;
    }

    private static void throwNotConnected() {
        throw new IllegalStateException("Modem not connected!");
    }

    /**
     * The flag is cleared first, so isConnected reports false at once. If hangOff throws, finalize
     * is skipped. The reference is dropped even on failure, so a second call does nothing.
     */
    public void disconnect() {
        connected = false;
        if (connectedModem != null) {
            try {
                connectedModem.getClass().getMethod("hangOff").invoke(connectedModem);
                connectedModem.getClass().getMethod("finalize").invoke(connectedModem);
            } catch (Exception e) {
                logException(e);
            }
        }
        connectedModem = null;
    }

    /**
     * 与 Modem 通信, 不阻塞 Modem 直到预期的数据 /获得超时之前返回接收到的数据
     *
     * @return 读数据, 如果没有数据返回, 数组长度为零
     */
    public byte[] recvNonBlocking() {
        // Any error other than code 12 discards the bytes collected so far and returns an empty
        // array.
        if (connectedModem != null) {
            try {
                return receiveUntilTimeout();
            } catch (Throwable th) {
                logException(th);
            }
        } else {
            throwNotConnected();
        }
        return new byte[0];
    }

    /**
     * Polls for a fixed 10 ms window and never checks a size, so it returns whatever arrived in
     * that time.
     */
    private byte[] receiveUntilTimeout() throws Throwable {
        long startTime = System.currentTimeMillis();
        List<Byte> byteList = new ArrayList<Byte>(32);
        while (!isTimedOut(startTime, 10)) {
            // Main loop
            try {
                // Reading RX buffer
                if (asyncMode) {
                    byte data = readAsyncByte();
                    // A zero from modemAsyncGet is taken as no data and dropped, so a 0x00 byte is
                    // never stored.
                    if (data != 0) {
                        byteList.add(data);
                    }
                } else {
                    byte[] modemRxBuffer = readRxBuffer();
                    if (modemRxBuffer.length > 0) {
                        ArrayUtil.addByteArray(byteList, modemRxBuffer);
                    }
                }
            } catch (InvocationTargetException e) {
                handleTransferError(e);
            }
        }

        return ArrayUtil.byteListToArray(byteList);
    }

    /**
     * The list is created here and filled in place, so bytes gathered before an error are still
     * returned. A negative expectedSize makes the ArrayList constructor throw before the
     * connection check; zero returns an empty array at once.
     */
    public byte[] recvBlocking(int expectedSize, int timeOut) {
        ArrayList<Byte> byteList = new ArrayList<Byte>(expectedSize);
        if (connectedModem != null) {
            try {
                receiveInto(expectedSize, timeOut, byteList);
            } catch (Throwable th) {
                logException(th);
            }
        } else throwNotConnected();

        return ArrayUtil.byteListToArray(byteList);
    }

    private void receiveInto(int expectedSize, int timeOut, List<Byte> byteList) throws Throwable {
        long startTime = System.currentTimeMillis();
        while (true) {
            // Size is tested before time, so a full list returns even past the deadline. One
            // buffer read may push the count above expectedSize, and the extra bytes are kept.
            if (byteList.size() >= expectedSize) break;
            if (isTimedOut(startTime, timeOut)) break;
            // Main loop
            try {
                // Reading RX buffer
                if (asyncMode) {
                    byte data = readAsyncByte();
                    if (data != 0) {
                        byteList.add(data);
                    }
                } else {
                    byte[] modemRxBuffer = readRxBuffer();
                    if (modemRxBuffer.length > 0) {
                        ArrayUtil.addByteArray(byteList, modemRxBuffer);
                    }
                }
            } catch (InvocationTargetException e) {
                handleTransferError(e);
            }
        }
    }

    /**
     * Device code 12 is swallowed so polling goes on. Any other code is rethrown to the receive
     * method, which logs it; a cause without a readable code throws from getExceptionCode instead.
     */
    private void handleTransferError(InvocationTargetException e) throws Throwable {
        byte exceptionCode = getExceptionCode(e.getCause());
        if (exceptionCode == 12) {
            // ignored
        } else {
            throw e.getCause();
        }
    }

    /**
     * Reads the public byte field exceptionCode from the device exception; a null throwable or a
     * missing field throws.
     */
    private static byte getExceptionCode(Throwable throwable) throws NoSuchFieldException, IllegalAccessException {
        return throwable.getClass().getField("exceptionCode").getByte(throwable);
    }

    /**
     * The test is strictly greater-than, so with 10 ms one more poll still runs at exactly 10 ms
     * elapsed. It uses wall-clock time, so a clock change shifts the deadline.
     */
    private static boolean isTimedOut(long startTime, int maxTimeOutMS) {
        return (System.currentTimeMillis() - startTime) > maxTimeOutMS;
    }

    private byte readAsyncByte() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return (Byte) connectedModem.getClass().getMethod("modemAsyncGet").invoke(connectedModem);
    }

    private byte[] readRxBuffer() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return (byte[]) connectedModem.getClass().getMethod("modemRxd").invoke(connectedModem);
    }

    /**
     * Needs both the flag and a fresh modemCheck. With no connection the false flag short-circuits
     * before the null modem is used, and a failing check is logged and reported as false.
     */
    public boolean isConnected() {
        try {
            return connected && isConnectStatus(checkModem(connectedModem));
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }
}
