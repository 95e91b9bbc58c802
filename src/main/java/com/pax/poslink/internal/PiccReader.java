/*
 * Declares what the library asks of the contactless reader: detecting and activating a card,
 * reading and writing blocks, authenticating with a key, exchanging raw APDUs and registering a
 * listener. Each method reports a reader failure by throwing PiccException instead of returning a
 * status.
 */
package com.pax.poslink.internal;

import com.pax.poslink.exceptions.PiccException;

/**
 * The contactless (PICC / Mifare) reader of the device (implemented by PiccReaderImpl).
 */
public interface PiccReader {
    byte[] readBlock(byte blockNumber) throws PiccException;

    void writeBlock(byte blockNumber, byte[] dataBlock) throws PiccException;

    void deactivate() throws PiccException;

    void activate() throws PiccException;

    PiccTypes.DetectedCard getCardInfo(byte cardMode) throws PiccException;

    byte[] transceive(byte[] apduCommand, int expectedResponseLen) throws PiccException;

    void authenticate(byte keyId, byte keyMode, byte[] keyData, byte[] serialInfo) throws PiccException;

    void writeWithKey(byte keyType, byte key, byte[] dataBlock, byte block) throws PiccException;

    void registerListener(byte slot, PiccReaderImpl.PiccCmdParam param) throws PiccException;
}
