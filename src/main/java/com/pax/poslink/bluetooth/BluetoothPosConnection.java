/*
 * Adapts an IBluetoothConnection to the ProxyPosConnection interface for request and response
 * exchange with a POS. open connects with a fixed 30-second timeout. writeData resets the channel
 * and sends the request as UTF-8. recvData hands the framing to RecvHandler.doRecv, supplying a
 * callback that pulls raw chunks from the same connection. exchange chains a write and a read,
 * each given 15 seconds.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class BluetoothPosConnection implements ProxyPosConnection {

    private final String macAddress;

    private final IBluetoothConnection connection;

    public BluetoothPosConnection(IBluetoothConnection connection, String macAddress) {
        this.connection = connection;
        this.macAddress = macAddress;
    }

    @Override
    public int open() {
        try {
            connection.connect(30 * 1000, macAddress);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeData(String sendBuf, int timeoutInMillis) {
        int result = 0;
        // The channel is reset before every send, and the send's outcome is reported as 0 or -1.
        connection.reset();
        try {
            connection.send(sendBuf.getBytes("utf-8"));
        } catch (BluetoothException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
            result = -1;
        } catch (UnsupportedEncodingException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            result = -1;
        }
        return result;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public int exchange(String request, StringBuffer response) {
        int retVal;
        // A failed write returns at once with its negative code, so no read is attempted;
        // otherwise the result is recvData's return value.
        if ((retVal = writeData(request, 15 * 1000)) < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return retVal;
        }

        if ((retVal = recvData(response, 15 * 1000)) < 0) {
            LogStaticWrapper.getLog().v("receive data from pos error ret: " + retVal);
        }

        return retVal;
    }

    @Override
    public int recvData(StringBuffer value, int timeout) {
        return RecvHandler.doRecv(value, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] buffer, int length, int recvTimeout) {
                try {
                    byte[] data = connection.recv(length);
                    // The whole received chunk is copied to the start of the buffer and its length
                    // returned; a read failure returns -1 to RecvHandler.
                    System.arraycopy(data, 0, buffer, 0, data.length);
                    return data.length;
                } catch (BluetoothException e) {
                    LogStaticWrapper.getLog().debugExceptionPrint(e);
                    return -1;
                }
            }
        });
    }
}
