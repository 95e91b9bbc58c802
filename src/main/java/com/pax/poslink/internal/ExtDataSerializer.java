/*
 * Builds framed request strings and extended-data payloads. encodeMessage checks two identifiers,
 * writes the terminal value and version FP, lets the packer append the body, then adds an LRC over
 * the assembled content. serializeFields turns annotated String fields into name=value entries.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;

public class ExtDataSerializer {

    private static final String FP = "1.58";

    public static <T> int encodeMessage(String terminalSN, String communicationTerminal,
                    T messageRequest, StringBuilder reqStr,
                    IPacker<T> requestWriter) {
        StringBuilder contentBuilder = new StringBuilder();

        // Both checks run before anything is written, so reqStr is unchanged when -1002 or -1001
        // is returned. The serial number is checked first.
        if (StringUtils.isEmpty(terminalSN)) {
            return -1002;
        }

        if (StringUtils.isEmpty(communicationTerminal)) {
            return -1001;
        }

        contentBuilder.append(communicationTerminal).append("").append(FP);

        int result = requestWriter.pack(messageRequest, contentBuilder);

        contentBuilder.append("");
        // The checksum covers everything in contentBuilder, so it is computed only after the
        // packer has written its part. reqStr is filled whatever value pack returns.
        char check = POSLinkCommon.lrc(contentBuilder.toString());

        reqStr.append("")
                .append(contentBuilder.toString())
                .append(check);

        return result;
    }

    public static String serializeFields(Object request) {
        StringBuilder strBuilder = new StringBuilder();
        Field[] fields = request.getClass().getDeclaredFields();

        for (Field field : fields) {
            try {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);

                // Every declared field must hold a String. Only non-empty values are written, and
                // each such field must carry ExtDataName to supply its name.
                String fieldValue = (String) field.get(request);
                if (!StringUtils.isEmpty(fieldValue)) {
                    ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
                    String dataName = extDataName.value();

                    strBuilder.append(dataName).append("=").append(fieldValue);
                    strBuilder.append("");
                }

                // reset accessible flag
                field.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return strBuilder.toString();
    }

    public static String trimTrailingSeparators(String request) {
        int len = request.length();
        int st = 0;

        // count trailing unit separator characters
        while ((st < len) && (request.charAt(len - 1 - st) == '\u001f')) {
            st++;
        }

        return request.substring(0, len - st);
    }
}
