/*
 * Adapts an IBluetoothConnection to the INormalConnection contract by turning each
 * BluetoothException into the interface's integer results: -1 from open, zero bytes from syncRead,
 * and BLUETOOTH_SEND_ERROR or UNSUPPORT_CHARSET from syncWrite. Only open uses the MAC address and
 * timeout given at construction. Reads and writes set their own timeout on the wrapped connection
 * before each call.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.util.CommUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {

    private IBluetoothConnection bluetoothConnection;
    private String macAddr;
    private int timeout;

    public BluetoothConnection(IBluetoothConnection bluetoothConnection, String macAddr, int timeout) {
        this.bluetoothConnection = bluetoothConnection;
        this.macAddr = macAddr;
        this.timeout = timeout;
    }

    @Override
    public int open() {
        try {
            // Both steps share one handler, so a failed check and a failed connect both give -1.
            bluetoothConnection.checkIsConnect();
            bluetoothConnection.connect(timeout, macAddr);
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int syncRead(byte[] recv, int length, int timeout) {
        try {
            bluetoothConnection.setRecvTimeout(timeout);
            byte[] recvData = bluetoothConnection.recv(length);
            // Copies no more than the caller asked for. If 10 bytes arrive and length is 8, 8
            // bytes are copied. recv must hold at least that many bytes or arraycopy throws.
            int returnLength = Math.min(recvData.length, length);
            System.arraycopy(recvData, 0, recv, 0, returnLength);
            return returnLength;
        } catch (BluetoothException e) {
            e.printStackTrace();
            // A failure returns zero bytes, the same result as a read that received nothing.
            return 0;
        }
    }

    @Override
    public int syncWrite(String dataIn, int timeout) {
        try {
            bluetoothConnection.setSendTimeout(timeout);
            byte[] sendBuf = CommUtil.getSendBuf(dataIn);
            bluetoothConnection.send(sendBuf);
        } catch (BluetoothException e) {
            e.printStackTrace();
            return BLUETOOTH_SEND_ERROR;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return UNSUPPORT_CHARSET;
        } catch (IOException e) {
            return UNSUPPORT_CHARSET;
        }
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean portTxPoolCheck() {
        return true;
    }

    @Override
    public void reset() {
        bluetoothConnection.reset();
    }
}
