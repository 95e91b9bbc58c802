/*
 * Adapts an IBluetoothConnection to the INormalConnection interface and maps its exceptions to
 * integer status codes. These are 0 for success, -1 when opening fails, -12 for a Bluetooth send
 * error and -11 for an encoding or I/O failure while sending. The MAC address and timeout given at
 * construction are used only by open.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.util.CommUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {
    private String macAddress;
    private IBluetoothConnection bluetoothConnection;

    private int timeout;

    public BluetoothConnection(IBluetoothConnection bluetoothConnection, String macAddress, int timeout) {
        this.bluetoothConnection = bluetoothConnection;
        this.macAddress = macAddress;
        this.timeout = timeout;
    }

    @Override
    public boolean portTxPoolCheck() {
        return true;
    }

    @Override
    public int open() {
        try {
            // checkIsConnect runs before connect, and a BluetoothException from either call makes
            // open return -1.
            bluetoothConnection.checkIsConnect();
            bluetoothConnection.connect(this.timeout, this.macAddress);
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
    public void reset() {
        bluetoothConnection.reset();
    }

    @Override
    public int syncRead(byte[] buf, int len, int ms) {
        try {
            // buf must hold at least len bytes. The result is the number of bytes copied, capped
            // at len, and a receive failure also returns 0.
            bluetoothConnection.setRecvTimeout(ms);
            byte[] recvData = bluetoothConnection.recv(len);
            int copyLength = Math.min(recvData.length, len);
            System.arraycopy(recvData, 0, buf, 0, copyLength);
            return copyLength;
        } catch (BluetoothException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int syncWrite(String sendData, int ms) {
        try {
            // The send timeout is set before each write, so ms applies to this call only.
            bluetoothConnection.setSendTimeout(ms);
            byte[] sendBuf = CommUtil.getSendBuf(sendData);
            bluetoothConnection.send(sendBuf);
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
