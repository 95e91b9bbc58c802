package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A18UpdateResourceLogFilter implements LogFilter{
    @Override
    public String filter(String command, String separator, String input) {
        if(Const.DEBUG) {
            return input;
        }

        // Masks segment 3 of the message, split on separator, replacing it with a length label
        // such as ***:12.
        String value = FieldUtil.extractSegment(input, separator, 3, 1);
        return Const.maskWithLength(input, value);
    }
}
