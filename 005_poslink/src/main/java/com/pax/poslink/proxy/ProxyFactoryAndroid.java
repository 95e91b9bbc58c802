package com.pax.poslink.proxy;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.usb.UartConnectionAndroid;
import com.pax.poslink.usb.UsbPosConnection;

import java.util.List;

/**
 * Builds a Proxy over a USB or UART link to the POS; any other connection type is left to the base
 * factory.
 */
public class ProxyFactoryAndroid extends ProxyFactory {
    private Context context;
    private INormalConnection connection;
    private List<CommandHandler> commandHandlers;
    private ProxyHostConnection hostConnection;

    public ProxyFactoryAndroid(Context context, List<CommandHandler> handlers, ProxyHostConnection hostConnection) {
        // make sure the Bluetooth connection instance exists
        PaxBluetoothConnection.getInstance(context);
        this.commandHandlers = handlers;
        this.hostConnection = hostConnection;
        this.context = context;
    }

    @Override
    public Proxy create(CommSetting setting) {
        // The connection field is reset here, so a later call with another type does not reuse the
        // link built by an earlier call.
        connection = null;
        if ("USB".equals(setting.getType())) {
            connection = ConnectionFactory.createInternalConnection(context, setting.getDeviceName());
        } else if ("UART".equals(setting.getType())) {
            connection = new UartConnectionAndroid(setting.getSerialPort(), setting.getBaudRate(), context);
        }

        if (null != connection) {
            // Both USB and UART links are wrapped in the same UsbPosConnection framing.
            UsbPosConnection protocol = new UsbPosConnection(connection);
            Proxy proxy = new Proxy(protocol, hostConnection, commandHandlers);
            return proxy;
        }

        // Reached only when no link was built for this setting.
        return super.create(setting);
    }
}
