/*
 * Runs DES through a ComputingManager service loaded at run time. The constructor resolves its
 * singleton and its des method once, and desCrypt forwards the data, key and mode byte to that
 * method.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DesCipherImpl implements CryptoApi {

    private Object instance;
    private Method desMethod;

    public DesCipherImpl(Context context) {
        try {
            final Class<?> aClass = NeptuneBase.loadDex(context).loadClass("com.pax.api.ComputingManager");
            instance = loadInstance(aClass);

            desMethod = aClass.getMethod("des", byte[].class, byte[].class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object loadInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod("getInstance").invoke(null);
    }

    @Override
    public byte[] desCrypt(byte[] data, byte[] key, byte encryModel) {
        try {
            // Any failure is logged and reported as an empty array instead of being thrown,
            // including a lookup that failed in the constructor. A length of 0 is therefore the
            // only failure signal.
            return (byte[]) desMethod.invoke(instance, data, key, encryModel);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new byte[0];
        }
    }
}
