package com.pax.poslink.message;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.IPacker;
import com.pax.poslink.internal.StringUtils;

import java.lang.reflect.Field;

public class DataPacker {
    /**
     * 打包数据
     *
     * @param msgType    msgtype
     * @param cmd        cmd
     * @param data       data
     * @param packBuff   pack data buff
     * @param dataWriter payload writer
     * @param <T>        data type
     * @return pack result
     */
    public static <T> int pack(String msgType, String cmd, T data, StringBuilder packBuff, IPacker<T> dataWriter) {
        StringBuilder sbMsg = new StringBuilder();
        if (StringUtils.isEmpty(msgType)) {
            return -1002;
        }
        if (StringUtils.isEmpty(cmd)) {
            return -1001;
        }
        sbMsg.append(cmd).append("\u001c").append("1.64");
        int ret = dataWriter.pack(data, sbMsg);
        sbMsg.append("\u0003");
        char lrc = POSLinkCommon.lrc(sbMsg.toString());
        packBuff.append("\u0002").append(sbMsg.toString()).append(lrc);
        return ret;
    }

    public static String serialize(Object obj) {
        StringBuilder sb = new StringBuilder();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                boolean accessible = f.isAccessible();
                f.setAccessible(true);
                String value = (String) f.get(obj);
                if (!StringUtils.isEmpty(value)) {
                    sb.append(f.getAnnotation(ExtDataName.class).value()).append("=").append(value);
                    sb.append("\u001f");
                }
                f.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String stripTrailingSeparators(String s) {
        int c = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(s.length() - 1 - i) == '\u001f') {
                c++;
            } else {
                break;
            }
        }
        s = s.substring(0, s.length() - c);
        return s;
    }

}
