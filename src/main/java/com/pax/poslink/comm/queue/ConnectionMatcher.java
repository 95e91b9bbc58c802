/*
 * Base rule for whether two queued connection holders share one connection; here it always answers
 * false, and subclasses reuse the NETWORK_PROTOCOLS list.
 */
package com.pax.poslink.comm.queue;

import com.pax.poslink.internal.connection.ProxyConnectionManager;

import java.util.Arrays;
import java.util.List;

public abstract class ConnectionMatcher {

    protected static final List<String> NETWORK_PROTOCOLS = Arrays.asList("TCP", "SSL", "HTTP", "HTTPS");

    public boolean matchesConnection(ProxyConnectionManager.ProxyConnectionHolder motherCommand, ProxyConnectionManager.ProxyConnectionHolder newCommand) {
       return false;
    }
}
