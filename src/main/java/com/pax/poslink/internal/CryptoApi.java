package com.pax.poslink.internal;

/**
 * The device's DES engine as the 001 Mifare Ultralight code calls it (implemented by DesCipherImpl).
 */
public interface CryptoApi {
    /**
     * encryModel selects the operation. Its values are defined by the implementation.
     */
    byte[] desCrypt(byte[] data, byte[] key, byte encryModel);
}
