package com.pax.poslink.internal.util;

public class NumberUtil {
    /** True for a missing or blank value. */
    public static boolean isInvalid(String value) {
        // A whitespace-only value counts as invalid, the same as null or "".
        return value == null || value.trim().isEmpty();
    }
}
