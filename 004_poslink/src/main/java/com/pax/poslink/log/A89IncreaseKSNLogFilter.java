/*
 * Masks field 5 of an A89 message, replacing its text with ***: and its length, unless Const.DEBUG
 * is set.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;

public class A89IncreaseKSNLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String separator, String receiveMsg) {
        if (LogFilter.Const.DEBUG)
            return receiveMsg;
        String sendData = BaseUnpacker.elementAt(receiveMsg, separator, 5, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, sendData);
        return receiveMsg;
    }
}
