/*
 * Reports whether optional libraries can be loaded, and caches each answer in a Boolean that stays
 * null until first asked.
 */
package com.pax.poslink.internal;

import com.pax.poslink.util.LogStaticWrapper;

public class LibraryChecker {
    private static Boolean gsonAvailable;
    private static Boolean okioAvailable;

    public static boolean isGsonAvailable() {
        if (gsonAvailable == null) {
            gsonAvailable = isClassAvailable("com.google.gson.Gson");
        }
        return gsonAvailable;
    }

    public static boolean isOkioAvailable() {
        if (okioAvailable == null) {
            // Okio counts as available only when both classes load.
            okioAvailable = isClassAvailable("")
                            && isClassAvailable("okio.ByteString");
        }
        return okioAvailable;
    }

    /**
     * Prefers the thread's context loader and falls back to this class's loader when it is null.
     * Concurrent first calls may each run the lookup, but they store the same answer.
     */
    private static boolean isClassAvailable(String className) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = LibraryChecker.class.getClassLoader();
        }
        try {
            Class<?> clazz = classLoader.loadClass(className);
            return clazz != null;
        } catch (ClassNotFoundException e) {
            LogStaticWrapper.getLog().v("Load lib error : " + className);
            return false;
        }
    }
}
