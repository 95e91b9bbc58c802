/*
 * Replaces segments 5 and 6 with ***:length labels, unless the debug flag is set; segment 6 is
 * read from the text after segment 5 has already been masked.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A29GetPinBlockLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        if(Const.DEBUG) {
            return input;
        }

        String orig = input;
        String value = FieldUtil.extractSegment(orig, separator, 5, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 6, 1);
        orig = Const.maskWithLength(orig, value);
        return orig;
    }
}
