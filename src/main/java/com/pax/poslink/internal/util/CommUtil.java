package com.pax.poslink.internal.util;

import java.io.IOException;

public class CommUtil {
    private CommUtil() {
    }

    public static byte[] getSendBuf(String msg) throws IOException {
        byte[] btmp;
        if (msg.contains("\u0002") && msg.contains("\u0003")) {
            int length = msg.length();
            char lrc = msg.charAt(length - 1);
            String withoutLRC = msg.substring(0, length - 1);
            byte[] tmp = withoutLRC.getBytes("utf-8");

            btmp = new byte[tmp.length + 1];
            System.arraycopy(tmp, 0, btmp, 0, tmp.length);
            btmp[btmp.length - 1] = (byte) lrc;
        } else {
            btmp = msg.getBytes("utf-8");
        }
        return btmp;
    }
}
