/*
 * Builds the `ProcessBase` that carries terminal communication on Android, choosing the connection
 * from the type string: USB, Bluetooth, AIDL service or UART, with any other type passed to the
 * parent factory. The constructor sets up the shared USB and Bluetooth connection instances from
 * the application context. Any non-Bluetooth request first disconnects the shared Bluetooth
 * connection. The two-argument `create` fills in the old protocol type.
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
import com.pax.poslink.internal.InternalAccessChecker;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UartConnectionAndroid;

import java.util.HashMap;
import java.util.Map;

/**
 * android 端 专用工厂类， 根据 传入参数 返回 {@link ProcessBase} 的子类实例。
 */
public class ProcessFactoryAndroid extends ProcessFactoryDefault {

    private Context context;
    private IBluetoothConnection bluetoothConnection;

    public ProcessFactoryAndroid(Context applicationContext) {
        super();
        context = applicationContext;
        // The returned instance is not kept; the call only makes sure the shared USB connection
        // exists before any `create`.
        PaxUsbConnection.getInstance(applicationContext);
        bluetoothConnection = PaxBluetoothConnection.getInstance(applicationContext);
    }

    /**
     * Rebuilds a small map on every call and returns the package registered for the host; an
     * unrecognised or null host yields null.
     */
    public static String getDefaultPackage(String host){
        Map<String, String> packageMap = new HashMap<>();
        packageMap.put("TransIT", "com.pax.us.pay.std.transit");
        packageMap.put("Vantiv", "com.pax.us.pay.std.vantiv");
        packageMap.put("Tsys", "com.pax.us.pay.std.sierra");
        packageMap.put("FullIntegration", "com.pax.us.pay.std.termlink");
        packageMap.put("FullIntegration_P2PE", "com.pax.us.pay.std.broadpos.p2pe");
        packageMap.put("BridgeComm", "com.pax.us.pay.native.bridgecomm");
        packageMap.put("RapidConnect", "com.pax.us.pay.native.rapidconnect");
        return packageMap.get(host);
    }

    @Override
    public ProcessBase create(String type, CommSetting setting, ProtocolType protocolType){
        if (!"BLUETOOTH".equals(type)) /* 连接的是非蓝牙设备时 释放蓝牙适配器 */ {
            PaxBluetoothConnection.getInstance(context).disconnect();
        }
        // The connection type is re-stamped on the caller's `setting` only when the factory
        // returns the shared USB connection; other connections leave it as it was.
        if (type.equals("USB")) {
            INormalConnection usbConnection = ConnectionFactory.createInternalConnection(context, setting.getDeviceName());
            if(usbConnection instanceof PaxUsbConnection) {
                setting.setType("USB");
            }
            return new ProcessWithCable(usbConnection);
        }else if(type.equals("BLUETOOTH")){
            // Each call wraps the shared Bluetooth adapter in a new connection to the MAC address
            // in `setting`, with a timeout value of 15000.
            BluetoothConnection bluetoothConnection = new BluetoothConnection(this.bluetoothConnection, setting.getMacAddr(), 15000);
            return new ProcessWithCable(bluetoothConnection);
        }else if(type.equals("AIDL")){
            String initVALUE = InternalAccessChecker.getHost(context, setting);
            // If the host is not in the package map, `packageName` is null and is passed to the
            // AIDL connection as it is.
            String packageName = getDefaultPackage(initVALUE);
            PaxAIDLConnection aidlConnection = new PaxAIDLConnection(context, packageName);
            return new ProcessAIDL(aidlConnection);
        }else if(type.equals("UART")){
            INormalConnection uartConnection = new UartConnectionAndroid(setting.getSerialPort(), setting.getBaudRate(), context);
            return new ProcessWithCable(uartConnection);
        }else{
            return super.create(type, setting, protocolType);
        }
    }

    @Override
    public ProcessBase create(String type, CommSetting setting) {
        return create(type, setting, ProtocolType.PROTOCOL_TYPE_OLD);
    }
}
