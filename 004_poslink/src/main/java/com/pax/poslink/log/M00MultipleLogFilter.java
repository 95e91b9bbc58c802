/*
 * Masks an M00 message for logging and, when the flag before the first [1c] is 0, logs the cached
 * raw requests. Fields from startIndex up to, but not including, the count from
 * PaxStringUtil.getCount are masked to their length, and then the text between the last [1c] and
 * [03] is masked too. For the request dump, each cached request is converted to hex, filtered
 * through LogUtil.sendMsgFilter and logged with a number starting at 1, after which the cache is
 * cleared.
 */
package com.pax.poslink.log;

import com.pax.poslink.Log;
import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

public class M00MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String separator, String receiveMsg) {

        if (LogFilter.Const.DEBUG)
            return receiveMsg;

        int count = PaxStringUtil.getCount(receiveMsg, separator);
        int startIndex;
        // When field 1 is the command itself, fields 0 to 2 stay readable and masking starts at 3;
        // otherwise it starts at field 1.
        if ("M00".equals(BaseUnpacker.elementAt(receiveMsg, separator, 1, 1)))
            startIndex = 3;
        else
            startIndex = 1;
        for (; startIndex < count; startIndex++) {
            String sendData = BaseUnpacker.elementAt(receiveMsg, separator, startIndex, 1);
            receiveMsg = LogFilter.Const.replace(receiveMsg, sendData);
        }
        
        int lastIndex = receiveMsg.lastIndexOf(separator);
        if (lastIndex != -1)
        {
            // The last field is read up to [03] only when [03] comes after the last separator, so
            // the trailer itself is not masked.
            int extIndex = receiveMsg.lastIndexOf("[03]");
            if (extIndex != -1 && extIndex > lastIndex)
            {
                String lastMsg = receiveMsg.substring(lastIndex + separator.length(), extIndex);
                receiveMsg = LogFilter.Const.replace(receiveMsg, lastMsg);
            }
        }
        
        int firstIndex = receiveMsg.indexOf(separator);
        if (firstIndex != -1)
        {
        	String flag = receiveMsg.substring(firstIndex - 1, firstIndex);
        	if ("0".equals(flag))
            {
                ArrayList<String> requests = LogUtil.getLogCacheList();
                if (!requests.isEmpty()) {
                    for (int i = 0; i < requests.size(); i++) {
                        String request = requests.get(i);
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(String.format("Send Message After Decode(%s) =", i+1));
                        stringBuffer.append(LogUtil.sendMsgFilter(Log.convert2Hex(request)));
                        LogStaticWrapper.getLog().v(stringBuffer.toString());
                    }
                    LogUtil.clearRequestCache();
                }

            }
        }
             
        return receiveMsg;
    }
}
