// Stand-in for the maker's modem dial parameters (com.pax.api.model.COMM_PARA).
package com.pax.api.model;

public class COMM_PARA {
    public byte SSETUP;
    public byte AsMode;
    public byte DTIMES;
    public byte TimeOut;
    public byte DP;
}
