package com.pax.poslink.internal;

/**
 * The device's DES engine (implemented by ComputingManagerBridge).
 */
public interface Computing {
    /**
     * The type byte selects the operation. Its values are defined by the implementation.
     */
    byte[] des(byte[] data, byte[] src, byte type);
}
