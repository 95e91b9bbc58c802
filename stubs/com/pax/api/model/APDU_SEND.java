// Stand-in for the maker's APDU command record (com.pax.api.model.APDU_SEND).
package com.pax.api.model;

public class APDU_SEND {
    public byte[] Command;
    public byte[] DataIn;
    public short Lc;
    public short Le;

    public APDU_SEND(byte[] command, byte[] dataIn, short lc, short le) {
        Command = command;
        DataIn = dataIn;
        Lc = lc;
        Le = le;
    }
}
