package com.pax.poslink.message;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class StatusRequestBuilder {
    public static void buildRequest(ArrayList<String> list) {
        StringBuilder sbMsg = new StringBuilder();
        sbMsg.append("I00");
        sbMsg.append("\u001c");
        sbMsg.append("1.64");
        sbMsg.append("\u0003");
        char lrc = POSLinkCommon.lrc(sbMsg.toString());
        sbMsg.insert(0, "\u0002");
        sbMsg.append(lrc);
        list.add(sbMsg.toString());
    }
}
