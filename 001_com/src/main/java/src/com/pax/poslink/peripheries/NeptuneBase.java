/*
 * Resolves and caches one process-wide class loader through which the peripheries API classes are
 * looked up by name. loadDex returns the cached loader or builds one through createClassLoader,
 * which tries three sources in order: the class loader of a DAL object obtained from
 * NeptuneDiamond or NeptuneLite, then the app's own class loader if it can already resolve
 * DALProxy, and finally a DexClassLoader over POSLinkCore.dex, which is first written into a
 * private resource directory. Every step uses the application context.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.ByteUtil;
import com.pax.poslink.util.LogStaticWrapper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class provide access to peripheries function
 */
public class NeptuneBase {

    /**
     * Shared by all callers. It is written only in loadDex, and a null result from
     * createClassLoader leaves it null, so the next call tries again.
     */
    private static ClassLoader cachedClassLoader;

    public static synchronized ClassLoader loadDex(Context context) throws Exception {
        if (cachedClassLoader != null) {
            return cachedClassLoader;
        }
        // A null context returns null without changing the cache.
        if (context == null) {
            return null;
        }
        cachedClassLoader = createClassLoader(context);
        return cachedClassLoader;
    }

    /**
     * whether Peripheries Service is already loaded
     *
     * @return true: already loaded. false: not
     */
    public static boolean isAlreadyLoad() {
        return cachedClassLoader != null;
    }

    private static synchronized ClassLoader createClassLoader(Context context) {
        context = context.getApplicationContext();
        // When a DAL object is found, the loader that defined its class is used, and no dex file
        // is written.
        Object dal = loadDalInstance(context);
        if (dal != null) {
            return dal.getClass().getClassLoader();
        }

        try {
            ClassLoader parent = context.getClassLoader();
            LogStaticWrapper.getLog().v("Start init peripheries");
            ClassLoader classLoader;
            try {
                // If the app's own loader already resolves DALProxy, that loader is used as is.
                parent.loadClass("com.pax.dal.impl.DALProxy");
                classLoader = parent;
            } catch (ClassNotFoundException ignored) {
                classLoader = loadDexClassLoader(context);
            }
            return classLoader;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return null;
    }

    private static Object loadDalInstance(Context context) {
        ClassLoader classLoader = context.getClassLoader();
        // NeptuneLite is tried only when the NeptuneDiamond lookup yields null.
        Object dal = loadNeptuneDiamondDal(context, classLoader);
        if (dal != null) {
            return dal;
        }
        return loadNeptuneLiteDal(context, classLoader);
    }

    /**
     * Any failure, including a missing class, a missing method or an exception from the invoked
     * call, is swallowed and gives null.
     */
    private static Object loadNeptuneDiamondDal(Context context, ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.pax.neptune.diamond.api.NeptuneDiamondUser");
            Method getInstance = clazz.getMethod("getInstance");
            Object user = getInstance.invoke(null);
            Method getDal = clazz.getMethod("getDal", Context.class);
            LogStaticWrapper.getLog().v("Load NeptuneDiamond success");
            return getDal.invoke(user, context);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Object loadNeptuneLiteDal(Context context, ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.pax.neptunelite.api.NeptuneLiteUser");
            Method getInstance = clazz.getMethod("getInstance");
            Object user = getInstance.invoke(null);
            Method getDal = clazz.getMethod("getDal", Context.class);
            LogStaticWrapper.getLog().v("Load NeptuneLite success");
            return getDal.invoke(user, context);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static ClassLoader loadDexClassLoader(Context context) throws IOException {
        // Extraction runs when any of the three expected files is missing from the resource
        // directory.
        if (!areResourcesExtracted(context)) {
            LogStaticWrapper.getLog().v("Unzipping Peripheries Resource Files");
            ByteUtil.writeCoreToFile(getResourceDir(context), "POSLinkCore.dex");
        }
        LogStaticWrapper.getLog().v("Loading Peripheries DEX Files");
        File f = context.getDir("dex", Context.MODE_PRIVATE);
        String dexDir = getResourceDir(context);
        String libPath = context.getApplicationInfo().nativeLibraryDir;
        // Optimized output goes to the app-private "dex" directory, native libraries come from the
        // app's native library directory, and the app loader is the parent.
        DexClassLoader classLoader = new DexClassLoader(dexDir + "POSLinkCore.dex", f.getAbsolutePath(),
                libPath, context.getClassLoader());
        // The dex file is removed once the loader is built, so in a later process
        // areResourcesExtracted is false and extraction runs again.
        File dex = new File(dexDir + "POSLinkCore.dex");
        if (dex.exists()) {
            dex.delete();
        }
        return classLoader;
    }

    private static boolean areResourcesExtracted(Context context) {
        String resDir = getResourceDir(context);
        return new File(resDir + "POSLinkCore.dex").exists()
                && new File(resDir + "libDCL.so").exists()
                && new File(resDir + "libIGLBarDecoder.so").exists();
    }

    private static String getResourceDir(Context context) {
        // The result is the files-directory path with "Pax" and a separator appended directly
        // after it.
        return context.getFilesDir().getAbsolutePath() + "Pax" + File.separator;
    }
}
