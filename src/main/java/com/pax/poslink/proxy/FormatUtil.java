/*
 * Converts between strings and hex text for the proxy: hex digit pairs to characters, characters
 * to lowercase hex pairs, and characters to a spaced "0x" byte listing for logs.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.Log;

import java.io.UnsupportedEncodingException;

public class FormatUtil {

    /**
     * convert HEX to Ascii
     */
    public static String convertHexToAscii(String HexStr) {
        try {
            StringBuilder sb = new StringBuilder();
            // Reads two digits per step and stops before a lone trailing digit, so "414" gives
            // only "A"; a bad pair or a null input ends in the catch and returns an empty string.
            for (int i = 0; i < HexStr.length() - 1; i += 2) {
                String hex = HexStr.substring(i, (i + 2));
                sb.append((char) Integer.parseInt(hex, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.exceptionLog(e);
            return "";
        }
    }

    /**
     * convert DSP to Hex
     */
    public static String convertDspToHex(String dspStr) {
        try {
            byte[] dsp = dspStr.getBytes("iso-8859-1");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dsp.length; i++) {
                // %02x on a byte prints its unsigned value, so the character 0xFF becomes "ff",
                // not a negative number.
                sb.append(String.format("%02x", dsp[i]));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            Log.exceptionLog(e);
            return "";
        }
    }
	
	public static String toByteToStr(String data) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            str.append(String.format("0x%x ", (byte) data.charAt(i)));
        }
        return str.toString();
    }
}
