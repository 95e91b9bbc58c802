/*
 * Plain holder filled by PacketParser; its fields stay null unless a packet matches.
 */
package com.pax.poslink.internal;

public class ParsedPacket {
    public ProtocolType protocolType;
    public String typeCode;
    public String lastField;
}
