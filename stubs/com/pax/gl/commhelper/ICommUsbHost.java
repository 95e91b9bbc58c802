// Stand-in for the device maker's GL comm-helper library: the USB-host link (members this project calls).
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    /** The device the next connect() opens. */
    void setUsbDevice(UsbDevice device, Object config, int index);

    /** The USB devices attached to this host. */
    ArrayList<IUsbDeviceInfo> getPeerDevice();
}
