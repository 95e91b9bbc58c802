package com.pax.poslink.internal.util;

import com.pax.poslink.internal.StringUtils;

/**
 * StringUtils under the package and names most callers use: isEmpty, and parseInt for parseIntOrZero.
 */
public class PaxStringUtil extends StringUtils {

    public static int parseInt(String str) {
        // Has the same name as Integer.parseInt but delegates to parseIntOrZero.
        return parseIntOrZero(str);
    }
}
