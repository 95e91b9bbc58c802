/*
 * Builds framed, LRC-terminated request packets and flattens annotated extended-data objects into
 * name=value text.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;

public class ExtDataCodec {
    /**
     * version is checked before tranType, so if both are empty the result is -1002. The body is
     * tranType, a separator, "1.57", then whatever packer.pack appends, then a trailer. The LRC
     * covers that body but not the leading literal. The packet is appended even when the packer's
     * result is nonzero, and that result is returned as is.
     */
    public static <T> int buildPacket (String version, String tranType, T traceExtData, StringBuilder extDataPacket,
                                       IPacker<T> packer) {
        StringBuilder sbReq = new StringBuilder();
        if (StringUtils.isEmpty(version)) {
            return -1002;
        }
        if (StringUtils.isEmpty(tranType)) {
            return -1001;
        }
        sbReq.append(tranType).append("").append("1.57");
        int result = packer.pack(traceExtData, sbReq);
        sbReq.append("");
        char lrc = POSLinkCommon.lrc(sbReq.toString());
        extDataPacket.append("").append(sbReq.toString()).append(lrc);
        return result;
    }

    public static String toExtDataString(Object extDataObj) {
        StringBuilder extData = new StringBuilder();
        // Reads only the fields declared on the object's own class. Each one must hold a String,
        // and each one with a non-empty value must carry ExtDataName, or the cast or annotation
        // lookup throws. Null and empty values are skipped.
        Field[] reqFields = extDataObj.getClass().getDeclaredFields();
        for (Field reqField : reqFields) {
            boolean accessible = reqField.isAccessible();
            try {
                reqField.setAccessible(true);
                String value = (String) reqField.get(extDataObj);
                if (!StringUtils.isEmpty(value)) {
                    ExtDataName extDataName = reqField.getAnnotation(ExtDataName.class);
                    extData.append(extDataName.value()).append('=').append(value).append("");
                }
                reqField.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return extData.toString();
    }

    public static String stripTrailingUnitSeparators(String src) {
        int stripCount = 0;
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(src.length() - 1 - i);
            if (ch == '\u001f') {
                stripCount++;
            } else {
                break;
            }
        }
        return src.substring(0, src.length() - stripCount);
    }
}
