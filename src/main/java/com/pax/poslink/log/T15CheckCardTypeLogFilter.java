/*
 * Hands segments 7, 8 and 9 of a logged message to Const.maskWithLength in that order, returning
 * the input as is when Const.DEBUG is true.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class T15CheckCardTypeLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String delimiter, String msg) {

        if (Const.DEBUG) {
            return msg;
        }

        // filter out sensitive information.
        String field = "";

        field = FieldUtil.extractSegment(msg, delimiter, 7, 1);
        msg = Const.maskWithLength(msg, field);

        field = FieldUtil.extractSegment(msg, delimiter, 8, 1);
        msg = Const.maskWithLength(msg, field);

        field = FieldUtil.extractSegment(msg, delimiter, 9, 1);
        int index = -1;
        // If segment 9 contains "[03]", only the text before that marker is passed on.
        index = field.indexOf("[03]");
        if (index != -1) {
            field = field.substring(0, index);
        }
        msg = Const.maskWithLength(msg, field);

        return msg;
    }

}
