/*
 * Masks the segments of an M00 message and can log the cached requests. Every separator-split
 * segment from the start index up to the second-last one becomes a ***:length label. The text
 * between the last separator and the last [03] is then masked the same way. When the character
 * before the first separator is 0, each cached request is hex-converted, filtered by
 * LogUtil.sendMsgFilter and logged with a 1-based number, and then the cache is cleared.
 */
package com.pax.poslink.log;

import com.pax.poslink.Log;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.internal.FieldUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

public class M00MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String command, String separator, String input) {

        if(Const.DEBUG) {
            return input;
        }

        // This counts separators, so the loop covers segments startSegment to totalSeg-1. The
        // segment after the final separator is handled by the [03] step below. For example, with
        // four separators and M00 in segment 1, only segment 3 is masked here.
        int totalSeg = StringUtils.countOccurrences(input, separator);

        int startSegment = 1;
        // When segment 1 is the M00 code itself, segments 1 and 2 stay readable.
        if ("M00".equals(FieldUtil.extractSegment(input, separator, 1, 1))) {
            startSegment = 3;
        }

        for (int i = startSegment; i < totalSeg; ++i) {
            String segment = FieldUtil.extractSegment(input, separator, i, 1);
            input = LogFilter.Const.maskWithLength(input, segment);
        }

        String messageId = "";
        int indexPT = input.lastIndexOf(separator);
        if (indexPT != -1 && input.lastIndexOf("[03]") != -1) {
            int indexETX = input.lastIndexOf("[03]");
            if (indexETX > indexPT) {
                // This is the text after the last separator and before the last [03]; it is masked
                // only when [03] comes after that separator.
                messageId = input.substring(indexPT + separator.length(), indexETX);
                input = LogFilter.Const.maskWithLength(input, messageId);
            }
        }

        indexPT = input.indexOf(separator);
        if (indexPT != -1) {
            String prefix = input.substring(indexPT - 1, indexPT);
            if ("0".equals(prefix)) {
                ArrayList<String> reqCache = LogUtil.getLogCacheList();
                if (!reqCache.isEmpty()) {
                    for (int i = 0; i < reqCache.size(); ++i) {
                        String req = reqCache.get(i);
                        // Each request goes through the same send-side filtering as live traffic,
                        // so its sensitive fields are masked before it is written.
                        String logReq = LogUtil.sendMsgFilter(Log.convert2Hex(req));
                        StringBuffer sb = new StringBuffer();
                        sb.append(String.format("Send Message After Decode(%s) =", i + 1));
                        sb.append(logReq);
                        LogStaticWrapper.getLog().v(sb.toString());
                    }
                    // Clearing after logging means each cached set is logged only once.
                    LogUtil.clearRequestCache();
                }
            }
        }

        return input;
    }
}
