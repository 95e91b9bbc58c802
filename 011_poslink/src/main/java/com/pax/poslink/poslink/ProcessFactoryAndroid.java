/*
 * Picks the process and transport for a comm type string on Android, adding USB, Bluetooth, AIDL
 * and UART handling on top of the default factory, which handles every other type. Every call
 * except a Bluetooth one first drops the shared Bluetooth link. The constructor fetches the USB
 * and Bluetooth connection singletons for the given context.
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.ProcessWithCable;
import com.pax.poslink.aidl.PaxAIDLConnection;
import com.pax.poslink.aidl.ProcessAIDL;
import com.pax.poslink.bluetooth.BluetoothConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.TestHostResolver;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UartConnectionAndroid;

import java.util.HashMap;
import java.util.Map;

public class ProcessFactoryAndroid extends ProcessFactoryDefault {

    private Context context;

    private INormalConnection usbConnection;

    /**
     * Bluetooth singleton fetched once in the constructor and reused by each Bluetooth process, so
     * every one of them shares the same link.
     */
    private IBluetoothConnection bluetoothConnection;

    public ProcessFactoryAndroid(Context context) {
        this.context = context;
        this.usbConnection = PaxUsbConnection.getInstance(context);
        this.bluetoothConnection = PaxBluetoothConnection.getInstance(context);
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType) {
        // release the bluetooth connection when another comm type is used
        if (!"BLUETOOTH".equals(commType)) {
            PaxBluetoothConnection.getInstance(context).disconnect();
        }

        if(commType.equals("USB")) {
            // The device name from the settings picks which internal connection the factory
            // builds.
            INormalConnection connection = ConnectionFactory.createInternalConnection(context, commSetting.getDeviceName());
            // Only a PaxUsbConnection result writes "USB" back into the caller's settings; other
            // connection kinds leave the settings type unchanged.
            if(connection instanceof PaxUsbConnection){
                commSetting.setType("USB");
            }
            return new ProcessWithCable(connection);
        }else if(commType.equals("BLUETOOTH")){
            return new ProcessWithCable(
                    new BluetoothConnection(bluetoothConnection, commSetting.getMacAddr(), 15000)
            );
        }else if(commType.equals("AIDL")){
            // The host read from the settings maps to a package; an unmapped host gives null,
            // which is passed on as the package.
            String disPatchPack = getDefaultPackage(TestHostResolver.getHostFromSetting(context, commSetting));
            return new ProcessAIDL(new PaxAIDLConnection(context, disPatchPack));
        }else if(commType.equals("UART")){
            return new ProcessWithCable(new UartConnectionAndroid(commSetting.getSerialPort(), commSetting.getBaudRate(), context));
        }
        // Type matching is exact and case-sensitive, so "usb" falls through to the default factory
        // here.
        return super.create(commType, commSetting, protocolType);
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting) {
        // Callers without a protocol get PROTOCOL_TYPE_OLD.
        return create(commType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD);
    }

    public static String getDefaultPackage(String host)
    {
        // The map is rebuilt on every call; a lookup with an unknown or null host returns null.
        final Map<String, String> defaultPackages = new HashMap<>();
        defaultPackages.put("TransIT","com.pax.us.pay.std.transit");
        defaultPackages.put("Vantiv","com.pax.us.pay.std.vantiv");
        defaultPackages.put("Tsys","com.pax.us.pay.std.sierra");
        defaultPackages.put("FullIntegration","com.pax.us.pay.std.termlink");
        defaultPackages.put("FullIntegration_P2PE","com.pax.us.pay.std.broadpos.p2pe");
        defaultPackages.put("BridgeComm","com.pax.us.pay.native.bridgecomm");
        defaultPackages.put("RapidConnect","com.pax.us.pay.native.rapidconnect");
        return defaultPackages.get(host);
    }
}
