/*
 * Stateless static helpers: null-safe emptiness checks, lenient integer parsing, substring
 * counting, and conversion between hex text, bytes and UTF-8 strings.
 */
package com.pax.poslink.internal;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return ((str == null) || (str.length() == 0));
    }

    /**
     * Any unparsable input yields 0, so a result of 0 cannot tell "0" apart from an error. This
     * includes null and values outside int range such as "3000000000".
     */
    public static int parseIntOrZero(String str) {
        int value;
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException exception) {
            value = 0;
        }

        return value;
    }

    public static int countOccurrences(String text, String looking) {
        // Blank text or a blank pattern such as " " counts as 0.
        if (text == null || looking == null || "".equals(text.trim()) || "".equals(looking.trim())) {
            return 0;
        }
        int i;
        int count = 0;
        // Matches do not overlap because the search resumes after each match, so "aaaa" with "aa"
        // counts 2.
        for (int startIndex = 0; (i = text.indexOf(looking, startIndex)) != -1; ++count) {
            startIndex = i + looking.length();
        }

        return count;
    }

    /**
     * Lowercase digits, indexed by nibble value.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Odd-length input gets a leading zero, so "abc" becomes {0x0a, (byte) 0xbc}. A non-hex
     * character throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        char[] arrayOfChar = hexString.toCharArray();
        byte[] arrayOfByte = new byte[arrayOfChar.length / 2];
        for (int i = 0; i < arrayOfByte.length; ++i) {
            int j = i * 2;
            String str = String.valueOf(new char[]{arrayOfChar[j], arrayOfChar[j + 1]});
            // Values above 0x7f wrap when narrowed, so "ff" stores -1.
            arrayOfByte[i] = (byte) Integer.parseInt(str, 16);
        }

        return arrayOfByte;
    }

    /**
     * Null or empty input returns null. Otherwise spaces are removed, hex pairs become bytes, and
     * the bytes are read as UTF-8, so "48 69" gives "Hi".
     */
    public static String hexToString(String source) {
        if (source == null || source.equals("")) {
            return null;
        }
        source = source.replace(" ", "");
        // Integer division drops an odd trailing digit, and a pair that fails to parse leaves its
        // byte at 0.
        byte[] bytes = new byte[source.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            try {
                bytes[i] = (byte) (0xff & Integer.parseInt(
                        source.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            source = new String(bytes, "UTF-8");
            new String();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Empty input returns null, not an empty string.
     */
    public static String bytesToHex(byte[] data) {
        int len = data.length;
        if (len == 0)
            return null;
        char[] chars = new char[len * 2];
        for (int i = 0; i < len; i++) {
            // >>> acts on the sign-extended int, and the mask keeps only the high nibble, so -1
            // gives "ff".
            chars[i * 2] = HEX_DIGITS[(data[i] >>> 4) & 0xF];
            chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0xF];
        }
        return new String(chars);
    }


}
