/*
 * Chooses a connection-backed ProcessBase for an Android communication type. USB, BLUETOOTH and
 * UART get a ProcessWithCable around the matching connection, AIDL gets a ProcessAIDL bound to a
 * package chosen from the host setting, and any other type goes to ProcessFactoryDefault. The
 * constructor obtains the shared USB and Bluetooth instances up front, and every non-Bluetooth
 * create call disconnects the shared Bluetooth connection first.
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
import com.pax.poslink.internal.TestHostResolver;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UartConnectionAndroid;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class ProcessFactoryAndroid extends ProcessFactoryDefault {

    public ProcessFactoryAndroid(Context context) {
        this.context = context;
        PaxUsbConnection.getInstance(context);
        bluetoothConnection = PaxBluetoothConnection.getInstance(context);
    }

    /**
     * Maps a host name to a package name with a case-sensitive lookup that is rebuilt on every
     * call; "Tsys" gives "com.pax.us.pay.std.sierra", and an unknown or null name gives null.
     */
    public static String getDefaultPackage(String prefix) {
        Map<String, String> defines = new HashMap<>();
        defines.put("TransIT", "com.pax.us.pay.std.transit");
        defines.put("Vantiv", "com.pax.us.pay.std.vantiv");
        defines.put("Tsys", "com.pax.us.pay.std.sierra");
        defines.put("FullIntegration", "com.pax.us.pay.std.termlink");
        defines.put("FullIntegration_P2PE", "com.pax.us.pay.std.broadpos.p2pe");
        defines.put("BridgeComm", "com.pax.us.pay.native.bridgecomm");
        defines.put("RapidConnect", "com.pax.us.pay.native.rapidconnect");
        return defines.get(prefix);
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType type, LogStaticWrapper.ILog log) {
        // commType must not be null: this check passes for null, but the equals call below would
        // then throw NullPointerException.
        if (!"BLUETOOTH".equals(commType)) {
            PaxBluetoothConnection.getInstance(context).disconnect();
        }
        if (commType.equals("USB")) {
            INormalConnection conn = ConnectionFactory.createInternalConnection(context, commSetting.getDeviceName());
            // The caller's CommSetting is changed in place to type "USB", but only when the
            // factory returned a PaxUsbConnection.
            if (conn instanceof PaxUsbConnection) {
                commSetting.setType("USB");
            }
            return new ProcessWithCable(conn);
        } else if (commType.equals("BLUETOOTH")) {
            return new ProcessWithCable(new BluetoothConnection(bluetoothConnection, commSetting.getMacAddr(), 15000));
        } else if (commType.equals("AIDL")) {
            String pkgName = TestHostResolver.getHostFromSetting(context, commSetting);
            // If the host name has no entry, pkg is null and that null is passed to
            // PaxAIDLConnection.
            String pkg = getDefaultPackage(pkgName);
            return new ProcessAIDL(new PaxAIDLConnection(context, pkg));
        } else if (commType.equals("UART")) {
            return new ProcessWithCable(new UartConnectionAndroid(commSetting.getSerialPort(), commSetting.getBaudRate(), context));
        }
        return super.create(commType, commSetting, type, log);
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting, LogStaticWrapper.ILog log) {
        // Defaults the protocol to PROTOCOL_TYPE_OLD.
        return create(commType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD, log);
    }

    private Context context;
    private IBluetoothConnection bluetoothConnection;
}
