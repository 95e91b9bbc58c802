package com.pax.poslink.internal.util;

import com.pax.poslink.internal.StringUtils;

/**
 * The string helpers of StringUtils under the names most callers use.
 */
public class PaxStringUtil extends StringUtils {

    public static int parseInt(String str) {
        return parseIntOrZero(str);
    }

    public static int getCount(String text, String looking) {
        return countOccurrences(text, looking);
    }

    public static byte[] hexStr2bytes(String hexString) {
        return hexToBytes(hexString);
    }

    public static String bytes2hexStr(byte[] data) {
        return bytesToHex(data);
    }

    public static String hexStringToString(String source) {
        return hexToString(source);
    }
}
