/*
 * Chooses the process and proxy factories a PosLink instance uses, and overrides the two
 * transaction hooks to control the proxy listener. The before hook always stops it; the after hook
 * restarts it only when the comm type is supported and the proxy is enabled. On API 12 and up, the
 * Context constructor wires the USB and Bluetooth connection singletons and six command handlers
 * into the factories.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.peripheries.DeviceModel;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandBHandler;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;
import com.pax.poslink.usb.PaxUsbConnection;

import java.util.ArrayList;

public class PosLink extends AbstractPosLink {

    public PosLink() {
        this(new ProcessFactoryDefault(), new ProxyFactory());
    }

    public PosLink(ProcessFactoryDefault processFactoryDefault, ProxyFactory proxyFactory) {
        super(processFactoryDefault, proxyFactory);
    }

    public PosLink(Context context) {
        // This constructor sets the inherited factory fields itself instead of passing them to
        // super; below API 12 it falls back to the same defaults as the no-argument constructor.
        if (Build.VERSION.SDK_INT < 12) {
            processFactory = new ProcessFactoryDefault();
            proxyFactory=new ProxyFactory();
        } else {
            processFactory = new ProcessFactoryAndroid(context, PaxUsbConnection.getInstance(context), PaxBluetoothConnection.getInstance(context));
            // Unlike the listener built by POSLinkAndroid, this list adds T and B handlers and
            // uses the plain P00 and P06 handlers.
            proxyFactory = new ProxyFactoryAndroid(PaxUsbConnection.getInstance(context), PaxBluetoothConnection.getInstance(context), new ArrayList<CommandHandler>() {
                {
                    add(new CommandP00Handler());
                    add(new CommandP02Handler());
                    add(new CommandP04Handler());
                    add(new CommandP06Handler());
                    add(new CommandTHandler());
                    add(new CommandBHandler());
                }
            }, new ProxyHostConnectionAndroid(context));

        }


    }

    @Override
    protected void afterProcessTrans() {
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())) {
            if (commsetting.isEnableProxy()) {
                POSListenerLauncher.getInstance().start();
            }
        }
    }

    @Override
    protected void beforeProcessTrans() {
        // Stopped unconditionally, even when commsetting is null or unsupported, whereas
        // afterProcessTrans restarts it only under its checks, so with the proxy off the listener
        // stays stopped afterwards.
        POSListenerLauncher.getInstance().stop();
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())) {
            if (!commsetting.isEnableProxy() && DeviceModel.RECOMMEND_PROXY_LIST.contains(Build.MODEL)) {
                android.util.Log.w("POSLink", "You close the proxy. It will disable health report and AppLoad function");
            }
        }
    }


}
