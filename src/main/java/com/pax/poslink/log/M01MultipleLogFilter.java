/*
 * Passes the segments of an M01 log message to Const.maskWithLength, from a start index up to the
 * delimiter count. It then does the same for the text between the last delimiter and a trailing
 * "[03]" marker; Const.DEBUG skips all of it.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;
import com.pax.poslink.internal.StringUtils;

public class M01MultipleLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String delimiter, String msg) {

        if (Const.DEBUG) {
            return msg;
        }

        String field = "";
        int totalFieldCount = StringUtils.countOccurrences(msg, delimiter);
        int startIndex = 1;
        int fieldIndex = 0;

        // With "M01" at segment 1, segments 1 to 4 are left as they are and masking begins at 5.
        if ("M01".equals(FieldUtil.extractSegment(msg, delimiter, 1, 1))) {
            startIndex = 5;
        }

        for (fieldIndex = startIndex; fieldIndex < totalFieldCount; fieldIndex++) {
            field = FieldUtil.extractSegment(msg, delimiter, fieldIndex, 1);
            msg = Const.maskWithLength(msg, field);
        }

        int index = msg.lastIndexOf(delimiter);
        if (index != -1) {
            int startLoc = msg.lastIndexOf("[03]");
            if (startLoc != -1 && startLoc > index) {
                String maskedField = msg.substring(index + delimiter.length(), startLoc);
                msg = Const.maskWithLength(msg, maskedField);
            }
        }

        return msg;
    }

}
