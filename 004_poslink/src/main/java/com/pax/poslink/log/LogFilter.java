/*
 * Defines the per-command log masking contract and the helpers the filters share. LogUtil looks up
 * a filter in CMD_FILTER_MAP by command code and calls filter with the [1c] separator. Each filter
 * pulls out fields and passes them to Const.replace or maskPAN, which swap the first occurrence of
 * that text in the message for a masked form.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.MapBuilder;

import java.util.Map;

public interface LogFilter {
    class Const {

        /**
         * Public and mutable: while true, the filters in this package return the message
         * unchanged, so logs keep full card data.
         */
        public static boolean DEBUG = false;

        /**
         * Masks down to the length only: a value "123456" becomes "***:6".
         */
        static String replace(String orig, String toBeReplaced) {
            return replace(orig, toBeReplaced, genStarString(toBeReplaced.length()).toString());
        }

        static String replace(String orig, String toBeReplaced, String replacedTo) {
            // Null or empty values leave the message as it is, so fields absent from a message are
            // simply skipped.
            if (toBeReplaced == null || "".equals(toBeReplaced))
                return orig;

            return replaceFirst(orig, toBeReplaced, replacedTo);
        }

        /**
         * Swaps only the first occurrence of target anywhere in orig, which can lie before the
         * field it was read from if the same text appears earlier; no match returns orig
         * unchanged.
         */
        static String replaceFirst(String orig, CharSequence target, CharSequence replacement) {
            String replacementStr = replacement.toString();
            String targetStr = target.toString();

            int index = orig.indexOf(targetStr);
            if (index == -1 || index + targetStr.length() > orig.length())
                return orig;

            StringBuilder sb = new StringBuilder();
            String heard = orig.substring(0, index);
            String end = orig.substring(index + targetStr.length());
            sb.append(heard);
            sb.append(replacementStr);
            sb.append(end);
            return sb.toString();
        }

        /**
         * Keeps the first six and last four characters and stars the rest, e.g. a 16-digit PAN
         * gets 6 stars; 10 characters or fewer show only the length, e.g. "***:8", and null or
         * empty gives "***".
         */
        static String maskPAN(String pan) {
            if (pan == null || "".equals(pan))
                return "***";

            if (pan.length() > 10) {
                int maskLen = pan.length() - 10;
                StringBuilder starSb = genLenStarString(maskLen);
                return pan.substring(0, 6) + starSb
                        .toString() + pan.substring(pan.length() - 4);
            } else
                return "***:" + pan.length();
        }

        private static StringBuilder genStarString(int len) {
            StringBuilder starSb = new StringBuilder();
            starSb.append("***:").append(len);
            return starSb;
        }

        private static StringBuilder genLenStarString(int len) {
            StringBuilder starSb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                starSb.append("*");
            }
            return starSb;
        }
    }

    /**
     * Keys are the command codes LogUtil extracts; a command without an entry is logged without
     * masking.
     */
    Map<String, LogFilter> CMD_FILTER_MAP = MapBuilder.<String, LogFilter>create()
            .put("P02", new P02LogFilter())
            .put("P05", new P05LogFilter())
            .put("A18", new A18UpdateResourceLogFilter())
            .put("A50", new A50InputAccountEMVLogFilter())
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
            .put("X00", new X00PayloadLogFilter())
            .put("X01", new X01PayloadLogFilter())
            .build();

    /**
     * filter log by some rules
     *
     * @param cmd        the command string
     * @param receiveMsg assembled log info
     * @return after filtered log info
     */
    String filter(String cmd, String separator, String receiveMsg);
}
