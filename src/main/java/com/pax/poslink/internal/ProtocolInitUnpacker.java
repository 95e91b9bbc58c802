package com.pax.poslink.internal;

/**
 * Reads the I01 reply to ProtocolInitPacker's I00 through PacketParser: the next-to-last field
 * names the protocol, the last one the packet size.
 */
public class ProtocolInitUnpacker {
    public static ProtocolConfig unpack(String response) {
        // The field positions are handled by PacketParser. This method only copies the two results
        // over.
        ParsedPacket parsed = PacketParser.parse(response);
        ProtocolConfig config = new ProtocolConfig();
        config.protocolType = parsed.protocolType;
        config.packetSize = parsed.lastField;
        return config;
    }
}
