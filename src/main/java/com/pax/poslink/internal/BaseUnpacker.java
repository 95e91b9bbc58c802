/*
 * Static helpers that read values out of response strings. elementAt picks one segment delimited
 * by a separator, baseUnpack checks that a split result is long enough, and setObjectValue writes
 * a value into the field whose ExtDataName matches.
 */
package com.pax.poslink.internal;

import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseUnpacker {
    /**
     * Returns the zero-based segment at fieldIndex. A final segment with no separator after it
     * counts only when includeTail is 1. For "A|B|C" with "|", index 1 gives "B", index 2 gives
     * "C" only when includeTail is 1, and index 5 gives "".
     */
    public static String elementAt(String src, String separator, int fieldIndex, int includeTail) {
        int countSearch = 0;
        String result;
        while (true) {
            int index = src.indexOf(separator);

            if (index < 0) {
                if (includeTail == 1) {
                    if (fieldIndex == countSearch) {
                        result = src;
                    } else {
                        result = "";
                    }
                } else {
                    result = "";
                }
                break;
            }
            if (countSearch == fieldIndex) {
                result = src.substring(0, index);
                break;
            }
            src = src.substring(index + separator.length());
            countSearch += 1;
        }

        // A literal "[03]" inside the chosen segment cuts it off at that point.
        int endIndex = result.indexOf("[03]");
        if (endIndex >= 0) {
            return result.substring(0, endIndex);
        }
        return result;
    }

    public static int baseUnpack(String[] value, int size) {
        // Returns 0 only when the array has more than size entries. For example, size 3 needs at
        // least 4.
        if (value.length <= size) {
            return -1;
        }
        return 0;
    }

    /**
     * @return   if true success, false failed
     */
    public static boolean setObjectValue(String itemName, String itemValue, Object object) {
        Class clazz = object.getClass();
        List<Field> fieldList = new ArrayList<>();
        // Gathers the fields of the class and of each superclass, subclass first, so a subclass
        // field wins when two fields share an ExtDataName.
        while (clazz != null && !"java.lang.Object".equals(clazz.getName())) {
            fieldList.addAll(new ArrayList(Arrays.asList(clazz.getDeclaredFields())));
            clazz = clazz.getSuperclass();
        }
        Field[] fields = new Field[fieldList.size()];
        fieldList.toArray(fields);
        for (Field field : fields) {
            ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
            if (extDataName != null && itemName.equals(extDataName.value())) {
                try {
                    // setAccessible is never called, so only accessible String fields can be set.
                    // An access failure is printed and the search continues.
                    field.set(object, itemValue);
                    return true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
