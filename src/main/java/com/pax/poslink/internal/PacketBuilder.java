/*
 * Adds one framed packet to the given list: STX, then "I00", FS, "1.54" and ETX, then the LRC.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class PacketBuilder {

    public static void buildVersionPacket(ArrayList<String> packageLists) {
        StringBuilder tmp = new StringBuilder();
        tmp.append("I00");
        tmp.append((char) 28);
        tmp.append("1.54");
        tmp.append((char) 3); //保留 ETX

        // The LRC covers the ETX but not the STX that is added afterwards.
        char lrc = POSLinkCommon.lrc(tmp.toString());

        String out = (char) 2 + tmp.toString() + lrc;

        packageLists.add(out);
    }
}
