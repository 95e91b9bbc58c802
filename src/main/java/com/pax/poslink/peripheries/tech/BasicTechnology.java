package com.pax.poslink.peripheries.tech;

import com.pax.poslink.exceptions.PiccException;

/**
 * A card technology reached through the contactless reader (MifareClassic, MifareUltralight).
 */
public abstract class BasicTechnology {
    /**
     * Sends raw bytes to the card and returns its raw reply. Reader failures come back as
     * PiccException.
     */
    public abstract byte[] transceive(byte[] data) throws PiccException;
}
