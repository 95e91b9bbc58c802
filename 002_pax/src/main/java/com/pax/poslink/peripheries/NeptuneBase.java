/*
 * Finds a class loader that can reach the terminal's DAL peripheral classes and caches it for the
 * process. It tries four sources in order. First is the loader of a DAL object obtained from
 * Neptune Diamond, then one from Neptune Lite. Next is the app's own loader, if that loader
 * already resolves DALProxy. Last is a DexClassLoader over a dex unpacked into the app's files
 * directory. All lookups go through reflection, so none of these classes is needed at compile
 * time.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.ResourceUnzipper;
import com.pax.poslink.util.LogStaticWrapper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class NeptuneBase {
    /**
     * Set only by loadDex; a null result is stored as null, so a later call tries to resolve
     * again.
     */
    private static ClassLoader classLoaderCache;

    public static synchronized ClassLoader loadDex(Context context) throws Exception {
        if (classLoaderCache != null) {
            return classLoaderCache;
        }
        // With nothing cached and no context, there is nothing to resolve from, so null is
        // returned rather than an exception.
        if (context == null) {
            return null;
        }
        classLoaderCache = resolveClassLoader(context);
        return classLoaderCache;
    }

    public static boolean isAlreadyLoad() {
        return classLoaderCache != null;
    }

    private static synchronized ClassLoader resolveClassLoader(Context context) {
        Context appContext = context.getApplicationContext();
        Object dalInstance = findDal(appContext);
        if (dalInstance != null) {
            // The loader that defined the DAL object can already reach the peripheral classes.
            return dalInstance.getClass().getClassLoader();
        }

        try {
            ClassLoader contextClassLoader = appContext.getClassLoader();
            String testClass = "com.pax.dal.impl.DALProxy";
            LogStaticWrapper.getLog().v("Start init peripheries");
            try {
                // If the app loader resolves DALProxy, the classes ship with the app and no dex
                // has to be unpacked.
                contextClassLoader.loadClass(testClass);
            } catch (ClassNotFoundException e) {
                contextClassLoader = createPeripheryClassLoader(appContext);
            }
            return contextClassLoader;
        } catch (Exception e) {
            // Any other failure, such as an I/O error while unpacking, is logged and yields null.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return null;
    }

    private static Object findDal(Context appContext) {
        ClassLoader classLoader = appContext.getClassLoader();
        // Diamond is tried before Lite, and the first non-null DAL is used.
        Object dal = findNeptuneDiamondDal(appContext, classLoader);
        if (dal != null) {
            return dal;
        }
        dal = findNeptuneLiteDal(appContext, classLoader);
        return dal;
    }

    /**
     * Any reflection failure, including a missing class or method, gives null so the caller falls
     * through to the next option.
     */
    private static Object findNeptuneDiamondDal(Context appContext, ClassLoader classLoader) {
        try {
            String userClassName = "com.pax.neptune.diamond.api.NeptuneDiamondUser";
            Class<?> userClass = classLoader.loadClass(userClassName);
            Method getInstance = userClass.getMethod("getInstance");
            Object userObject = getInstance.invoke(null);
            Method getDal = userClass.getMethod("getDal", Context.class);
            LogStaticWrapper.getLog().v("Load NeptuneDiamond success");
            return getDal.invoke(userObject, appContext);
        } catch (Exception e) {
            return null;
        }
    }

    private static Object findNeptuneLiteDal(Context appContext, ClassLoader classLoader) {
        try {
            String userClassName = "com.pax.neptunelite.api.NeptuneLiteUser";
            Class<?> userClass = classLoader.loadClass(userClassName);
            Method getInstance = userClass.getMethod("getInstance");
            Object userObject = getInstance.invoke(null);
            Method getDal = userClass.getMethod("getDal", Context.class);
            LogStaticWrapper.getLog().v("Load NeptuneLite success");
            return getDal.invoke(userObject, appContext);
        } catch (Exception e) {
            return null;
        }
    }

    private static ClassLoader createPeripheryClassLoader(Context appContext) throws IOException {
        if (!hasRequiredFiles(appContext)) {
            LogStaticWrapper.getLog().v("Unzipping Peripheries Resource Files");
            // Unpacks again when any one of the three files is missing, not only when the dex is.
            ResourceUnzipper.unzip(getPaxDirectory(appContext), "POSLinkCore.dex");
        }
        LogStaticWrapper.getLog().v("Loading Peripheries DEX Files");
        File cacheDir = appContext.getDir("dex", 0);

        String dexPath = getPaxDirectory(appContext) + "POSLinkCore.dex";
        String libraryPath = appContext.getApplicationInfo().nativeLibraryDir;
        // Optimized output goes to the private "dex" directory and native libraries come from the
        // app's install directory. The app loader is the parent, so it is asked first for each
        // class.
        DexClassLoader dexLoader = new DexClassLoader(dexPath, cacheDir.getAbsolutePath(),
                libraryPath, appContext.getClassLoader());
        File modelDex = new File(dexPath);
        if (modelDex.exists()) {
            // The dex file is removed once the loader exists. A later uncached resolve therefore
            // finds it missing and unpacks the resources again.
            modelDex.delete();
        }
        return dexLoader;
    }

    private static boolean hasRequiredFiles(Context appContext) {
        String path = getPaxDirectory(appContext);
        String dexPath = path + "POSLinkCore.dex";
        String dclPath = path + "libDCL.so";
        String devicePath = path + "libIGLBarDecoder.so";
        return new File(dexPath).exists() && new File(dclPath).exists() && new File(devicePath).exists();
    }

    private static String getPaxDirectory(Context appContext) {
        // For a files directory of /data/app/files this yields /data/app/filesPax/; the trailing
        // separator lets file names be appended directly.
        return appContext.getFilesDir().getAbsolutePath() + "Pax" + File.separator;
    }
}
