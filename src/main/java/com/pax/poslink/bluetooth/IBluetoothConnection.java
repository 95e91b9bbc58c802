package com.pax.poslink.bluetooth;

public interface IBluetoothConnection
{

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);

    /**
     * Throws BluetoothException on failure so callers map it to their own return codes.
     */
    void connect(int timeout, String macAddress) throws BluetoothException;

    void disconnect();

    /**
     * Checks that the link is still up, so connect opens a fresh one when it is not.
     */
    void checkIsConnect();

    void reset();

    void send(byte[] data) throws BluetoothException;

    byte[] recv(int len) throws BluetoothException;
}
