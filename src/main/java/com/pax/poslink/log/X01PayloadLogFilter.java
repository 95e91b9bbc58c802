/*
 * Pulls the payload field out of an X01 message with BaseUnpacker.elementAt and returns
 * Const.maskWithLength's result as the text to log.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;

class X01PayloadLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String tag, String msg) {

        //payload 在 X01 = 5,
        String payload = BaseUnpacker.elementAt(msg, tag, 5, 1);
        return Const.maskWithLength(msg, payload);
    }
}
