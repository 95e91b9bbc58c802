// Stand-in for the device maker's Neptune PortManager (the device's serial / internal ports), reached by
// reflection: only the members this project calls. A port exists once a test attaches a cable to it
// (attachPort); the terminal stand-in serves the far end. Errors are DeviceExceptions carrying the code.
package com.pax.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import terminal.CableLink;

public class PortManager {
    private static final int INVALID_CHANNEL = 2, CHANNEL_NOT_OPEN = 3;
    private static PortManager instance;
    private final Map<Byte, CableLink> cables = new HashMap<>();
    private final Set<Byte> opened = new HashSet<>();

    public static synchronized PortManager getInstance() {
        if (instance == null) {
            instance = new PortManager();
        }
        return instance;
    }

    /** Gives the device a port with a cable on it; returns the cable. */
    public static CableLink attachPort(int port) {
        PortManager pm = getInstance();
        synchronized (pm) {
            CableLink cable = new CableLink();
            CableLink old = pm.cables.put((byte) port, cable);
            if (old != null) old.close();
            return cable;
        }
    }

    /** Removes every port. */
    public static void detachAll() {
        PortManager pm = getInstance();
        synchronized (pm) {
            for (CableLink c : pm.cables.values()) c.close();
            pm.cables.clear();
            pm.opened.clear();
        }
    }

    /** attr: "baud,databits,parity,stopbits", e.g. "115200,8,N,1". */
    public synchronized void portOpen(byte port, String attr) throws DeviceException {
        if (!cables.containsKey(port)) throw new DeviceException(INVALID_CHANNEL, "no port " + port);
        if (attr == null || attr.split(",").length != 4) throw new DeviceException(INVALID_CHANNEL, "bad attributes " + attr);
        opened.add(port);
    }

    public synchronized void portClose(byte port) throws DeviceException {
        if (!opened.remove(port)) throw new DeviceException(INVALID_CHANNEL, "port " + port + " not open");
    }

    private synchronized CableLink open(byte port) throws DeviceException {
        if (!opened.contains(port)) throw new DeviceException(CHANNEL_NOT_OPEN, "port " + port + " not open");
        return cables.get(port);
    }

    public void portSends(byte port, byte[] data) throws DeviceException {
        try {
            open(port).write(data);
        } catch (IOException e) {
            throw new DeviceException(CHANNEL_NOT_OPEN, e.getMessage());
        }
    }

    /** Up to len bytes, waiting up to timeoutMs for the first; empty when none came. */
    public byte[] portRecvs(byte port, int len, int timeoutMs) throws DeviceException {
        try {
            return open(port).read(len, timeoutMs);
        } catch (IOException e) {
            throw new DeviceException(CHANNEL_NOT_OPEN, e.getMessage());
        }
    }

    public void portReset(byte port) throws DeviceException {
        open(port).clear();
    }

    /** 0 when everything sent has gone out (always, here: sends are not buffered). */
    public byte portTxPoolCheck(byte port) throws DeviceException {
        open(port);
        return 0;
    }
}
