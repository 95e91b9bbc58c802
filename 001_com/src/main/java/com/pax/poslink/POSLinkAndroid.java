/*
 * Starts the SDK on Android by setting up logging and base state, then queuing a job on the thread
 * pool that builds and starts a proxy listener. That listener serves USB, Bluetooth and host
 * connections through four command handlers. A static flag keeps the queued job from building the
 * listener twice, while a disabled proxy stops any running listener instead.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.internal.POSLinkThreadPool;
import com.pax.poslink.log.AndroidRealLog;
import com.pax.poslink.poslink.BasePOSLinkAndroid;
import com.pax.poslink.proxy.POSListener;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UsbUtil;

import java.util.ArrayList;
import java.util.List;

public class POSLinkAndroid {
    private static boolean posListenerInitialized = false;

    public static void init(final Context context) {
        CommSetting commSetting = new CommSetting();
        // Picks USB only when the device model is E500, matched case-insensitively; every other
        // model gets TCP.
        if ("E500".equalsIgnoreCase(Build.MODEL)) {
            commSetting.setType("USB");
        } else {
            commSetting.setType("TCP");
        }
        init(context.getApplicationContext(), commSetting);
    }

    public static void init(final Context context, final CommSetting commSetting) {
        if (!LogSetting.isConfigured()) {// the app has not configured logging: enable it, writing to the external files directory
            LogSetting.setLogMode(true);
            LogSetting.setOutputPath(context.getExternalFilesDir(null).getAbsolutePath());
        }
        BasePOSLinkAndroid.baseInit();
        Log.setRealLogImpl(new AndroidRealLog());
        // Listener setup is handed to the pool rather than run on the caller's thread, so init can
        // return before the listener is running.
        POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
            @Override
            public void run() {
                if (posListenerInitialized) {
                    return;
                }
                initPOSListener(context.getApplicationContext(), commSetting);
            }
        });
    }

    public static void initPOSListener(Context context,CommSetting commsetting) {
        // With the proxy off, any running listener is stopped and the flag stays false, so a later
        // init with the proxy on still builds the listener.
        if(!commsetting.isEnableProxy()){
            POSListenerLauncher.getInstance().stop();
            return;
        }
        // Below API level 12 nothing is built or started, and the flag also stays false.
        if(Build.VERSION.SDK_INT<12){
            return;
        }
        PaxBluetoothConnection paxBluetoothConnection=PaxBluetoothConnection.getInstance(context);
        PaxUsbConnection paxUsbConnection=PaxUsbConnection.getInstance(context);
        ProxyHostConnectionAndroid proxyHostConnectionAndroid=new ProxyHostConnectionAndroid(context);
        List<CommandHandler> commandHandlerList=new ArrayList<CommandHandler>();
        commandHandlerList.add(new CommandP00HandlerPOSListener());
        commandHandlerList.add(new CommandP02Handler());
        commandHandlerList.add(new CommandP04Handler());
        commandHandlerList.add(new CommandP06POSlistenerHandler());
        POSListener posListener=new POSListener(new ProxyFactoryAndroid(paxUsbConnection,paxBluetoothConnection,commandHandlerList,proxyHostConnectionAndroid));
        // The listener and comm setting are handed to the launcher before start, so the first
        // start already uses them.
        POSListenerLauncher.getInstance().init(posListener);
        POSListenerLauncher.getInstance().setCommSetting(commsetting);
        POSListenerLauncher.getInstance().start();
        // Each USB device attach calls start again, so the listener resumes after a device is
        // plugged in.
        UsbUtil.registerAttachDeviceBroadcast(context, new Runnable() {
            @Override
            public void run() {
                POSListenerLauncher.getInstance().start();
            }
        });
        // Set only after every step above has run, so an exception during setup leaves it false.
        posListenerInitialized=true;
    }


}
