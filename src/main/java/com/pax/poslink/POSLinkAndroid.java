/*
 * Sets the library up on Android in a fixed order. It first configures file logging if the caller
 * has not done so. It then runs base setup, loads Neptune dex code, and installs an Android log
 * implementation as the process-wide default. Finally, on a background task, it builds and starts
 * the POS listener proxy. Once the static initialized flag is set, later background tasks skip
 * listener setup, and only a successful proxy start sets that flag. The one-argument init picks a
 * communication type from the device model and delegates.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.log.AndroidRealLog;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.poslink.BasePOSLinkAndroid;
import com.pax.poslink.proxy.POSListener;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poslink.usb.UsbUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.util.ArrayList;

public class POSLinkAndroid {
    private static boolean initialized;

    public static void init(Context context){
        CommSetting commSetting = new CommSetting();
        // USB is chosen only when Build.MODEL equals this model string, ignoring case; every other
        // device gets TCP. The application context is passed on rather than the caller's context.
        if("E500".equalsIgnoreCase(Build.MODEL)) {
            commSetting.setType("USB");
        }else{
            commSetting.setType("TCP");
        }
        init(context.getApplicationContext(), commSetting);
    }
    public static void init(final Context context, final CommSetting commSetting) {
        // A null context ends init early, so nothing is configured, not even the default log
        // implementation.
        if (context == null) {
            LogStaticWrapper.getLog().e("Initialization failed: Context is null");
            return;
        }
        // This fills in log settings only when the caller has not configured them: logging is
        // switched on and the output path is set to the app's external files directory. If that
        // directory is unavailable, the error is logged and the output path keeps its earlier
        // value.
        if(!LogSetting.isConfigured()) {
            LogSetting.setLogMode(true);
            File logDir = context.getExternalFilesDir(null);
            if (logDir != null) {
                LogSetting.setOutputPath(logDir.getAbsolutePath());
            } else {
                LogStaticWrapper.getLog().e("LogSetting init failed: getExternalFilesDir is null");
            }
        }
        BasePOSLinkAndroid.baseInit();
        loadNeptuneDex(context);
        // This replaces the static default used by every Log created without a SubLogSetting and
        // configures the new implementation right away.
        Log.setRealLogImpl(new AndroidRealLog());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag is checked inside the task, so a later init that runs after a
                // successful start skips rebuilding the listener.
                if (initialized) return;
                initPOSListener(context.getApplicationContext(), commSetting);
            }
        });
    }

    public static void init(final Context context, final CommSetting commSetting, SubLogSetting subLogSetting) {
        if (context == null) {
            LogStaticWrapper.getLog().e("Initialization failed: Context is null");
            return;
        }
        if(!LogSetting.isConfigured()) {
            LogSetting.setLogMode(true);
            File logDir = context.getExternalFilesDir(null);
            if (logDir != null) {
                LogSetting.setOutputPath(logDir.getAbsolutePath());
            } else {
                LogStaticWrapper.getLog().e("LogSetting init failed: getExternalFilesDir is null");
            }
        }
        BasePOSLinkAndroid.baseInit();
        loadNeptuneDex(context);
        // This follows the same sequence as the two-argument init, except that the Android log is
        // built with the caller's SubLogSetting.
        Log.setRealLogImpl(new AndroidRealLog(subLogSetting));
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (initialized) return;
                initPOSListener(context.getApplicationContext(), commSetting);
            }
        });
    }

    private static void loadNeptuneDex(Context context) {
        try {
            NeptuneBase.loadDex(context);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initPOSListener(Context context, CommSetting commSetting) {
        // The proxy runs only when it is enabled and the comm type is in the supported set.
        // Otherwise the launcher is stopped and initialized stays false, so a later init can try
        // again.
        if (commSetting.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(commSetting.getType())) {
            // Below API level 12, this returns without starting or stopping the launcher and
            // without setting initialized.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                return;
            }
            ProxyHostConnectionAndroid hostConnection = new ProxyHostConnectionAndroid(context);
            ArrayList commandHandlers = new ArrayList<>();
            commandHandlers.add(new CommandP00HandlerPOSListener());
            commandHandlers.add(new CommandP02Handler());
            commandHandlers.add(new CommandP04Handler());
            commandHandlers.add(new CommandP06POSlistenerHandler());
            ProxyFactoryAndroid factory = new ProxyFactoryAndroid(context, commandHandlers, hostConnection);
            POSListener posListener = new POSListener(factory);
            POSListenerLauncher.getInstance().init(posListener);
            POSListenerLauncher.getInstance().setCommSetting(commSetting);
            POSListenerLauncher.getInstance().start();
            // Each USB attach broadcast calls start again on the same launcher instance.
            UsbUtil.registerAttachDeviceBroadcast(context, new Runnable() {
                @Override
                public void run() {
                    POSListenerLauncher.getInstance().start();
                }
            });
            initialized = true;
        } else {
            POSListenerLauncher.getInstance().stop();
        }
    }

}
