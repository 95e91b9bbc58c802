package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class P05LogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        // With DEBUG on, the frame is logged unmasked.
        if (Const.DEBUG) {
            return input;
        }

        // P05 carries the data received from the host in segment 4.
        String value = FieldUtil.extractSegment(input, separator, 4, 1);
        return Const.maskWithLength(input, value);
    }
}
