package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.PaxStringUtil;

import java.lang.reflect.Field;

public class BasePacker {
    /**
     * If TransType or CmdName is empty will return error code immediately, and will not invoke packer.pack to pack data.
     */
    static public <T> int commonPack(String transType, String cmdName, T request, StringBuilder result, IPacker packer) {
        StringBuilder itemSb = new StringBuilder();
        if(PaxStringUtil.isEmpty(transType)){
            return -1002;
        }
        if(PaxStringUtil.isEmpty(cmdName)){
            return -1001;
        }
        itemSb.append(cmdName).append("\u001c").append("1.62");
        int packResult = packer.pack(request,itemSb);
        itemSb.append("\u0003");
        char cl = POSLinkCommon.lrc(itemSb.toString());
        result.append("\u0002").append(itemSb.toString()).append(cl);
        return packResult;
    }

    /**
     * Fields with an empty value are skipped.
     */
    public static String makeAdditional(Object object) {
        StringBuilder retBuf = new StringBuilder();
        Field[] fields = object.getClass().getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                boolean accessFlag = field.isAccessible();
                field.setAccessible(true);
                String value = (String) field.get(object);
                if(!PaxStringUtil.isEmpty(value)) {
                    ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
                    retBuf.append(extDataName.value()).append("=").append(value);
                    retBuf.append("\u001f");
                }
                field.setAccessible(accessFlag);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return retBuf.toString();
    }

    /**
     * Remove the trailing US(0x1F) characters of the string.
     */
    public static String removeUnuseUS(String src) {
        int i = 0;
        String des = "";
        for (i = 0; i < src.length(); i++) {
            if (src.charAt(src.length() - 1 - i) != 0x1F)
                break;
        }
        des = src.substring(0, src.length() - i);
        return des;
    }
}
