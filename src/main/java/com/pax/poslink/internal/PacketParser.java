/*
 * Classifies a reply packet. It cuts the packet at the last ETX (3) and splits it on FS (28). Only
 * a packet whose first field is I01 and third field is 000000 records its last two fields. That
 * packet is marked PROTOCOL_TYPE_PJ when the second-last field is PJ; every other input stays
 * PROTOCOL_TYPE_OLD with null fields.
 */
package com.pax.poslink.internal;

   public class PacketParser {

    public static ParsedPacket parse(String packet) {
        ParsedPacket parsed = new ParsedPacket();
        parsed.protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
        char fsSplit = 28;
        String packString = packet;
        String sEndChar = String.valueOf((char) 3);
        String fsString = String.valueOf(fsSplit);
        String[] a_Str;
        if (packString.contains(sEndChar)) {
            //截取到结束字符
            int sEndIndex = packString.lastIndexOf(sEndChar);
            // Drops the ETX and everything after it.
            String sub = packString.substring(0, sEndIndex);
            a_Str = sub.split(fsString);
        } else {
            a_Str = packString.split(fsString);
        }
        // String.split removes trailing empty fields, so "last" means the last non-empty field. A
        // leading STX would make the first field differ from I01.
        if (a_Str.length >= 3) {
            String sCmdNo = a_Str[0];
            String sReserve = a_Str[2];
            if ("I01".equals(sCmdNo) && "000000".equals(sReserve)) {
                String lastField =  a_Str[a_Str.length - 1];
                String secondLast =  a_Str[a_Str.length - 2];
                parsed.lastField = lastField;
                parsed.typeCode = secondLast;
                if("PJ".equals(secondLast)){
                    parsed.protocolType = ProtocolType.PROTOCOL_TYPE_PJ;
                }
            }
        }
        return parsed;
    }

}
