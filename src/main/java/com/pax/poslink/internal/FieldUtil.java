/*
 * Parsing and reflection helpers for responses: extracting one delimited segment of a message,
 * checking a split count, and setting the field whose @ExtDataName tag matches.
 */
package com.pax.poslink.internal;

import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldUtil {
    /**
     * Walks src one delimiter at a time until index reaches targetIndex, e.g. "a|b|c" with "|" and
     * target 1 gives "b". A final segment with no delimiter after it is returned only when
     * totalNumber is 1, so target 2 gives "c" or "", and a target past the end gives "".
     */
    public static String extractSegment(final String src,
                                         final String segmentDelimiter,
                                         final int targetIndex,
                                         final int totalNumber) {
        String modifiedSrc = src;
        String detailInfo = null;
        int index = 0;
        while (true) {
            int pos = modifiedSrc.indexOf(segmentDelimiter);
            if (pos < 0) {
                detailInfo = totalNumber == 1 ? (targetIndex == index ? modifiedSrc : "") : "";
                break;
            }

            if (index == targetIndex) {
                detailInfo = modifiedSrc.substring(0, pos);
                break;
            } else {
                modifiedSrc = modifiedSrc.substring(pos + segmentDelimiter.length());
                ++index;
            }
        }

        // Drop everything from the last "[03]" on.
        int lastPos = detailInfo.lastIndexOf("[03]");
        if (lastPos >= 0) {
            detailInfo = detailInfo.substring(0, lastPos);
        }
        return detailInfo;
    }

    /**
     * Returns -1 when seps has no more than count entries, else 0; e.g. 3 entries with count 3
     * gives -1.
     */
    public static int checkIndex(String[] seps, int count) {
        if (seps.length <= count) {
            return -1;
        } else  {
            return 0;
        }
    }

    /**
     * Collects declared fields of the class and each superclass below Object, subclass first, and
     * sets the first whose tag matches. set runs without setAccessible, so an inaccessible field
     * is printed and skipped; false means nothing was set.
     */
    public static boolean setAnnotatedField(String tag, String value, Object response) {
        Class<?> clss = response.getClass();
        List<Field> fieldlist = new ArrayList<Field>();
        while (clss != null && !"java.lang.Object".equals(clss.getName())) { //遍历所有父类字节码对象
            Field[] fields = clss.getDeclaredFields();
            fieldlist.addAll(new ArrayList<Field>(Arrays.asList(fields)));

            //得到父类,然后赋给自己
            clss = clss.getSuperclass();
        }
        Field[] fs = new Field[fieldlist.size()];
        fieldlist.toArray(fs);

        for (Field field: fs) {
            ExtDataName ft = field.getAnnotation(ExtDataName.class);
            if (ft != null) {
                if (tag.equals(ft.value())) {
                    try {
                        field.set(response, value);
                        return true;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
