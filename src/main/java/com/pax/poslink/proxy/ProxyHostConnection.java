/*
 * Defines the host-side network link handed to the proxy's command handlers: connect or reconnect
 * with a ProcessTransResult, send, resend, receive into a buffer, and disconnect.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import java.io.IOException;

public interface ProxyHostConnection {
    boolean isNetworkAvailable();

    ProcessTransResult connect(String url, int port, int timeout) throws IOException;

    ProcessTransResult reconnect(int timeout) throws IOException;

    int send(String data, int timeout);

    int resend(int timeout);

    int recv(int expectLen, int timeout, StringBuffer recvBuf);

    int disconnect();
}
