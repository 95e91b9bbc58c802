/*
 * Builds a Proxy for a comm setting. USB settings get a POS connection over the device's internal
 * connection, plus the factory's host connection and handler list; other types are left to the
 * base ProxyFactory.
 */
package com.pax.poslink.proxy;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.usb.UsbPosConnection;

import java.util.List;

public class ProxyFactoryAndroid extends  ProxyFactory{

    private ProxyHostConnection hostConnection;
    private INormalConnection usbConnection;
    private List<CommandHandler> commandHandlers;
    private Context context;

    public ProxyFactoryAndroid(Context context, List<CommandHandler> commandHandlers,
                               ProxyHostConnection hostConnection) {
        // Called only for its effect; the returned instance is not kept.
        PaxBluetoothConnection.getInstance(context);
        this.commandHandlers = commandHandlers;
        this.hostConnection = hostConnection;
        this.context = context;
    }

    @Override
    public Proxy create(CommSetting commSetting) {
        // The constant comes first in the comparison, so a null type falls through to the base
        // factory.
        if ("USB".equals(commSetting.getType())) {
            usbConnection = ConnectionFactory.createInternalConnection(context);
            ProxyPosConnection ppc = new UsbPosConnection(usbConnection);
            return new Proxy(ppc, hostConnection, commandHandlers);
        }
        return super.create(commSetting);
    }
}
