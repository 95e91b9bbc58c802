// Stand-in for the device maker's GL comm-helper library: the factory of USB-host and Bluetooth links.
// Devices are "attached" by a test (attachUsbDevice / attachBluetoothDevice); each gets one terminal.CableLink
// whose far end the terminal stand-in serves. A host link opens the cable of its device on connect().
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import terminal.CableLink;

public class PaxGLComm {
    private static final Map<String, UsbDevice> usbDevices = new LinkedHashMap<>();
    private static final Map<String, CableLink> cables = new LinkedHashMap<>();
    private static PaxGLComm instance;

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm();
        }
        return instance;
    }

    /** Plugs a terminal maker's device into the USB host; returns the cable to it. The device needs a name. */
    public static synchronized CableLink attachUsbDevice(UsbDevice device) {
        usbDevices.put(device.getDeviceName(), device);
        return plug("usb:" + device.getDeviceName());
    }

    /** Makes a Bluetooth device reachable at the address; returns the cable to it. */
    public static synchronized CableLink attachBluetoothDevice(String macAddress) {
        return plug("bt:" + macAddress);
    }

    /** Unplugs every device and cuts its cable. */
    public static synchronized void detachAll() {
        for (CableLink c : cables.values()) c.close();
        cables.clear();
        usbDevices.clear();
    }

    private static CableLink plug(String key) {
        CableLink old = cables.put(key, new CableLink());
        if (old != null) old.close();
        return cables.get(key);
    }

    private static synchronized CableLink cable(String key) {
        return cables.get(key);
    }

    public ICommUsbHost createUsbHost() {
        return new Link(null);
    }

    public IComm createBt(String macAddress) {
        return new Link("bt:" + macAddress);
    }

    private static final class Link implements ICommUsbHost {
        private String key;
        private volatile CableLink cable;
        private int recvTimeoutMs;

        Link(String key) {
            this.key = key;
        }

        @Override public void setUsbDevice(UsbDevice device, Object config, int index) { key = "usb:" + device.getDeviceName(); }

        @Override public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            ArrayList<IUsbDeviceInfo> list = new ArrayList<>();
            synchronized (PaxGLComm.class) {
                for (final UsbDevice d : usbDevices.values()) {
                    list.add(new IUsbDeviceInfo() {
                        @Override public UsbDevice getDevice() { return d; }
                        @Override public boolean isPaxDevice() { return true; }
                    });
                }
            }
            return list;
        }

        @Override public void setConnectTimeout(int timeoutMs) { }

        @Override public void setSendTimeout(int timeoutMs) { }

        @Override public void setRecvTimeout(int timeoutMs) { recvTimeoutMs = timeoutMs; }

        @Override public void connect() throws CommException {
            CableLink c = key == null ? null : cable(key);
            if (c == null) throw new CommException("device not found");
            cable = c;
        }

        @Override public void disconnect() { cable = null; }

        @Override public EConnectStatus getConnectStatus() {
            CableLink c = cable;
            return c != null && c == cable(key) ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
        }

        private CableLink open() throws CommException {
            if (getConnectStatus() != EConnectStatus.CONNECTED) throw new CommException("not connected");
            return cable;
        }

        @Override public void send(byte[] data) throws CommException {
            try {
                open().write(data);
            } catch (IOException e) {
                throw new CommException(e.getMessage());
            }
        }

        @Override public byte[] recv(int len) throws CommException {
            try {
                return open().read(len, recvTimeoutMs);
            } catch (IOException e) {
                throw new CommException(e.getMessage());
            }
        }

        @Override public byte[] recvNonBlocking() throws CommException {
            try {
                return open().read(Integer.MAX_VALUE, 0);
            } catch (IOException e) {
                throw new CommException(e.getMessage());
            }
        }

        /** Receives never wait past their timeout here, so there is nothing to cancel. */
        @Override public void cancelRecv() { }

        @Override public void reset() {
            CableLink c = cable;
            if (c != null) c.clear();
        }
    }
}
