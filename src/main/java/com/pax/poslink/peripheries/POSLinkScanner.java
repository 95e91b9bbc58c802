/*
 * Drives a camera or laser barcode scanner chosen by type. Laser requests go to POSLinkScannerHw
 * and run synchronously. Front and rear requests load the device's ScannerManager through
 * reflection, and start hands it a dynamic proxy that turns the library's scan callbacks into
 * calls on the caller's listener. Each call fetches the manager afresh, and open and close report
 * outcomes as ProcessResult codes instead of throwing. The barcode map and settings calls always
 * use the laser hardware wrapper, whatever the type.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class POSLinkScanner {
    /**
     * These are the only values getPOSLinkScanner accepts; FRONT versus REAR also decides the
     * setUseFrontCcd argument in open.
     */
    public interface ScannerType {
        String FRONT = "FRONT";
        String REAR = "REAR";
        String LASER = "LASER";
    }

    /**
     * Common base that lets startScan and the proxy call onRead through a raw reference with
     * either a String or a ScanResult; the listener's actual type decides which one is passed.
     */
    private static interface IBaseScanListener<T> {
        void onRead(T result);

        void onFinish();
    }

    /**
     * @deprecated use {@link IScanListener}
     */
    public interface ScannerListener extends IBaseScanListener<String> {
        /**
         * @deprecated use {@link IScanListener#onRead(ScanResult)}
         */
        @Deprecated
        void onRead(String data);

        @Override
        void onFinish();
    }

    public interface IScanListener extends IBaseScanListener<ScanResult> {
        // @see IBaseScanListener#onRead(T)
        @Override
        void onRead(ScanResult result);

        @Override
        void onFinish();
    }

    /**
     * Receives every call made on the library listener proxy; any method name other than the three
     * handled does nothing and returns null.
     */
    private static class ScanListenerProxy implements InvocationHandler {
        private IBaseScanListener listener;

        public ScanListenerProxy(IBaseScanListener listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            // Completion and cancellation both end in onFinish, so a listener cannot tell them
            // apart.
            if (methodName.equals("scanOnComplete")) {
                LogStaticWrapper.getLog().v("Scan Success ...");

                listener.onFinish();
            } else if (methodName.equals("scanOnRead")) {
                // The library's result object is read reflectively. Legacy ScannerListener callers
                // get only the content string, while IScanListener callers also get the format.
                Object scanResult = args[0];
                String data = (String) scanResult.getClass().getMethod("getContent").invoke(scanResult);

                if (!TextUtils.isEmpty(data)) {
                    LogStaticWrapper.getLog().v("Scan Read: " + "length=" + data.length()
                            + ", data=" + maskContent(data));
                }

                if (listener instanceof IScanListener) {
                    String format = (String) scanResult.getClass().getMethod("getFormat").invoke(scanResult);
                    LogStaticWrapper.getLog().v("Scan Read: " + "format=" + format);
                    listener.onRead(new ScanResult(format, data));
                } else {
                    listener.onRead(data);
                }
            } else if (methodName.equals("scanOnCancel")) {
                LogStaticWrapper.getLog().v("Scan Aborted ...");

                listener.onFinish();
            }

            return null;
        }
    }

    private final Context context;
    private String scannerType;

    /**
     * Returns a new scanner on every call after checking the type against the three ScannerType
     * values; any other string, including null, throws IllegalArgumentException.
     */
    public synchronized static POSLinkScanner getPOSLinkScanner(Context context, String scannerType) {
        List<String> scannerTypes = Arrays.asList(ScannerType.FRONT, ScannerType.REAR, ScannerType.LASER);
        if (scannerTypes.contains(scannerType)) {
            return new POSLinkScanner(context.getApplicationContext(), scannerType);
        }
        throw new IllegalArgumentException("Invalid ScannerType");
    }

    private POSLinkScanner(Context context, String scannerType) {
        this.context = context.getApplicationContext();
        this.scannerType = scannerType;
    }

    /**
     * For LASER, one read with a 10000 ms timeout runs on the calling thread, and onFinish always
     * follows, even when the read throws. For camera types, the library calls back later through
     * the proxy; if the manager cannot be obtained, the method returns without any callback.
     */
    private void startScan(final IBaseScanListener listener) {
        LogStaticWrapper.getLog().v("Start Scan...");

        if (ScannerType.LASER.equals(scannerType)) {
            try {
                ScanResult scanResult = POSLinkScannerHw.getInstance(context).scanRead(10000);
                String data = scanResult.getContent();
                if (listener instanceof IScanListener) {
                    listener.onRead(scanResult);
                } else {
                    listener.onRead(data);
                }
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            listener.onFinish();
            return;
        }

        final Object scannerManager = getScannerManager(context);
        if (null == scannerManager) {
            return;
        }

        try {
            // The listener interface is loaded from the manager's own class loader so that the
            // proxy implements the same type that scanStart expects.
            Class[] classes = {
                    scannerManager.getClass().getClassLoader().loadClass("com.pax.api.scanner.ScannerListener")
            };

            ScanListenerProxy listenerProxy = new ScanListenerProxy(listener);

            Object proxy = Proxy.newProxyInstance(classes[0].getClassLoader(), classes, listenerProxy);

            Method method = scannerManager.getClass().getMethod("scanStart", classes[0]);
            method.invoke(scannerManager, proxy);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // A failure to register the proxy still ends the scan for the caller through onFinish.
            listener.onFinish();
        }
    }

    /**
     * Same masking as POSLinkScannerHw: "AB12345" logs as "A******5", and content of two
     * characters or fewer is fully hidden.
     */
    private static String maskContent(String data) {
        try {
            return data.length() <= 2 ? "****" : (data.charAt(0) + "******" + data.charAt(data.length() - 1));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "******";
        }
    }

    /**
     * Returns null instead of throwing when the library class or its getInstance(Context) cannot
     * be reached; callers treat null as unsupported.
     */
    private static Object getScannerManager(Context context) {
        Object scannerManager = null;

        try {
            Class<?> clz = NeptuneBase.loadDex(context).
                    loadClass("com.pax.api.scanner.ScannerManager");

            scannerManager = clz.getMethod("getInstance", Context.class).invoke(null, context);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        return scannerManager;
    }

    /**
     * Static and independent of any scanner instance; returns false when the class or method
     * cannot be reached or the call throws.
     */
    public static boolean setScanResultMode(Context context, int resultMode) {
        try {
            NeptuneBase.loadDex(context).
                    loadClass("com.pax.api.MiscSettings").
                    getMethod("setScanResultMode", int.class).invoke(null, resultMode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return false;
        }
    }

    /**
     * For camera types, the front/rear choice is applied only after scanOpen returns true; a false
     * return or any exception yields the open-failure result.
     */
    public ProcessResult open() {
        if (ScannerType.LASER.equals(scannerType)) {
            try {
                POSLinkScannerHw.getInstance(context).scanOpen();
                return new ProcessResult("000000", "OK");
            } catch (PaxScannerHwException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209902", "Open Scanner Fail");
            }
        }

        LogStaticWrapper.getLog().v("Open Scan...");

        final Object scannerManager = getScannerManager(context);
        if (scannerManager == null) {
            return new ProcessResult("209900", "Not Found. May Not Supported");
        }

        try {
            boolean success = (boolean) scannerManager.getClass().getMethod("scanOpen").invoke(scannerManager);
            if (success) {
                // FRONT passes true, and REAR passes false.
                scannerManager.getClass().getMethod("setUseFrontCcd", boolean.class).invoke(scannerManager, scannerType.equals(ScannerType.FRONT));
                return new ProcessResult("000000", "OK");
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        return new ProcessResult("209902", "Open Scanner Fail");
    }

    /**
     * @deprecated use {@link #start(IScanListener)}
     */
    @Deprecated
    public void start(final ScannerListener listener) {
        startScan(listener);
    }


    public void start(final IScanListener listener) {
        startScan(listener);
    }

    /**
     * For camera types, scanning is stopped before the device is closed. Any exception gives the
     * not-found result, and so does a laser close failure.
     */
    public ProcessResult close() {
        if (ScannerType.LASER.equals(scannerType)) {
            try {
                POSLinkScannerHw.getInstance(context).scanClose();
                return new ProcessResult("000000", "OK");
            } catch (PaxScannerHwException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
        }

        LogStaticWrapper.getLog().v("Close Scan...");

        final Object scannerManager = getScannerManager(context);
        if (scannerManager == null) {
            return new ProcessResult("209900", "Not Found. May Not Supported");
        }

        try {
            scannerManager.getClass().getMethod("scanStop").invoke(scannerManager);

            scannerManager.getClass().getMethod("scanClose").invoke(scannerManager);
            return new ProcessResult("000000", "OK");
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        return new ProcessResult("209900", "Not Found. May Not Supported");
    }

    /**
     * Returns null when the hardware wrapper throws. The three methods below follow the same
     * log-and-swallow pattern, so none of them throws PaxScannerHwException.
     */
    public Map<String, Integer> getBarcodeMap() {
        Map<String, Integer> map = null;
        try {
            map = POSLinkScannerHw.getInstance(context).getBarcodeMap();
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return map;
    }

    public void setBarcodeMap(Map<String, Integer> map) {
        try {
            POSLinkScannerHw.getInstance(context).setBarcodeMap(map);
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    public Map<String, String> getScannerSettings() {
        Map<String, String> map = null;
        try {
            map = POSLinkScannerHw.getInstance(context).getScannerSettings();
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return map;
    }

    public void setScannerSettings(Map<String, String> map) {
        try {
            POSLinkScannerHw.getInstance(context).setScannerSettings(map);
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }
}
