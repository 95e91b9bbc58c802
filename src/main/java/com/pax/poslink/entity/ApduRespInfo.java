package com.pax.poslink.entity;

/**
 * The answer of an IC card to an APDU: status words SW1 (SWA), SW2 (SWB) and the data.
 */
public class ApduRespInfo {
    private final byte swa;
    private final byte swb;
    private final byte[] dataOut;

    /**
     * lenOut is not stored, and dataOut is kept as passed, not copied.
     */
    public ApduRespInfo(byte swa, byte swb, byte[] dataOut, short lenOut) {
        this.swa = swa;
        this.swb = swb;
        this.dataOut = dataOut;
    }

    public byte getSwa() {
        return swa;
    }

    public byte getSwb() {
        return swb;
    }

    public byte[] getDataOut() {
        return dataOut;
    }
}
