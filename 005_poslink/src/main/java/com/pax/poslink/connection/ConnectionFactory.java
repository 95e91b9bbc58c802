package com.pax.poslink.connection;

import android.content.Context;

import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Chooses between USB and the integrated port for talking to the payment device.
 */
public class ConnectionFactory {

    /**
     * Probes by opening and closing the USB connection. A testOpen result of zero or more counts
     * as supported.
     */
    public static boolean supportUSB(Context context) {
        PaxUsbConnection usbConn = PaxUsbConnection.getInstance(context);
        boolean supportUSB = usbConn.testOpen("") >= 0;
        usbConn.close();
        return supportUSB;
    }

    public static boolean supportUSB(Context context, String deviceName) {
        PaxUsbConnection usbConn = PaxUsbConnection.getInstance(context);
        boolean supportUSB = usbConn.testOpen(deviceName) >= 0;
        usbConn.close();
        return supportUSB;
    }

    /**
     * this connnetion is to connect with payment device
     *
     * @param context
     * @param deviceName for usb connection
     * @return Connection object for normal processor
     */
    public static INormalConnection createInternalConnection(Context context, String deviceName) {

        INormalConnection connection;
        // If device support usb, create a usb connection
        // else create internal port connection
        if (supportUSB(context, deviceName)) {
            // The probe has already closed the connection. This sets the device name on the
            // instance and returns it unopened.
            PaxUsbConnection usbConn = PaxUsbConnection.getInstance(context);
            usbConn.setUsbDeviceName(deviceName);
            LogStaticWrapper.getLog().v("USB Connection: USB");
            connection = PaxUsbConnection.getInstance(context);
        } else {
            LogStaticWrapper.getLog().v("USB Connection: PORT");
            PaxIntegrateDeviceConnection portConn = PaxIntegrateDeviceConnection.getInstance(context);
            connection = portConn;
        }
        return connection;
    }
}
