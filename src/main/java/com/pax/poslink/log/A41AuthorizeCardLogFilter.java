/*
 * Replaces segments 8, 9 and 10 with ***:length labels, one after another on the same string,
 * unless the debug flag is set. An empty segment is left unchanged.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A41AuthorizeCardLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {
        if(Const.DEBUG) {
            return input;
        }

        String orig = input;
        String value = FieldUtil.extractSegment(orig, separator, 8, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 9, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 10, 1);
        orig = Const.maskWithLength(orig, value);

        return orig;
    }
}
