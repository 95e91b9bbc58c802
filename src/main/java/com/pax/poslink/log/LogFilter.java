/*
 * Defines the per-command masking contract that LogUtil uses. It also holds the registry that maps
 * each three-character command code to one shared filter instance. Const supplies the masking
 * helpers the filters build on: a ***:length label, replacement of the first occurrence of a
 * value, and a keep-first-six-last-four mask. It also holds the DEBUG switch, which makes filters
 * that check it return input unchanged.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.MapBuilder;

import java.util.Map;

public interface LogFilter {

    /**
     * Built once when the interface is initialised. A lookup with an unregistered code returns
     * null, which LogUtil treats as no masking.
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
                    .toMap();

    /**
     * Returns input with its sensitive segments masked; separator is the segment delimiter, which
     * is [1c] in LogUtil's calls.
     */
    String filter(String command, String separator, String input);

    class Const {
        /**
         * Public and mutable; when it is true, the filters that test it skip masking.
         */
        public static boolean DEBUG = false;

        /**
         * For example, target 1234567890 is replaced by ***:10 at its first occurrence.
         */
        static String maskWithLength(String orig, String target) {
            return replaceSegment(orig, target, lengthLabel(target.length()).toString());
        }

        /**
         * A null or empty target returns orig unchanged, so an empty segment is harmless.
         */
        static String replaceSegment(String orig, String target, String replacement) {
            if (target == null || "".equals(target)) {
                return orig;
            }
            return replaceFirstOccurrence(orig, target, replacement);
        }

        /**
         * Only the first match is replaced. If the same text also appears earlier in orig, that
         * earlier copy is the one masked.
         */
        static String replaceFirstOccurrence(String orig, CharSequence target, CharSequence replacement) {

            int firstIndex;
            String tgtString = target.toString();
            String replacementString = replacement.toString();
            if ((firstIndex = orig.indexOf(tgtString)) == -1) {
                return orig;
            }

            if ((firstIndex + tgtString.length()) > orig.length()) {
                return orig;
            }

            StringBuilder sb = new StringBuilder();
            String prefix = orig.substring(0, firstIndex);
            String suffix = orig.substring(firstIndex + tgtString.length());
            sb.append(prefix).append(replacementString).append(suffix);
            return sb.toString();
        }

        /**
         * A value longer than ten keeps its first six and last four characters, so a 16-character
         * value gives six characters, six stars and four characters. A value of ten or fewer gives
         * ***:length, and a null or empty value gives ***.
         */
        static String maskValue(String value) {
            if (value == null || "".equals(value)) {
                return "***";
            }
            if (value.length() > 10) {
                String mask = stars(value.length() - 10).toString();
                return value.substring(0, 6) + mask + value.substring(value.length() - 4);
            } else {
                return "***:" + value.length();
            }
        }

        private static StringBuilder lengthLabel(int length) {
            StringBuilder target = new StringBuilder();
            target.append("***:").append(length);
            return target;
        }

        private static StringBuilder stars(int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append("*");
            }
            return sb;
        }
    }
}
