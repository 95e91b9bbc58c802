package com.pax.poslink.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills null String fields with "", walking the object's class chain and its nested
 * com.pax.poslink objects.
 */
public class KillNullUtil {

    /**
     * Sets every null String field of the object (and of its nested com.pax.poslink objects) to "",
     * so that packers can append fields without null checks.
     */
    public static void killNull(Object object) throws IllegalAccessException {
        if (object == null) {
            return;
        }
        // Walks up the superclasses so inherited fields are filled too; Object itself has no
        // fields to visit.
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(object);
                if (field.getType() == String.class) {
                    if (value == null) {
                        field.set(object, "");
                    }
                } else if (value != null && field.getType().getName().startsWith("com.pax.poslink.")) {
                    killNull(value);
                }
            }
        }
    }
}
