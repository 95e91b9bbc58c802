package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class P02LogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        // With DEBUG on, the frame is logged unmasked.
        if (Const.DEBUG) {
            return input;
        }

        // P02 carries the data the terminal sends to the host in segment 3.
        String value = FieldUtil.extractSegment(input, separator, 3, 1);
        return Const.maskWithLength(input, value);
    }
}
