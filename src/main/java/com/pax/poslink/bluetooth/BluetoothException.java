package com.pax.poslink.bluetooth;

/**
 * A failed Bluetooth link operation (connect, send or receive).
 */
public class BluetoothException extends Exception {
    /**
     * Only the message describes the failure, and no cause is kept.
     */
    public BluetoothException(String message) {
        super(message);
    }
}
