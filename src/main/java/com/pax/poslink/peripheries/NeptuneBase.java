/*
 * Finds and caches one class loader that can reach the device API classes, shared through loadDex
 * by every reflective caller in this package. The search first tries a Diamond DAL object, then a
 * Lite DAL object, and takes the loader of whichever class produced it. Failing both, it uses the
 * thread's context loader if that can already load DALProxy. Otherwise it extracts POSLinkCore.dex
 * into app storage and builds a DexClassLoader over it.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.ByteUtil;
import com.pax.poslink.util.LogStaticWrapper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class NeptuneBase {
    /**
     * Set once a search succeeds. A failed search leaves it null, so the next loadDex call
     * searches again.
     */
    private static ClassLoader loader;

    /**
     * 加载出Neptune用的ClassLoader，底层库
     * 该方法会在打开外设时自动调用，不需要用户调用
     *
     * @param context Context
     * @throws Exception
     */
    public synchronized static ClassLoader loadDex(Context context) throws Exception {
        if (loader != null) {
            return loader;
        }

        // A null context returns null without caching. Callers that then call loadClass on the
        // result fail with NullPointerException.
        if (context == null) {
            return null;
        }

        loader = findClassLoader(context);
        return loader;
    }

    /**
     * 判断Dex文件是否已加载
     *
     * @return 是否已加载
     */
    public static boolean isAlreadyLoad() {
        return loader != null;
    }

    private synchronized static ClassLoader findClassLoader(Context context) {
        Context applicationContext = context.getApplicationContext();

        // 尝试找到已存在的dal对象
        Object dal = findDalObject(applicationContext);
        // A DAL object means a Neptune library is already on the classpath, so its own loader is
        // reused instead of the bundled dex.
        if (dal != null) {
            return dal.getClass().getClassLoader();
        }

        // 如果找不到，则动态加载本地dex文件
        try {
            ClassLoader localClassLoader = Thread.currentThread().getContextClassLoader();

            String dalProxyClass = "com.pax.dal.impl.DALProxy";
            LogStaticWrapper.getLog().v("Start init peripheries");
            try {
                // Only tests whether DALProxy is visible; the loaded class itself is not used.
                localClassLoader.loadClass(dalProxyClass);
            } catch (ClassNotFoundException e) {
                localClassLoader = createDexClassLoader(applicationContext);
            }
            return localClassLoader;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }
    }

    /**
     * 试着加载Lite或Diamond方案，如果加载成功，则返回实例
     */
    private static Object findDalObject(Context context) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Diamond is tried first, so when both variants are present the Diamond DAL wins.
        Object dal = loadNeptuneDiamondDal(context, classLoader);
        if (dal != null) {
            return dal;
        }

        dal = loadNeptuneLiteDal(context, classLoader);
        return dal;
    }

    /**
     * 试着加载只存在于Diamond中的方案
     */
    private static Object loadNeptuneDiamondDal(Context context, ClassLoader classLoader) {
        // Any failure, including a missing class or method, returns null so the caller moves on to
        // the next option.
        try {
            Class neptuneDiamond = classLoader.loadClass("com.pax.neptune.diamond.api.NeptuneDiamondUser");
            Object instance = neptuneDiamond.getMethod("getInstance").invoke(null);
            Method getDal = neptuneDiamond.getMethod("getDal", Context.class);

            LogStaticWrapper.getLog().v("Load NeptuneDiamond success");

            return getDal.invoke(instance, context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 试着加载只存在于Lite中的方案
     */
    private static Object loadNeptuneLiteDal(Context context, ClassLoader classLoader) {
        try {
            Class neptuneLite = classLoader.loadClass("com.pax.neptunelite.api.NeptuneLiteUser");
            Object instance = neptuneLite.getMethod("getInstance").invoke(null);
            Method getDal = neptuneLite.getMethod("getDal", Context.class);

            LogStaticWrapper.getLog().v("Load NeptuneLite success");

            return getDal.invoke(instance, context);
        } catch (Exception e) {
            return null;
        }
    }

    private static ClassLoader createDexClassLoader(Context context) throws IOException {
        // Extraction runs when any one of the dex file and the two .so files is missing from the
        // directory.
        if (!hasDexFiles(context)) {
            LogStaticWrapper.getLog().v("Unzipping Peripheries Resource Files");

            ByteUtil.writeCoreFields(getDexDirectory(context), "POSLinkCore.dex");
        }

        LogStaticWrapper.getLog().v("Loading Peripheries DEX Files");

        // The optimized dex output goes into the app's private "dex" directory.
        final File optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);
        String dexPath = getDexDirectory(context) + "POSLinkCore.dex";
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;

        // The app's own class loader is the parent, so classes it already has are found there
        // before the dex is searched.
        DexClassLoader result = new DexClassLoader(dexPath,
                optimizedDexOutputPath.getAbsolutePath(),
                nativeLibDir,
                context.getClassLoader());
        File file = new File(dexPath);
        if (file.exists()) {
            file.delete();
        }

        return result;
    }

    /**
     * DEX文件是否已存在
     *
     * @param context Context
     * @return true的话文件存在
     */
    private static boolean hasDexFiles(Context context) {
        String dexDir = getDexDirectory(context);
        return new File(dexDir + "POSLinkCore.dex").exists()
                && new File(dexDir + "libDCL.so").exists()
                && new File(dexDir + "libIGLBarDecoder.so").exists();
    }

    private static String getDexDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + "Pax" + File.separator;
    }
}
