/*
 * Appends one framed message, with "1.57" in its body and an LRC computed over that body, to the
 * caller's list.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class LrcMessageHelper {
    public static void appendLrcSuffix(ArrayList<String> msgList) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("");
        sb.append("1.57");
        sb.append("");
        char lrc = POSLinkCommon.lrc(sb.toString());
        msgList.add("" + sb.toString() + lrc);
    }
}
