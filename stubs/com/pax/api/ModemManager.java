// Stand-in for the maker's dial-up modem (com.pax.api.ModemManager). A test plugs in the telephone line
// (lineConnected) and plays the far end: what the POS sends is kept in "sent", and remoteSends queues the
// bytes the far end answers, read back byte by byte (async mode) or as a buffer (sync mode).
package com.pax.api;

import com.pax.api.model.COMM_PARA;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class ModemManager {
    private static ModemManager instance;

    public boolean lineConnected = true;
    public String dialedNumber;
    public final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final LinkedList<Byte> fromRemote = new LinkedList<>();
    private boolean online;

    public static synchronized ModemManager getInstance() {
        if (instance == null) {
            instance = new ModemManager();
        }
        return instance;
    }

    public synchronized void remoteSends(byte[] data) {
        for (byte b : data) {
            fromRemote.add(b);
        }
    }

    public synchronized void modemDial(COMM_PARA para, String number, byte dialFlag) throws DeviceException {
        if (!lineConnected) {
            throw new DeviceException(51, "line unconnected");
        }
        dialedNumber = number;
        online = true;
    }

    /** 0x00 online, 0x0B idle. */
    public synchronized byte modemCheck() {
        return (byte) (online ? 0x00 : 0x0B);
    }

    public synchronized void modemTxd(byte[] data) throws DeviceException {
        if (!online) {
            throw new DeviceException(3, "not connected");
        }
        sent.write(data, 0, data.length);
    }

    /** Next received byte; code 12 when none is waiting. */
    public synchronized byte modemAsyncGet() throws DeviceException {
        if (fromRemote.isEmpty()) {
            throw new DeviceException(12, "no data");
        }
        return fromRemote.removeFirst();
    }

    public synchronized byte[] modemRxd() {
        byte[] data = new byte[fromRemote.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = fromRemote.removeFirst();
        }
        return data;
    }

    public synchronized void modemReset() {
        fromRemote.clear();
    }

    public synchronized void hangOff() {
        online = false;
    }

    @Override
    public void finalize() {
    }
}
