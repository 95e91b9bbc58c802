/*
 * Masks the segments of an M00 log message from a start index onward, plus the text before a
 * trailing "[03]" marker. Then, if the character before the first delimiter is "0", it logs each
 * cached request through LogUtil.sendMsgFilter and empties the cache.
 */
package com.pax.poslink.log;

import com.pax.poslink.Log;
import com.pax.poslink.internal.FieldUtil;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

public class M00MultipleLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String delimiter, String msg) {

        if (Const.DEBUG) {
            return msg;
        }

        String field = "";
        int totalFieldCount = StringUtils.countOccurrences(msg, delimiter);
        int startIndex = 1;
        int fieldIndex = 0;

        // With "M00" at segment 1, segments 1 and 2 stay readable and masking starts at 3;
        // otherwise it starts at 1.
        if ("M00".equals(FieldUtil.extractSegment(msg, delimiter, 1, 1))) {
            startIndex = 3;
        }

        // For example, a count of 6 with an M00 header masks indexes 3, 4 and 5.
        for (fieldIndex = startIndex; fieldIndex < totalFieldCount; fieldIndex++) {
            field = FieldUtil.extractSegment(msg, delimiter, fieldIndex, 1);
            msg = Const.maskValue(msg, field);
        }

        int index = msg.lastIndexOf(delimiter);
        if (index != -1) {
            int startLoc = msg.lastIndexOf("[03]");
            // The tail after the last delimiter is masked only when "[03]" follows it, and only up
            // to that marker.
            if (startLoc != -1 && startLoc > index) {
                String maskedField = msg.substring(index + delimiter.length(), startLoc);
                msg = Const.maskValue(msg, maskedField);
            }
        }

        index = msg.indexOf(delimiter);
        if (index != -1) {
            if ("0".equals(msg.substring(index - 1, index))) {
                ArrayList<String> list = LogUtil.getLogCacheList();
                if (!list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        String sendRequest = list.get(i);
                        StringBuffer sb = new StringBuffer();
                        sb.append(String.format("Send Message After Decode(%s) =", i + 1));
                        sb.append(LogUtil.sendMsgFilter(Log.convert2Hex(sendRequest)));
                        LogStaticWrapper.getLog().v(sb.toString());
                    }
                    // The cache is cleared only after every cached entry has been written.
                    LogUtil.clearRequestCache();
                }
            }
        }

        return msg;
    }


}
