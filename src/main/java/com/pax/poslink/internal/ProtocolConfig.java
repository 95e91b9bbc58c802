package com.pax.poslink.internal;

/**
 * What the terminal's I01 reply names: the protocol (PJ or the old one) and its packet size.
 */
public class ProtocolConfig {
    /**
     * Stays PROTOCOL_TYPE_OLD unless a parsed reply sets it. packetSize stays null until then.
     */
    public ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
    public String packetSize;
}
