/*
 * Reports whether optional libraries are on the class path. The first answer, found or not, is
 * cached in a Boolean, where null means not yet checked.
 */
package com.pax.poslink.internal;

import com.pax.poslink.util.LogStaticWrapper;

public class LibLoadHelper {

    private static Boolean loadGson = null;
    private static Boolean loadOkhttp = null;
    private static Boolean loadJSerialComm = null;

    public static boolean loadGsonLib() {

        if (loadGson == null) {
            loadGson = checkLib("com.google.gson.Gson");
        }

        return loadGson;
    }


    public static boolean loadOkHttpLib() {

        if (loadOkhttp == null) {
            // OkHttp counts as present only if both classes load. The second class is not tried
            // when the first fails.
            loadOkhttp = checkLib("okhttp3.OkHttp")
                    && checkLib("okio.ByteString");
        }

        return loadOkhttp;
    }

    public static boolean loadJSerialComm() {

        if (loadJSerialComm == null) {
            loadJSerialComm = checkLib("com.fazecast.jSerialComm.SerialPort");
        }

        return loadJSerialComm;
    }

    private static boolean checkLib(String packageName) {
        // Uses the thread's context class loader when there is one and falls back to this class's
        // own loader. A missing class is logged and reported as false.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = LibLoadHelper.class.getClassLoader();
        }
        try {
            return classLoader.loadClass(packageName) != null;
        } catch (ClassNotFoundException e) {
            LogStaticWrapper.getLog().v("Load lib error : " + packageName);
        }
        return false;
    }
}
