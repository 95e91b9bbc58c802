package com.pax.poslink.entity;

/**
 * An APDU sent to an IC card: command header (CLA INS P1 P2), data, Lc and Le.
 */
public class ApduSendInfo {
    private final byte[] command;
    private final byte[] dataIn;
    private final int lc;
    private final int le;

    /**
     * The arrays are kept as passed, not copied, so later changes to them change this APDU. lc and
     * le are stored as given.
     */
    public ApduSendInfo(byte[] command, byte[] dataIn, int lc, int le) {
        this.command = command;
        this.dataIn = dataIn;
        this.lc = lc;
        this.le = le;
    }

    public byte[] getCommand() {
        return command;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public int getLc() {
        return lc;
    }

    public int getLe() {
        return le;
    }
}
