/*
 * Masks a track value in a logged message. Unless debug is on, it takes field 29 of the message,
 * then the first "[1f]"-delimited part of it, and masks that text with maskWithLength.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A50InputAccountEMVLogFilter implements LogFilter {
    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String command, String separator, String msg) {
        if (LogFilter.Const.DEBUG)
            return msg;
        String track1 = FieldUtil.extractSegment(FieldUtil.extractSegment(msg, separator, 29, 1)
                , US_SEPARATOR, 1, 1);
        return LogFilter.Const.maskWithLength(msg, track1);
    }
}
