// Stand-in for the maker's APDU answer record (com.pax.api.model.APDU_RESP).
package com.pax.api.model;

public class APDU_RESP {
    public byte SWA;
    public byte SWB;
    public byte[] DataOut = new byte[0];
    public short LenOut;
}
