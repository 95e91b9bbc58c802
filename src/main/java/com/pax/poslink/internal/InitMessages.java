package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class InitMessages {

    public static void addInitMessage(ArrayList<String> messageList) {
        StringBuilder sb = new StringBuilder();
        sb.append("I00");
        sb.append("\u001c");
        sb.append("1.60");
        sb.append("\u0003");
        char ck = POSLinkCommon.lrc(sb.toString());
        String ret = "\u0002" + sb.toString() + ck;
        messageList.add(ret);
    }
}
