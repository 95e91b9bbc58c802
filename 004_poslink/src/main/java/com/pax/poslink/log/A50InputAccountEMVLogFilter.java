/*
 * Masks one value in an A50 message before logging: it takes field 29, pulls subfield 1 split on
 * [1f], and replaces that text in the whole message with its masked length.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;

public class A50InputAccountEMVLogFilter implements LogFilter {
    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String cmd, String separator, String receiveMsg) {
        if (LogFilter.Const.DEBUG)
            return receiveMsg;
        String information = BaseUnpacker.elementAt(receiveMsg, separator, 29, 1);
        String inputData = BaseUnpacker.elementAt(information, US_SEPARATOR, 1, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, inputData);

        return receiveMsg;

    }
}
