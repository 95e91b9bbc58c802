/*
 * Opens an external cash drawer and reads its status through a system-manager object reached by
 * reflection. loadSystemManager loads a class from the loader that NeptuneBase.loadDex returns and
 * calls its static getInstance. open and cashBoxStatus then invoke a no-argument method on that
 * object. Nothing is cached, so each call repeats the load, and failures come back as "209901" or
 * -1 instead of exceptions.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;

/**
 * It support external cash drawer box.
 */

public class POSLinkCashDrawer {

    private static POSLinkCashDrawer instance;
    private Context context;

    /**
     * Keeps the application context so the singleton holds no Activity.
     */
    public static synchronized POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkCashDrawer(context.getApplicationContext());
        }
        return instance;
    }

    private POSLinkCashDrawer(Context context) {
        this.context = context;
    }

    /**
     * Any loading or reflection failure propagates as Exception for the caller to catch.
     */
    private static Object loadSystemManager(Context context) throws Exception {
        ClassLoader classLoader = NeptuneBase.loadDex(context);

        Class<?> baseSystemManager = classLoader.loadClass("com.pax.api.BaseSystemManager");
        Method getInstanceMethod = baseSystemManager.getMethod("getInstance");

        return getInstanceMethod.invoke(null);
    }

    /**
     * Open external cash drawer.
     *
     * @return result returned cash drawer result.
     */
    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Cash Drawer...");
        Object systemManager;
        try {
            systemManager = loadSystemManager(context);
            systemManager.getClass().getMethod("cashBoxPopup").invoke(systemManager);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            // Any failure, such as a missing class or method, gives "209901"; "000000" is returned
            // once the popup call returns.
            return new ProcessResult("209901");
        }
        return new ProcessResult("000000");
    }

    /**
     * Open external cash drawer status.
     *
     * @return status reported by the system manager, -1 on exception.
     */
    public int cashBoxStatus() {
        Object systemManager;
        try {
            systemManager = loadSystemManager(context);
            // A null or non-Integer result fails the unboxing or the cast, lands in the catch and
            // also yields -1.
            return (Integer) systemManager.getClass().getMethod("cashBoxStatus").invoke(systemManager);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return -1;
    }
}
