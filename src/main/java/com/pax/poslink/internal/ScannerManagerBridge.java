/*
 * Adapts a hardware scanner singleton, loaded at runtime through NeptuneBase.loadDex, to the
 * ScannerDevice interface by calling its methods through reflection. The constructor looks up the
 * instance and all eight methods once. If any step fails it only logs, which leaves the remaining
 * fields null. Each interface method invokes one looked-up method. On any exception it logs, reads
 * the exceptionCode field of the cause, and throws PaxScannerHwException carrying the
 * EScannerHwException that toScannerException chooses. The map getters and setters pass the
 * scanner's barcode map and settings map through unchanged.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.EScannerHwException;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ScannerManagerBridge implements ScannerDevice {
    private Method scanOpenMethod;
    private Method scanCloseMethod;
    private Method scanStopMethod;
    private Method scanReadMethod;
    private Method getBarcodeMapMethod;
    private Method getScannerSettingsMethod;
    private Method setBarcodeMapMethod;
    private Method setScannerSettingsMethod;
    /**
     * Instance returned by getInstance; every reflective call in this class targets it.
     */
    private Object scanner;

    public ScannerManagerBridge(Context context) {
        try {
            Class<?> scannerClass = loadScannerClass(context);
            scanner = createInstance(scannerClass);
            scanOpenMethod = scannerClass.getMethod("scanOpen");
            scanCloseMethod = scannerClass.getMethod("scanClose");
            scanStopMethod = scannerClass.getMethod("scanStop");
            scanReadMethod = scannerClass.getMethod("scanRead", int.class);
            getBarcodeMapMethod = scannerClass.getMethod("getBarcodeMap");
            getScannerSettingsMethod = scannerClass.getMethod("getScannerSettings");
            setBarcodeMapMethod = scannerClass.getMethod("setBarcodeMap", Map.class);
            setScannerSettingsMethod = scannerClass.getMethod("setScannerSettings", Map.class);
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void open() throws PaxScannerHwException {
        try {
            scanOpenMethod.invoke(scanner);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public void close() throws PaxScannerHwException {
        try {
            scanCloseMethod.invoke(scanner);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public void reset() throws PaxScannerHwException {
        try {
            scanStopMethod.invoke(scanner);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public ScanResult getScanResult(int timeout) throws PaxScannerHwException {
        try {
            Object scanResult = scanReadMethod.invoke(scanner, timeout);
            // A null read gives a ScanResult with both fields null instead of an exception.
            if (scanResult == null) {
                return new ScanResult(null, null);
            }

            // getFormat and getContent are looked up on each result's runtime class. A value that
            // is not a String fails the cast, and that ClassCastException has no cause, so it maps
            // to DEVICES_ERR_UNEXPECTED.
            Object format = scanResult.getClass().getMethod("getFormat").invoke(scanResult);
            Object content = scanResult.getClass().getMethod("getContent").invoke(scanResult);
            return new ScanResult((format == null) ? null : (String) format,
                    (content == null) ? null : (String) content);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public Map<String, Integer> getIntParams() throws PaxScannerHwException {
        try {
            // Unchecked cast: key and value types are not checked here, so a mismatched entry
            // fails only where a caller reads it.
            return (Map<String, Integer>) getBarcodeMapMethod.invoke(scanner);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public Map<String, String> getStringParams() throws PaxScannerHwException {
        try {
            // The same unchecked cast as getIntParams, with String values.
            return (Map<String, String>) getScannerSettingsMethod.invoke(scanner);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public void setIntParams(Map<String, Integer> barcodeMap) throws PaxScannerHwException {
        try {
            // The map is handed to setBarcodeMap as it is, with no copying or checks in this
            // class.
            setBarcodeMapMethod.invoke(scanner, barcodeMap);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    @Override
    public void setStringParams(Map<String, String> scannerSettings) throws PaxScannerHwException {
        try {
            // The same pass-through as setIntParams, targeting setScannerSettings.
            setScannerSettingsMethod.invoke(scanner, scannerSettings);
        } catch (Exception e) {
            logException(e);
            int code = getExceptionCode(e.getCause());
            throw new PaxScannerHwException(toScannerException(code));
        }
    }

    /**
     * ClassNotFoundException from the loader propagates to the constructor, which logs it.
     */
    private Class<?> loadScannerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.scanner.hw.ScannerManagerHw");
    }

    private static Object createInstance(Class<?> clz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getInstance = clz.getMethod("getInstance");
        return getInstance.invoke(null);
    }

    private static void logException(Exception e) {
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Returns the cause's public exceptionCode field, or -1 when the cause is null or lacks that
     * field. -1 has no case in toScannerException.
     */
    private static int getExceptionCode(Throwable e) {
        try {
            return e.getClass().getField("exceptionCode").getInt(e);
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Example: code -4 becomes SCANNER_HW_ERR_OUT_OF_TIME, while any unlisted code, including -1,
     * falls through to DEVICES_ERR_UNEXPECTED.
     */
    private EScannerHwException toScannerException(int code) {
        switch (code) {
            case 1:
                return EScannerHwException.SERVICE_NOT_AVAILABLE;
            case -2:
                return EScannerHwException.SCANNER_HW_ERR_NO_MODULE;
            case -3:
                return EScannerHwException.SCANNER_HW_ERR_EXECUTE;
            case -4:
                return EScannerHwException.SCANNER_HW_ERR_OUT_OF_TIME;
            case -5:
                return EScannerHwException.SCANNER_HW_ERR_SEND_SIGNAL;
            case -6:
                return EScannerHwException.SCANNER_HW_ERR_COMMUNICATION;
            case -7:
                return EScannerHwException.SCANNER_HW_ERR_USER_STOP_OP;
            case 98:
                return EScannerHwException.DEVICES_ERR_INVALID_ARGUMENT;
            case 100:
                return EScannerHwException.DEVICES_ERR_NO_SUPPORT;
            default:
        }
        return EScannerHwException.DEVICES_ERR_UNEXPECTED;
    }

}
