/*
 * Adapts an IBluetoothConnection to the INormalConnection interface, turning its
 * BluetoothException-based calls into integer status codes. open first checks the existing link
 * and then connects to the stored MAC address with the stored timeout. syncRead and syncWrite each
 * set their own timeout on the shared connection before every transfer, so a timeout left behind
 * by an earlier call does not carry over.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ChunkHelper.DataEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {
    private String macAddress;
    private int timeout;
    private IBluetoothConnection connection;
    public BluetoothConnection(IBluetoothConnection connection, String macAddress, int timeout){
        this.connection = connection;
        this.macAddress = macAddress;
        this.timeout = timeout;

    }

    @Override
    public int open() {
        try {
            // With PaxBluetoothConnection this check runs before connect so that a link that has
            // silently dropped is marked disconnected, and connect then rebuilds it instead of
            // only resetting it.
            connection.checkIsConnect();
            connection.connect(timeout, macAddress);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public int syncRead(byte[] data, int length, int timeoutInMillis) {
        try {
            connection.setRecvTimeout(timeoutInMillis);
            byte[] tmpData = connection.recv(length);
            // recv may return a different number of bytes than requested, so at most length bytes
            // are copied; for example 10 bytes received with length 8 copies and returns 8, and a
            // failed read returns 0.
            int recvLen = Math.min(tmpData.length, length);
            System.arraycopy(tmpData, 0,data,0,recvLen);
            return recvLen;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int syncWrite(String data, int timeoutInMillis) {
        try {
            connection.setSendTimeout(timeoutInMillis);
            byte[] tmpData = DataEncoder.encode(data);
            connection.send(tmpData);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            // The error codes are -12 for a Bluetooth send failure and -11 for an encoding or
            // other IO failure; 0 means the data was sent.
            return -12;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -11;
        } catch (IOException e) {
            return -11;
        }
    }

    @Override
    public void reset() {
        connection.reset();
    }
}
