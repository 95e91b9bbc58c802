/*
 * Finds out whether the device has a printer by loading the dex through NeptuneBase and calling
 * BaseSystemManager.getInstance().getDeviceInfo() by reflection. It then reads the public int
 * field isPrinterSupport from the result.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PrinterSupportChecker {

    /**
     * Returns true only when that field equals 1. A null device info, any other value, or any
     * exception during loading or reflection gives false.
     */
    public static boolean isPrinterSupported(Context context) {
        try {
            Object deviceInfoObj = loadDeviceInfo(context);
            if (deviceInfoObj == null) {
                return false;
            }
            Field field = deviceInfoObj.getClass().getField("isPrinterSupport");
            field.setAccessible(true);
            return field.getInt(deviceInfoObj) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return false;
    }

    private static Object loadDeviceInfo(Context context) throws Exception {
        ClassLoader dexClassLoader = NeptuneBase.loadDex(context);
        Class<?> baseSystemManagerClass = dexClassLoader.loadClass("com.pax.api.BaseSystemManager");
        Method getInstanceMethod = baseSystemManagerClass.getMethod("getInstance");
        Object baseSystemManager = getInstanceMethod.invoke(null);
        Method getDeviceInfoMethod = baseSystemManager.getClass().getMethod("getDeviceInfo");
        return getDeviceInfoMethod.invoke(baseSystemManager);
    }
}
