/*
 * Masks field values in a logged message before it is written. Unless debug mode is on, each
 * separator-delimited field from the starting index onward is masked. After that, the text between
 * the last separator and a following "[03]" marker is masked too.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldSplitter;
import com.pax.poslink.internal.util.NumberUtil;

public class M01MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String msg) {
        if (LogFilter.Const.DEBUG)
            return msg;
        int calNum = NumberUtil.countOf(msg, separator);
        int idx = 1;
        String temp = FieldSplitter.getField(msg, separator, 1, 1);
        // An empty first field moves the start to index 5, so the fields before it are left
        // unmasked.
        if ("".equals(temp)) {
            idx = 5;
        }
        // The loop stops before calNum, so the segment after the last separator is handled by the
        // "[03]" check below.
        for (int i = idx; i < calNum; ++i) {
            String data = FieldSplitter.getField(msg, separator, i, 1);
            msg = LogFilter.Const.maskValue(msg, data);
        }
        int src1ind = msg.lastIndexOf(separator);
        if (src1ind != -1) {
            int src2ind = msg.lastIndexOf("[03]");
            if (src2ind != -1 && src2ind > src1ind) {
                String data = msg.substring(src1ind + separator.length(), src2ind);
                msg = LogFilter.Const.maskValue(msg, data);
            }
        }

        return msg;
    }
}
