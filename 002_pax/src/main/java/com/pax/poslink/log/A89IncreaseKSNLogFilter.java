/*
 * Masks one field of A89 request or response text before logging by replacing its first occurrence
 * with a length tag, unless the shared debug flag is on.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.MessageFieldExtractor;

/**
 * Log filter for A89 (increase KSN) messages.
 */
public class A89IncreaseKSNLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String requestOrResponse, String fullRequestOrResponse) {
        if (Const.DEBUG) return fullRequestOrResponse;
        String ksnOrSection = MessageFieldExtractor.extractField(fullRequestOrResponse, requestOrResponse, 5, 1);
        return Const.maskFirstOccurrence(fullRequestOrResponse, ksnOrSection);
    }

}
