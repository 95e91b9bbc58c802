/*
 * Masks segment 5 of a logged message, returning the input untouched when Const.DEBUG is true.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A81UploadFTPLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String delimiter, String msg) {

        if (Const.DEBUG) {
            return msg;
        }

        // filter out sensitive information.
        String field = FieldUtil.extractSegment(msg, delimiter, 5, 1);
        // For example, a 12-character segment becomes "***:12".
        msg = Const.maskValue(msg, field);

        return msg;
    }

}
