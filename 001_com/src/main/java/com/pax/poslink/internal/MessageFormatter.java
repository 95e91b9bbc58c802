package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.annotation.FieldTag;

import java.lang.reflect.Field;

public class MessageFormatter {

    // Frame layout: STX + command + FS + version + packed fields + ETX + LRC
    public static <T> int buildFrame(String str, String command, T request, StringBuilder sb, RequestPacker packer) {
        StringBuilder body = new StringBuilder();
        if (StringHelper.isEmpty(str)) {
            return -1002;
        }
        if (StringHelper.isEmpty(command)) {
            return -1001;
        }
        body.append(command).append("\u001c").append("1.50");
        int result = packer.pack(request, body);
        body.append("\u0003");
        char lrc = POSLinkCommon.lrc(body.toString());
        sb.append("\u0002").append(body.toString()).append(lrc);
        return result;
    }

    public static String serializeFields(Object obj) {
        StringBuilder sb = new StringBuilder();
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            Field field = declaredFields[i];
            try {
                boolean isAccessible = field.isAccessible();
                field.setAccessible(true);
                String str = (String) field.get(obj);
                if (!StringHelper.isEmpty(str)) {
                    sb.append(field.getAnnotation(FieldTag.class).key()).append("=").append(str);
                    sb.append("\u001f");
                }
                field.setAccessible(isAccessible);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String trimTrailingSeparators(String str) {
        int i = 0;
        String trimmed = "";
        while (true) {
            if (i >= str.length()) {
                break;
            } else if (str.charAt((str.length() - 1) - i) != '\u001f') {
                trimmed = str.substring(0, str.length() - i);
                break;
            } else {
                i++;
            }
        }
        return trimmed;
    }
}
