/*
 * Drives a barcode scanner of one of three kinds chosen at creation. The LASER kind goes through
 * the POSLinkScannerHw singleton, while FRONT and REAR reach a ScannerManager class by reflection
 * through NeptuneBase's class loader, fetched anew on every open, start and close. Callers open,
 * start one or more scans, then close. Open and close report ProcessResult codes: "000000" for
 * success, "209902" when opening fails and "209900" when the manager can't be reached. Scan data
 * reaches the caller only through listener callbacks, and the barcode and settings maps and the
 * result mode are passed straight through to the hardware layer or a reflected settings class.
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

/** =====
 * POS Link SCanner
 * 
 * Supports front camera, rear camera and laser scanning.
 * ======
 * 
 * Usages:
 * 
 * [Camera Scanner]
 * 1. POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, ScannerType.FRONT);
 * 2. ProcessResult res = scanner.open();
 * 3. scanner.start(...);
 * 4. ProcessResult res = scanner.close();
 * 
 * [Laser Scanner] 
 * 1. POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, ScannerType.LASER);
 * 2. ProcessResult res = scanner.open(); 
 * 3. ... scanner.start(...); // start after each scan
 * 4. ProcessResult res = scanner.close();
 * 
 */
public class POSLinkScanner {

    /**
     * Always the application context, so a scanner that is kept around doesn't hold on to an
     * activity.
     */
    private final Context context;
    /**
     * One of the three ScannerType strings; it selects the laser or camera path in open, startScan
     * and close.
     */
    private String scannerType;

    /**
     * Device Scanner Type Collection
     */
    public interface ScannerType {
        /**
         * FRONT and REAR differ only in the flag passed to setUseFrontCcd when opening.
         */
        String FRONT  = "FRONT";
        String REAR  = "REAR";
        String LASER = "LASER";
    }

    /**
     * 获取扫描器实例
     *
     * @param context 上下文
     * @param type 扫描器类型，分别为前摄、后摄和激光扫描，{@link ScannerType}
     * @return 扫描器实例
     */
    public synchronized static POSLinkScanner getPOSLinkScanner(Context context, String type) {
		// Any other string, null included, throws IllegalArgumentException. A new instance is made
		// on every call, so this is not a singleton.
		List<String> typeList = Arrays.asList(ScannerType.FRONT, ScannerType.REAR, ScannerType.LASER);
        if(!typeList.contains(type)){
            throw new IllegalArgumentException("Invalid ScannerType");
        }
        return new POSLinkScanner(context.getApplicationContext(), type);
    }

    private POSLinkScanner(Context context, String type) {
        this.context = context.getApplicationContext();
        this.scannerType = type;
    }

    /**
     * open scan
     * @return ProcessResult {@linkplain ProcessResult}
     */
    public ProcessResult open(){
        if (ScannerType.LASER.equals(scannerType)) {
            try {
                // Laser failures arrive as PaxScannerHwException and map to code 209902.
                POSLinkScannerHw.getInstance(context).scanOpen();
                return new ProcessResult("000000", "OK");
            } catch (PaxScannerHwException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209902", "Open Scanner Fail");
            }
        } else {
            LogStaticWrapper.getLog().v("Open Scan...");
            
            // Null when NeptuneBase can't produce a class loader or ScannerManager.getInstance
            // fails; nothing is opened in that case.
            Object scannerManager = getScannerManager(context);
            if (scannerManager == null) {
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
            
            try {
                // scanOpen returns a boolean, and only true goes on to select the camera, so a
                // false result never reaches setUseFrontCcd.
                boolean open = (boolean) scannerManager.getClass().getMethod("scanOpen").invoke(scannerManager);
                if (open) {
                    // Passes true for FRONT and false for REAR.
                    scannerManager.getClass().getMethod("setUseFrontCcd", Boolean.TYPE).invoke(scannerManager, scannerType.equals(ScannerType.FRONT));
                    return new ProcessResult("000000", "OK");
                }
                return new ProcessResult("209902", "Open Scanner Fail");
            }catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209902", "Open Scanner Fail");
            }
        }
    }

    /*
     data: Scan in, scanResult start ++++++++++++++++++++++++++++++++++++++++++++++++
      */

    /**
     * Scanning callback interface
     */
    private interface IBaseScanListener<T> {

        /**
         * Scan read
         *
         * @param result scan result
         */
        void onRead(T result);

        /**
         * Scan end
         */
        void onFinish();
    }

    /**
     * @deprecated Use IScanListener instead
     */
    @Deprecated
    public interface ScannerListener extends IBaseScanListener<String> {

        /**
         * Scan read
         *
         * @param data scan String read by the Scanner
         * @deprecated
         */
        @Deprecated
        void onRead(String data);

        @Override
        void onFinish();
    }

    /**
     * Scan result listener
     * @see POSLinkScanner#start(IScanListener)
     */
    public interface IScanListener extends IBaseScanListener<ScanResult>{

        /**
         * Callback with the data read
         *
         * @param data scan result
         *             {@linkplain ScanResult}
         */
        void onRead(ScanResult data);

        /**
         * Callback, scan result finish
         *
         */
        @Override
        void onFinish();
    }

    /**
     * start scan
     * @deprecated use {@link #start(IScanListener)}
     * @param iScanResultListener scan listener
     * {@linkplain ScannerListener}
     */
    @Deprecated
    public void start(ScannerListener iScanResultListener) {
        startScan(iScanResultListener);
    }
    
    /**
     * start scan
     * @param listener scan listener
     * {@linkplain IScanListener}
     */
    public void start(IScanListener listener) { 
        startScan(listener);
    }

    /**
     * The raw IBaseScanListener lets one onRead call accept either payload. The instanceof checks
     * below decide which one is sent, so a listener must implement IScanListener to receive the
     * format.
     */
    private void startScan(final IBaseScanListener listener) {
        LogStaticWrapper.getLog().v("Start Scan...");

        if (ScannerType.LASER.equals(scannerType)) {
            try {
                // Blocks the calling thread for up to 10000 ms waiting for a single laser read.
                // Each call yields one result, so the laser flow needs start again for every scan.
                ScanResult scanResult = POSLinkScannerHw.getInstance(context).scanRead(10000);
                String data = scanResult.getContent();

                if(listener instanceof IScanListener){
                    listener.onRead(scanResult);
                } else {
                    listener.onRead(data);
                }
            } catch (Exception e) {
                // Read failures are only logged. The listener gets no onRead but still gets
                // onFinish below.
                LogStaticWrapper.getLog().exceptionLog(e);
            }

            // Runs on both success and failure, so each laser start ends with one onFinish.
            listener.onFinish();
        } else {
            Object scannerManager = getScannerManager(context);
            if (scannerManager == null) {
                // Without a manager the method returns silently, and the listener receives no
                // callback at all.
                return;
            }

            try {
                // The listener interface must come from the manager's own class loader. A proxy
                // built for a same-named class from another loader would not match scanStart's
                // parameter type.
                Class<?> listenerClass = scannerManager.getClass().getClassLoader().loadClass("com.pax.api.scanner.ScannerListener");

                ScanListenerProxy proxy = new ScanListenerProxy(listener);
                Object listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] {listenerClass}, proxy);

                // scanStart is looked up with that interface as its parameter type; results then
                // arrive through ScanListenerProxy.invoke.
                scannerManager.getClass().getMethod("scanStart", listenerClass).invoke(scannerManager, listenerProxy);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                // If setup fails, the caller still gets onFinish, so it isn't left waiting.
                listener.onFinish();
            }
        }
    }

    /**
     * Maps the device's ScannerListener callbacks, matched by method name, onto the library's
     * listener. Both completion and cancel end in onFinish; any other method name is ignored and
     * returns null.
     */
    private static class ScanListenerProxy implements InvocationHandler{
        private IBaseScanListener listener;

        public ScanListenerProxy(IBaseScanListener listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            if (methodName.equals("scanOnComplete")) {
                LogStaticWrapper.getLog().v("Scan Success ...");
                listener.onFinish();
            } else if (methodName.equals("scanOnRead")) {
                // The device's result object is read through its getContent and getFormat methods,
                // because its class is only known at run time.
                Object scanResult = args[0];
                String content = (String) scanResult.getClass().getMethod("getContent").invoke(scanResult);
                // Empty or null content is not logged, but the listener is still called with it.
                if(!TextUtils.isEmpty(content)){
                    LogStaticWrapper.getLog().v("Scan Read: length="+content.length()+", data="+POSLinkScanner.maskContent(content));
                }

                if(listener instanceof IScanListener){
                    String format = (String) scanResult.getClass().getMethod("getFormat").invoke(scanResult);
                    LogStaticWrapper.getLog().v("Scan Read: format="+format);

                    listener.onRead(new ScanResult(format, content));
                } else {
                    listener.onRead(content);
                }

            } else if (methodName.equals("scanOnCancel")) {
                LogStaticWrapper.getLog().v("Scan Aborted ...");
                listener.onFinish();
            }
            return null;
        }
    }

    /**
     * Keeps full scan data out of logs. Content of two characters or fewer becomes "****"; longer
     * content keeps only its first and last characters, e.g. "123456" becomes "1******6".
     */
    private static String maskContent(String content) {
        try {
            return content.length() <= 2 ? "****" : content.charAt(0) + "******" + content.charAt(content.length() - 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "******";
        }
    }

    /*
    data: Scan in, scanResult end ++++++++++++++++++++++++++++++++++++++++++++++++
     */

    /**
     * close scan
     * @return ProcessResult {@linkplain ProcessResult}
     */
    public ProcessResult close() {
        // A laser close failure reports 209900, not the 209902 that open uses.
        if (ScannerType.LASER.equals(scannerType)) {
            try {
                POSLinkScannerHw.getInstance(context).scanClose();
                return new ProcessResult("000000", "OK");
            } catch (PaxScannerHwException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
        } else {
            LogStaticWrapper.getLog().v("Close Scan...");
            
            Object scannerManager = getScannerManager(context);
            if (scannerManager == null) {
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
            
            try {
                // Stops any running scan before closing the device; a failure in either call
                // yields 209900.
                scannerManager.getClass().getMethod("scanStop").invoke(scannerManager);
                scannerManager.getClass().getMethod("scanClose").invoke(scannerManager);
                return new ProcessResult("000000", "OK");
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new ProcessResult("209900", "Not Found. May Not Supported");
            }
        }
    }

    /*
    data : Barcode Config start ++++++++++++++++++++++++++++++++++++++++++++++++
     */

    /**
     * get Barcode Config
     * @return Map
     */
    public Map<String, Integer> getBarcodeMap() {
        // Barcode and settings calls always go to the laser hardware layer, whatever scannerType
        // is. On failure the getters return null instead of throwing.
        try {
            return POSLinkScannerHw.getInstance(context).getBarcodeMap();
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }
    }

    /**
     * set Barcode Config
     */
    public void setBarcodeMap(Map<String, Integer> params) {
        // Failures are only logged, so the caller can't tell whether the values were applied.
        try {
            POSLinkScannerHw.getInstance(context).setBarcodeMap(params);
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }
    /*
    data : Barcode Config end ++++++++++++++++++++++++++++++++++++++++++++++++
     */

    /**
     * get Scanner Setting
     * @return Map
     */
    public Map<String, String> getScannerSettings() {
        try {
            return POSLinkScannerHw.getInstance(context).getScannerSettings();
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }
    }

    /**
     * set Scanner Setting
     */
    public void setScannerSettings(Map<String, String> params) {
        try {
            POSLinkScannerHw.getInstance(context).setScannerSettings(params);
        } catch (PaxScannerHwException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Resolves the static ScannerManager.getInstance(Context) through NeptuneBase's loader. If
     * loadDex returns null, the resulting NullPointerException is caught too, so every failure
     * ends as null.
     */
    private static Object getScannerManager(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> scannerManagerClass = classLoader.loadClass("com.pax.api.scanner.ScannerManager");

            Method getInstance = scannerManagerClass.getMethod("getInstance", Context.class);
            return getInstance.invoke(null, context);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }

    }

    /*
     * data : MISC CONFIG start ++++++++++++++++++++++++++++++++++++++++++++++++
     */

    /**
     * set Scan Result Processing Mode
     * @param mode scan result mode
     * @return successMode
     */
    public static boolean setScanResultMode(Context context,int mode) {
        // Static and independent of any scanner instance. Returns true only when
        // MiscSettings.setScanResultMode ran without throwing; the meaning of mode is left to that
        // class.
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> MiscSettingsClass = classLoader.loadClass("com.pax.api.MiscSettings");
            Method setSpeed = MiscSettingsClass.getMethod("setScanResultMode", Integer.TYPE);
            setSpeed.invoke(null, mode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return false;
    }
    /*
     * data : MISC CONFIG end ++++++++++++++++++++++++++++++++++++++++++++++++
     */
}
