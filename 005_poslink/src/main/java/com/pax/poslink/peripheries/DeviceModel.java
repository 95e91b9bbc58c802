/*
 * Holds model-name string constants for devices and a helper that reads the device serial number
 * through SerialNumberReader.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.log.FileLogger;
import com.pax.poslink.message.SerialNumberReader;

public class DeviceModel {
    public static final String A920 = "A920";
    public static final String A920Pro = "A920Pro";
    public static final String A920MAX = "A920MAX";
    public static final String A930 = "A930";
    public static final String A80 = "A80";
    public static final String A60 = "A60";
    public static final String E500 = "E500";
    public static final String E600 = "E600";
    public static final String E700 = "E700";
    public static final String E800 = "E800";
    public static final String ARIES6 = "Aries6";
    public static final String ARIES8 = "Aries8";
    public static final String IM30 = "IM30";
    public static final String SK600 = "SK600";
    public static final String SK700 = "SK700";
    public static final String SK800 = "SK800";
    public static final String A800 = "A800";
    public static final String A910S = "A910S";
    /**
     * The stored value is "E600M", not the constant's name.
     */
    public static final String E600Mini = "E600M";
    public static final String A77 = "A77";
    public static final String A30 = "A30";
    public static final String A35 = "A35";

    /**
     * Returns "" when the reader throws, after printing the stack trace and writing the exception
     * to the file log, so callers never see the exception and must treat an empty string as a
     * failed read.
     */
    public static String getSN(Context context) {
        String sn = "";
        try {
            sn = new SerialNumberReader(context).read();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.exception(e);
        }
        return sn;
    }
}
