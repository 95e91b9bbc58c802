package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class ProtocolInitPacker {
    public static void pack(ArrayList<String> packBuf) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("")
                .append("")
                .append("1.62") //version
                .append("")
        ;

        char cl = POSLinkCommon.lrc(stringBuilder.toString());
        String result = "" + stringBuilder.toString() + cl;
        packBuf.add(result);
    }
}
