/*
 * Logging front for the hardware scanner driver. One instance per process wraps a
 * ScannerHardwareImpl built from the application context, and each public method forwards to a
 * single driver call, letting PaxScannerHwException propagate. Read content is logged only in
 * masked form.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.internal.ScannerHardwareImpl;
import com.pax.poslink.internal.ScannerHw;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

public class POSLinkScannerHw {
    private static POSLinkScannerHw instance;

    private ScannerHw driver;

    /**
     * Only the first call's context is used; later calls return the existing wrapper.
     */
    public synchronized static POSLinkScannerHw getInstance(Context context) {
        if (null == instance) {
            instance = new POSLinkScannerHw(context.getApplicationContext());
        }

        return instance;
    }

    private POSLinkScannerHw(Context context) {
        driver = new ScannerHardwareImpl(context);
    }

    /**
     * Keeps just the first and last characters, so "123456789" logs as "1******9", and hides
     * strings of two or fewer characters entirely; the caller passes only non-empty content.
     */
    private static String maskContent(String data) {
        try {
            return data.length() <= 2 ? "****" : (data.charAt(0) + "******" + data.charAt(data.length() - 1));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "******";
        }
    }

    public void scanOpen() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Open Scan...");

        driver.start();
    }

    public void scanClose() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Close Scan...");

        driver.stop();
    }

    /**
     * The layer names differ: scanStop releases the driver, while scanClose is the method that
     * calls stop and scanOpen calls start.
     */
    public void scanStop() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Stop Scan...");

        driver.release();
    }

    /**
     * Blocks in the driver for up to timeoutMs. Length and masked content are logged only when the
     * content is non-empty, while the format is always logged.
     */
    public ScanResult scanRead(int timeoutMs) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("Start Read...");

        final ScanResult result = driver.readScan(timeoutMs);

        String data = result.getContent();
        if (!TextUtils.isEmpty(data)) {
            LogStaticWrapper.getLog().v("Scan Read: " + "length=" + data.length()
                    + ", data=" + maskContent(data));
        }
        LogStaticWrapper.getLog().v("Scan Read: " + "format=" + result.getFormat());
        return result;
    }

    public Map<String, Integer> getBarcodeMap() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("getBarcodeMap...");
        return driver.getCounters();
    }

    public void setBarcodeMap(Map<String, Integer> map) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("setBarcodeMap...");
        driver.setCounters(map);
    }

    public Map<String, String> getScannerSettings() throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("getScannerSettings...");
        return driver.getSettings();
    }

    public void setScannerSettings(Map<String, String> map) throws PaxScannerHwException {
        LogStaticWrapper.getLog().v("setScannerSettings...");
        driver.setSettings(map);
    }
}
