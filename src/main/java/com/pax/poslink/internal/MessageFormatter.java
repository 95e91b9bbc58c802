/*
 * Builds and inspects protocol messages: packMessage frames a request with its message ID, version
 * and serializer-written tags plus an LRC character, dumpTaggedFields lists tagged non-empty
 * values, and trimTrailingUnitSeparators strips trailing ASCII unit separators.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;

public class MessageFormatter {

    /**
     * tid is checked before mid, so with both empty the result is -1002; sb is appended to only
     * once both are set, and the serializer's return code is passed through.
     */
    public static <T> int packMessage(String tid, String mid, T request, StringBuilder sb, IPacker<T> serializer) {
        StringBuilder message = new StringBuilder();
        if (StringUtils.isEmpty(tid)) {
            return -1002;
        }
        if (StringUtils.isEmpty(mid)) {
            return -1001;
        }

        // Message ID and version
        message.append(mid).append("").append("1.54");

        // Tags
        int ret = serializer.pack(request, message);

        message.append("");

        char lrc = POSLinkCommon.lrc(message.toString());
        sb.append("").append(message.toString()).append(lrc);
        return ret;
    }

    public static String dumpTaggedFields(Object obj) {
        StringBuilder sb = new StringBuilder();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                String value = (String) field.get(obj);
                if (!StringUtils.isEmpty(value)) {
                    ExtDataName ft = field.getAnnotation(ExtDataName.class);
                    sb.append(ft.value()).append("=").append(value);
                    sb.append("");
                }
                field.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    public static String trimTrailingUnitSeparators(String message) {
        int count = 0;
        while (count < message.length() && message.charAt(message.length() - 1 - count) == (char) 31) {
            count++;
        }

        return message.substring(0, message.length() - count);
    }
}
