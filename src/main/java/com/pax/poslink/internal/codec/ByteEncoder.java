/*
 * Encodes a message to UTF-8 bytes, keeping a trailing LRC character as one raw byte.
 */
package com.pax.poslink.internal.codec;

import java.io.IOException;

public class ByteEncoder {
    public static byte[] toBytes(String text) throws IOException {
        byte[] bytes;
        // When both marker checks pass, the last character is treated as the LRC. It is cast to a
        // byte, which keeps its low 8 bits, instead of being UTF-8 encoded, so an LRC above 0x7F
        // still adds exactly one byte.
        if (text.contains("") && text.contains("")) {
            char lrc = text.charAt(text.length() - 1);
            byte[] localBytes = text.substring(0, text.length() - 1).getBytes("utf-8");

            bytes = new byte[localBytes.length + 1];

            System.arraycopy(localBytes, 0, bytes, 0, localBytes.length);
            bytes[bytes.length - 1] = (byte) lrc;

        } else {
            bytes = text.getBytes("utf-8");
        }
        return bytes;
    }
}
