/*
 * Forwards DES requests to a ComputingManager class that NeptuneBase.loadDex loads at runtime, and
 * calls it through reflection. The constructor looks up the singleton and its des method once, and
 * each des call reuses them. Failures in both places are logged, not thrown.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ComputingManagerBridge implements Computing {
    private Object instance;
    private Method desMethod;

    public ComputingManagerBridge(Context context) {
        try {
            Class<?> clz = NeptuneBase.loadDex(context).loadClass("com.pax.api.ComputingManager");
            instance = createInstance(clz);
            desMethod = clz.getMethod("des", byte[].class, byte[].class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object createInstance(Class<?> clz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getInstance = clz.getMethod("getInstance");
        return getInstance.invoke(null);
    }

    @Override
    public byte[] des(byte[] data, byte[] src, byte type) {
        // Starts as an empty array, so any failure returns zero bytes instead of null. This
        // includes the case where the constructor left desMethod null.
        byte[] res = new byte[] {};
        try {
            res = (byte[]) desMethod.invoke(instance, data, src, type);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return res;
    }
}
