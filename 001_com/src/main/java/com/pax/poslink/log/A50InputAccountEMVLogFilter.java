package com.pax.poslink.log;

import com.pax.poslink.internal.FieldSplitter;

public class A50InputAccountEMVLogFilter implements LogFilter {
    public static final String US_SEPARATOR = "";

    @Override
    public String filter(String command, String separator, String msg) {
        if (LogFilter.Const.DEBUG)
            return msg;
        String track1 = FieldSplitter.getField(FieldSplitter.getField(msg, separator, 29, 1)
                , "", 1, 1);
        return LogFilter.Const.maskValue(msg, track1);
    }
}
