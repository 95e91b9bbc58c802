/*
 * Pulls the payload field out of an X00 message with BaseUnpacker.elementAt and returns
 * Const.maskWithLength's result as the text to log.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;

class X00PayloadLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String tag, String msg) {
        //payload 在 X00 = 2,
        String payload = BaseUnpacker.elementAt(msg, tag, 2, 1);
        return Const.maskWithLength(msg, payload);
    }
}
