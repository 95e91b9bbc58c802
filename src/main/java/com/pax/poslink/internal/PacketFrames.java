package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;

public class PacketFrames {

    public static <T> int frameMessage(String requestId, String command, T obj, StringBuilder out, IPacker<T> w) {
        int code = 0;
        StringBuilder buffer = new StringBuilder();
        if (StringUtils.isEmpty(requestId)) {
            return -1002;
        } else {
            if (StringUtils.isEmpty(command)) {
                return -1001;
            } else {
                buffer.append(command);
                buffer.append("\u001c");
                buffer.append("1.60");
                code = w.pack(obj, buffer);
                buffer.append("\u0003");
                char ck = POSLinkCommon.lrc(buffer.toString());
                out.append("\u0002").append(buffer.toString()).append(ck);
                return code;
            }
        }
    }

    // Serialize non-empty fields of obj to A=B US C=D US...format
    public static String serializeFields(Object obj) {
        StringBuilder result = new StringBuilder();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                boolean access = f.isAccessible();
                f.setAccessible(true);
                String value = (String) f.get(obj);
                if (!StringUtils.isEmpty(value)) {
                    result.append(f.getAnnotation(ExtDataName.class).value()).append("=").append(value);
                    result.append("\u001f");
                }
                f.setAccessible(access);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    // Removes trailing US separators
    public static String stripTrailingSeparators(String msg) {
        int trailingUsNum = 0;
        for (int i = 0; i < msg.length() && msg.charAt(msg.length() - 1 - i) == '\u001f'; i++) {
            trailingUsNum++;
        }
        return msg.substring(0, msg.length() - trailingUsNum);
    }
}
