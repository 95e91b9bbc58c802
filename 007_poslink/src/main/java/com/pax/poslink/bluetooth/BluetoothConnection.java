/*
 * Adapts an IBluetoothConnection to the INormalConnection contract by turning its
 * BluetoothException and encoding failures into integer status codes. open checks the link and
 * connects to the stored MAC address with the constructor timeout. syncRead and syncWrite set the
 * per-call timeout on the link before each recv or send. reset is forwarded, close does nothing,
 * and portTxPoolCheck always reports true.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.encoding.ByteEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of bluetooth connection
 */
public class BluetoothConnection implements INormalConnection {
    private IBluetoothConnection bluetooth;
    private String macAddress;
    private int timeout;

    public BluetoothConnection(IBluetoothConnection bluetooth, String macAddress, int timeout) {
        this.bluetooth = bluetooth;
        this.macAddress = macAddress;
        this.timeout = timeout;
    }

    @Override
    public int open() {
        try {
            // If checkIsConnect throws, connect is skipped and open returns -1.
            bluetooth.checkIsConnect();
            // connect bluetooth device
            bluetooth.connect(timeout, macAddress);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void reset() {
        bluetooth.reset();
    }

    @Override
    public boolean portTxPoolCheck() {
        return true;
    }

    @Override
    public void close() {}

    @Override
    public int syncRead(byte[] buffer, int length, int timeout) {
        try {
            bluetooth.setRecvTimeout(timeout);
            // recv data
            byte[] b = bluetooth.recv(length);
            // Capping at length keeps the copy within the requested count, e.g. recv giving 120
            // bytes with length 100 copies 100. A failure returns 0, the same value as an empty
            // read.
            int ret = Math.min(b.length, length);
            // copy required length data
            System.arraycopy(b, 0, buffer, 0, ret);
            return ret;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int syncWrite(String ctx, int timeoutMillis) {
        try {
            bluetooth.setSendTimeout(timeoutMillis);
            // convert string to byte array
            byte[] data = ByteEncoder.encode(ctx);
            // invoke bluetooth connection send interface to send data
            bluetooth.send(data);
            // Status codes: 0 on success, -12 when the Bluetooth send fails, -11 when encoding or
            // I/O fails.
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -12;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -11;
        } catch (IOException e) {
            return -11;
        }
    }
}
