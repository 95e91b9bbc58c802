/*
 * Replaces segment 5 of the separator-split message with a ***:length label, whatever the debug
 * flag says.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A47GetTLVLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        String value = FieldUtil.extractSegment(input, separator, 5, 1);
        return Const.maskWithLength(input, value);
    }
}
