package com.pax.poslink.log;

import com.pax.poslink.internal.MapBuilder;

import java.util.Map;

public interface LogFilter {

    /**
     * msg filter.
     *
     * @param cmd       the command name
     * @param delimiter the fields delimiter
     * @param msg       the log message to filter out
     * @return filtered message.
     */
    String filter(String cmd, String delimiter, String msg);

    /**
     * Command code to its log filter. Each filter instance is shared by every message with that
     * code, so filters must keep no per-call state.
     */
    Map<String, LogFilter> CMD_FILTER_MAP = MapBuilder.create()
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
            .toMap();

    class Const {
        /**
         * Mutable and global: setting it to true makes every filter here return messages unmasked.
         */
        public static boolean DEBUG = false;

        /**
         * replace field with `***:` followed by the field length.
         *
         * @param msg   : the message before replace with
         * @param field : the field will be replace in the msg
         */
        static String maskValue(String msg, String field) {
            // Example: a field "123456" becomes "***:6", so only the length is kept. field must
            // not be null, because length() runs before the null check.
            return replaceValue(msg, field, buildMaskTag(field.length()).toString());
        }

        /**
         * use `replacement` to replace field in msg.
         *
         * @param msg         : the message before replace with
         * @param field       : the field will be replace in the msg
         * @param replacement : the replacement for field
         */
        static String replaceValue(String msg, String field, String replacement) {
            // Empty or null fields are skipped, because replacing "" would insert the tag at
            // position 0.
            if (field == null || "".equals(field)) {
                return msg;
            }
            return replaceFirst(msg, field, replacement);
        }

        /**
         * Replaces only the first occurrence in the whole message, which is not necessarily the
         * position the segment came from.
         */
        static String replaceFirst(String sourceString, CharSequence target, CharSequence replacement) {
            String replacementString = replacement.toString();
            String targetString = target.toString();
            int startIndex = sourceString.indexOf(targetString);
            if (startIndex == -1 || startIndex + targetString.length() > sourceString.length()) {
                return sourceString;
            }
            final StringBuilder sb = new StringBuilder();
            String tail = sourceString.substring(startIndex + targetString.length());
            String head = sourceString.substring(0, startIndex);

            return sb.append(head).append(replacementString).append(tail).toString();
        }

        static String maskMiddle(String field) {
            if (field == null || "".equals(field)) {
                return "***";
            }

            // Example: a 16-character field keeps its first 6 and last 4 characters with 6 stars
            // between. Fields of 10 characters or fewer show only "***:" and the length, and null
            // or empty gives "***".
            if (field.length() > 10) {
                StringBuilder stars = stars(field.length() - 10);
                return field.substring(0, 6) + stars.toString() + field.substring(field.length() - 4);
            } else {
                return "***:" + field.length();
            }
        }

        private static StringBuilder buildMaskTag(int length) {
            StringBuilder sb = new StringBuilder();
            sb.append("***:").append(length);
            return sb;
        }

        private static StringBuilder stars(int count) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                sb.append("*");
            }
            return sb;
        }

    }

}
