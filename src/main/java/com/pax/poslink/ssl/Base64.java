package com.pax.poslink.ssl;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the flags the callers pass: 0 (DEFAULT, lenient decoding) and 2 (NO_WRAP). Encoding
 * never wraps lines.
 */
public class Base64 {
    public static byte[] decode(String str, int flags) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
        return java.util.Base64.getMimeDecoder().decode(str);
    }

    public static String decodeToString(String str, int flags) {
        // The decoded bytes are read as UTF-8.
        return new String(decode(str, flags), StandardCharsets.UTF_8);
    }

    public static String encodeToString(byte[] input, int flags) {
        // The basic encoder writes no line breaks, whatever the flags.
        return java.util.Base64.getEncoder().encodeToString(input);
    }
}
