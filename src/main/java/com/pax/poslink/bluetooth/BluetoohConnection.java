/*
 * Adapts an IBluetoothConnection to INormalConnection and turns its BluetoothExceptions into int
 * status codes. The link is opened with the MAC address and timeout given to the constructor.
 * syncRead and syncWrite then move bytes through it, and close disconnects.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.Log;
import com.pax.poslink.connection.INormalConnection;

import java.io.UnsupportedEncodingException;

public class BluetoohConnection implements INormalConnection
{

    private IBluetoothConnection connection;

    private String macAddress;

    private int timeout;

    public BluetoohConnection(IBluetoothConnection _conn, String _address, int connectTimeout)
    {
        connection = _conn;
        macAddress = _address;
        timeout = connectTimeout;
    }

    @Override
    public int open()
    {

        try
        {
            connection.connect(timeout, macAddress);
            return 0;
        }
        catch (BluetoothException e)
        {
            Log.exceptionLog(e);
            // Failure is reported as -1 instead of a thrown exception.
            return -1;
        }
    }

    @Override
    public int syncRead(byte[] recv, int length, int timeout)
    {
        try
        {
            byte[] recvBuf = connection.recv(length);
            // Copies no more than the caller asked for, so recv must hold at least length bytes;
            // e.g. 10 bytes received with length 8 copies 8.
            int recvLen = Math.min(recvBuf.length, length);
            System.arraycopy(recvBuf,0,recv,0,recvLen);
            return recvLen;
        }
        catch (BluetoothException e)
        {
            e.printStackTrace();
        }

        // A failed receive returns 0, the same as receiving nothing.
        return 0;
    }

    @Override
    public int syncWrite(String dataIn, int timeout)
    {
        try
        {
            // A failed send gives -12 and a missing UTF-8 charset gives -11.
            connection.send(dataIn.getBytes("utf-8"));
            return 0;
        }
        catch (BluetoothException e)
        {
            e.printStackTrace();
            return -12;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return -11;
        }
    }

    @Override
    public void reset()
    {
        connection.reset();
    }

    @Override
    public void close()
    {
        connection.disconnect();
    }

    @Override
    public boolean portTxPoolCheck()
    {
        // Always reports the transmit side as ready.
        return true;
    }
}
