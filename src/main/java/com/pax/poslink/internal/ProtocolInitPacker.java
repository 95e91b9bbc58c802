package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class ProtocolInitPacker {
    public static void pack(ArrayList<String> packBuf) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("I00")
                .append("\u001c")
                .append("1.62") //version
                .append("\u0003")
        ;

        char cl = POSLinkCommon.lrc(stringBuilder.toString());
        String result = "\u0002" + stringBuilder.toString() + cl;
        packBuf.add(result);
    }
}
