/*
 * Reports whether optional libraries can be loaded by asking the current thread's context class
 * loader for a class by name, and keeps each answer in a static Boolean so later calls return it
 * without loading again.
 */
package com.pax.poslink.internal;

import com.pax.poslink.util.LogStaticWrapper;

public class LibraryChecker {
    /**
     * Null means not probed yet; the first call to the matching check fills it in.
     */
    private static Boolean gsonAvailable = null;
    private static Boolean okioAvailable = null;

    public static boolean isGsonAvailable() {
        if (gsonAvailable == null) {
            gsonAvailable = isClassPresent("com.google.gson.Gson");
        }

        return gsonAvailable;
    }

    public static boolean isOkioAvailable() {
        if (okioAvailable == null) {
            okioAvailable = isClassPresent("") &&
                    isClassPresent("okio.ByteString");
        }

        return okioAvailable;
    }

    private static boolean isClassPresent(String className) {
        ClassLoader currentLoader = Thread.currentThread()
                .getContextClassLoader();
        try {
            return currentLoader.loadClass(className) != null;
        } catch (ClassNotFoundException e) {
            LogStaticWrapper.getLog().v("Load lib error : " + className);
            return false;
        }
    }
}
