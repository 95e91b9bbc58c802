/*
 * Holds one process-wide ScannerDevice, a ScannerManagerBridge built from the application context,
 * and exposes open, close, reset, timed reads and parameter maps on it. Each method logs and then
 * delegates, letting PaxScannerHwException reach the caller. POSLinkScanner uses it for the laser
 * path and catches those exceptions there.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.internal.ScannerDevice;
import com.pax.poslink.internal.ScannerManagerBridge;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

/**
 * Laser Scanner
 * 
 */
public class POSLinkScannerHw {
    private static POSLinkScannerHw instance = null;

    private ScannerDevice device;

    public synchronized static POSLinkScannerHw getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkScannerHw(context.getApplicationContext());
        }
        return instance;
    }

    private POSLinkScannerHw(Context context) {
        device = new ScannerManagerBridge(context);
    }

    public void scanOpen() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Open Scan...");
        device.open();
    }

    public void scanClose() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Close Scan...");
        device.close();
    }

    public void scanStop() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Stop Scan...");
        // Stopping is done by resetting the device.
        device.reset();
    }

    public ScanResult scanRead(int timeoutMillis) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Start Read...");

        // The timeout is in milliseconds. The device's result is returned unchanged; content is
        // logged masked and only when non-empty, while the format is always logged.
        ScanResult scanResult = device.getScanResult(timeoutMillis);
        String content = scanResult.getContent();

        if(!TextUtils.isEmpty(content)){
            LogStaticWrapper.getLog().v("Scan Read: length="+content.length()+", data="+POSLinkScannerHw.maskContent(content));
        }
        LogStaticWrapper.getLog().v("Scan Read: format="+scanResult.getFormat());
        return scanResult;
    }

    public Map<String, Integer> getBarcodeMap() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("getBarcodeMap...");
        // Integer parameters are exposed as the barcode map, and string parameters as the scanner
        // settings.
        return device.getIntParams();
    }

    public void setBarcodeMap(Map<String, Integer> params) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("setBarcodeMap...");
        device.setIntParams(params);
    }

    public Map<String, String> getScannerSettings() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("getScannerSettings...");
        return device.getStringParams();
    }

    public void setScannerSettings(Map<String, String> params) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("setScannerSettings...");
        device.setStringParams(params);
    }

    /**
     * Same masking as in POSLinkScanner: "AB" gives "****" and "12345" gives "1******5".
     */
    private static String maskContent(String content) {
        try {
            return content.length() <= 2 ? "****" : content.charAt(0) + "******" + content.charAt(content.length() - 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "******";
        }
    }
}
