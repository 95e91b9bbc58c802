/*
 * Converts between hex text and characters: convertHexToAscii decodes pairs of hex digits into
 * chars, convertDspToHex encodes a string's ISO-8859-1 bytes as lowercase two-digit hex, and
 * toByteToStr prints each char's low byte as a 0x token.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.Log;

import java.io.UnsupportedEncodingException;

public class FormatUtil {
    public static String convertHexToAscii(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            String hs = "";
            // The loop stops at length minus one, so an odd trailing digit is dropped; for example
            // "414" yields "A".
            for (int i = 0; i < s.length() - 1; i += 2) {
                //grab the hex in pairs
                hs = s.substring(i, (i + 2));
                //convert hex to decimal
                char decval = (char) Integer.parseInt(hs, 16);
                //convert the decimal to character
                sb.append(decval);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.exceptionLog(e);
            // Any parse failure, such as a non-hex pair, discards the partial result and returns
            // an empty string.
            return "";
        }
    }
    public static String convertDspToHex(String sToEncode) {
        byte[] bytes;
        try {
            bytes = sToEncode.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (byte aByte : bytes) {
                // Bytes are signed, but %02x formats a Byte by its unsigned value, so 0xE9 becomes
                // "e9".
                sb.append(String.format("%02x", aByte));
            }
            return sb.toString();

        } catch (Exception ex) {
            Log.exceptionLog(ex);
            return "";
        }
    }
    public static String toByteToStr(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // The cast keeps only the low 8 bits, so a char above 0xFF prints the same token as
            // its low byte.
            sb.append(String.format("0x%x ", (byte) str.charAt(i)));
        }
        return sb.toString();
    }
}
