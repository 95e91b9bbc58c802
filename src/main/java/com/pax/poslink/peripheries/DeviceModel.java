/*
 * Holds model-name string constants and reads the device serial number through
 * BaseSystemReflector.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.BaseSystemReflector;
import com.pax.poslink.log.FileLogger;

public class DeviceModel {
    public final static String A930 = "A930";
    public final static String A920 = "A920";
    public final static String A920Pro = "A920Pro";
    public final static String E600 = "E600";
    public final static String E800 = "E800";
    public final static String E700 = "E700";
    public final static String SK700 = "SK700";
    public final static String SK800 = "SK800";
    public final static String ARIES8 = "Aries8";
    public final static String E500 = "E500";
    public final static String SK600 = "SK600";
    public final static String IM30 = "IM30";
    public final static String A80 = "A80";
    public final static String A60 = "A60";

    public static String getSN(Context ctx){
        try {
            // Each call builds a fresh reflector, repeating the class loading and method lookups.
            // Any failure, including a BaseSystemException from readSn, is printed, logged to
            // FileLogger and turned into an empty string, so callers cannot tell a read error from
            // an empty serial.
            return new BaseSystemReflector(ctx).readSn();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.exception(e);
            return "";
        }
    }
}
