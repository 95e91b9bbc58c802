package com.pax.poslink.internal;

/**
 * StringUtils under the name some callers import.
 */
public class StringUtil extends StringUtils {
}
