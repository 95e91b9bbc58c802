/*
 * Defines the contract for masking sensitive data in logged command text, plus a fixed table that
 * maps each command code to the filter for that command. The nested helpers do the masking. One
 * helper replaces the first occurrence of a field value with a tag that shows only its length.
 * Another keeps only the ends of a long value. A shared, mutable debug flag lets filters that
 * check it return the text unmasked.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FilterMapBuilder;

import java.util.Map;

public interface LogFilter {
    /**
     * Built once when the interface is first initialized; a command code with no entry has no
     * filter in this map.
     */
    Map<String, LogFilter> CMD_FILTER_MAP = FilterMapBuilder.create()
            .put("P02", new P02LogFilter())
            .put("P05", new P05LogFilter())
            .put("A18", new A18UpdateResourceLogFilter())
            .put("A51", new A51InputAccountEMVLogFilter())
            .put("A41", new A41AuthorizeCardLogFilter())
            .put("A47", new A47GetTLVLogFilter())
            .put("A76", new A76MifareCardLogFilter())
            .put("A28", new A28GetPinBlockLogFilter())
            .put("A29", new A29GetPinBlockLogFilter())
            .put("M00", new M00MultipleLogFilter())
            .put("M01", new M01MultipleLogFilter())
            .put("T15", new T15CheckCardTypeLogFilter())
            .put("A84", new A84MacCalculationLogFilter())
            .put("A85", new A85MacCalculationLogFilter())
            .put("A81", new A81UploadFTPLogFilter())
            .put("A89", new A89IncreaseKSNLogFilter())
            .build();
    /**
     * Returns the message text to log for the given command, with sensitive fields masked.
     */
    String filter(String cmd, String requestOrResponse, String fullRequestOrResponse);

    class Const {
        /**
         * Public and non-final, so any code can switch it at run time; filters such as the A89 one
         * return the full text when it is true.
         */
        public static boolean DEBUG = false;
        /**
         * toMask must not be null, since its length is read before any null check. Example:
         * masking "1234" in "A89,1234" gives "A89,***:4".
         */
        static String maskFirstOccurrence(String original, String toMask) {
        return replaceFirstOccurrence(original, toMask, buildLengthMask(toMask.length()).toString());
    }

        static String replaceFirstOccurrence(String original, String toReplace, String replacement) {
        // An empty target would match at index 0, so the text is returned unchanged instead.
        if (toReplace == null || "".equals(toReplace)) return original; // return as is
        return replaceFirstSequence(original, toReplace, replacement);
    }

        static String replaceFirstSequence(String original, CharSequence toReplace, CharSequence replacement) {
        String replacementString = replacement.toString();
        String toReplaceString = toReplace.toString();

        int start = original.indexOf(toReplaceString);
        // Only the first match is replaced; later copies of the same value stay in the text as
        // they are.
        if (start == -1 || start + toReplaceString.length() > original.length()) return original;

        StringBuilder sb = new StringBuilder();
        String startToReplace = original.substring(0, start);
        String endOfString = original.substring(start + toReplaceString.length());
        sb.append(startToReplace).append(replacementString).append(endOfString);
        return sb.toString();
    }

        /**
         * Replaces all chars except the first 6 and the last 4; values of 10 chars or fewer
         * are replaced by their length only.
         */
        static String maskMiddle(String sensitive) {
        // Null and empty values give a bare mask with no length.
        if (sensitive == null || "".equals(sensitive)) return "***";
        // Example: "ABCDEFGHIJKLMNOP" has 16 chars, so it keeps "ABCDEF" and "MNOP" with 6 stars
        // between them.
        if (sensitive.length() > 10) {
            StringBuilder mask = buildStars(sensitive.length() - 10);
            return sensitive.substring(0, 6) + mask.toString() + sensitive.substring(sensitive.length() - 4);
        } else {
            // Short values reveal no characters, only their length; for example, "12345" becomes
            // "***:5".
            return "***:" + sensitive.length();
        }
    }

        private static StringBuilder buildLengthMask(int length) {
        StringBuilder mask = new StringBuilder();
        mask.append("***:").append(length);
        return mask;
    }

        private static StringBuilder buildStars(int length) {
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < length; i++) {
            mask.append("*");
        }
        return mask;
    }
    }
}
