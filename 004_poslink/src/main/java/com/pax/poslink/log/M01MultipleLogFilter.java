/*
 * Masks an M01 message for logging the same way as M00: each field from startIndex onward is
 * masked to its length, then the final field before [03].
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;

public class M01MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String separator, String receiveMsg) {
        if (LogFilter.Const.DEBUG)
            return receiveMsg;

        int count = PaxStringUtil.getCount(receiveMsg, separator);
        int startIndex;
        // With the command in field 1, fields 0 to 4 stay readable and masking starts at 5;
        // otherwise at 1.
        if ("M01".equals(BaseUnpacker.elementAt(receiveMsg, separator, 1, 1)))
            startIndex = 5;
        else
            startIndex = 1;
        for (; startIndex < count; startIndex++) {
            String sendData = BaseUnpacker.elementAt(receiveMsg, separator, startIndex, 1);
            receiveMsg = LogFilter.Const.replace(receiveMsg, sendData);
        }

        int lastIndex = receiveMsg.lastIndexOf(separator);
        if (lastIndex != -1)
        {
            int extIndex = receiveMsg.lastIndexOf("[03]");
            // Skipped when [03] is missing or comes before the last separator.
            if (extIndex != -1 && extIndex > lastIndex)
            {
                String lastMsg = receiveMsg.substring(lastIndex + separator.length(), extIndex);
                receiveMsg = LogFilter.Const.replace(receiveMsg, lastMsg);
            }
        }

        return receiveMsg;
    }
}
