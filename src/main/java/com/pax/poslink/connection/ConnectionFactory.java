/*
 * Picks the link to the payment terminal: a USB connection when a test open of the USB device
 * succeeds, otherwise the integrated device port if it can be opened. Each probe opens and then
 * closes the shared singleton, so the returned connection is left closed for the caller to open.
 */
package com.pax.poslink.connection;

import android.content.Context;

import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ConnectionFactory {

    static boolean supportsIntegrateDevice(Context context) {
        // The integrated port is probed only when USB is unavailable, so a USB device takes
        // precedence.
        boolean support = !supportUSB(context);

        if (support) {
            PaxIntegrateDeviceConnection connection = PaxIntegrateDeviceConnection.getInstance(context);
            int result = connection.open();
            connection.close();
            // Any non-negative open result counts as support.
            support = result >= 0;
        }

        return support;
    }

    static boolean supportsIntegrateDeviceNamed(Context context, String usbDeviceName) {
        boolean support = !supportUSB(context, usbDeviceName);
        if (support) {
            PaxIntegrateDeviceConnection connection = PaxIntegrateDeviceConnection.getInstance(context);
            int result = connection.open();
            connection.close();
            support = result >= 0;
        }

        return support;
    }

    public static boolean supportUSB(Context context) {
        PaxUsbConnection usbConnection = PaxUsbConnection.getInstance(context);
        int ret = usbConnection.testOpen("");
        usbConnection.close();
        return ret >= 0;
    }

    public static boolean supportUSB(Context context, String usbDeviceName) {
        PaxUsbConnection usbConnection = PaxUsbConnection.getInstance(context);
        int ret = usbConnection.testOpen(usbDeviceName);
        usbConnection.close();
        return ret >= 0;
    }

    public static INormalConnection createInternalConnection(Context context, String usbDeviceName) {
        boolean support = supportsIntegrateDeviceNamed(context, usbDeviceName);
        LogStaticWrapper.getLog().v("Support PortManager: " + support);
        // The USB singleton receives the device name whichever connection is returned.
        PaxUsbConnection.getInstance(context).setUsbDeviceName(usbDeviceName);
        return support
            ? PaxIntegrateDeviceConnection.getInstance(context)
            : PaxUsbConnection.getInstance(context);
    }

    public static INormalConnection createInternalConnection(Context context) {
        boolean support = supportsIntegrateDevice(context);
        LogStaticWrapper.getLog().v("Support PortManager: " + support);
        return support
            ? PaxIntegrateDeviceConnection.getInstance(context)
            : PaxUsbConnection.getInstance(context);
    }
}
