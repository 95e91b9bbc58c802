/*
 * Each check loads a class by name once and keeps the answer in a nullable Boolean, where null
 * means not yet checked.
 */
package com.pax.poslink.internal;

import com.pax.poslink.util.LogStaticWrapper;

/**
 * Checks at runtime whether optional libraries are on the class path.
 */
public class LibraryAvailability {
    private static Boolean gsonAvailable = null;
    private static Boolean okHttpAvailable = null;
    private static Boolean unusedCache = null;

    public static boolean isGsonAvailable() {
        if (gsonAvailable == null) {
            gsonAvailable = isClassPresent("com.google.gson.Gson");
        }
        return gsonAvailable;
    }

    public static boolean isOkHttpAvailable() {
        if (okHttpAvailable == null) {
            // OkHttp counts as present only if the Okio class it needs also loads.
            okHttpAvailable = isClassPresent("okhttp3.OkHttp") && isClassPresent("okio.ByteString");
        }
        return okHttpAvailable;
    }

    private static boolean isClassPresent(String className) {
        // Uses the calling thread's context loader, so the cached answer reflects whichever thread
        // asked first.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            return classLoader.loadClass(className) != null;
        } catch (ClassNotFoundException e) {
            LogStaticWrapper.getLog().v("Load lib error : " + className);
            return false;
        }
    }
}
