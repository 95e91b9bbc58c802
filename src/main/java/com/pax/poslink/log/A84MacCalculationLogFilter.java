/*
 * Replaces segment 2 of the separator-split message with a ***:length label, unless the debug flag
 * is set.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A84MacCalculationLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        if (Const.DEBUG) {
            return input;
        }

        String value = FieldUtil.extractSegment(input, separator, 2, 1);
        return Const.maskWithLength(input, value);
    }
}
