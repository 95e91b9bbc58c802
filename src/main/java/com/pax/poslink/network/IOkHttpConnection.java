package com.pax.poslink.network;

import okhttp3.Response;

/**
 * A JSON link to the terminal over HTTP(S) POST (the PJ protocol).
 */
public interface IOkHttpConnection {
    int initClient(int recvTimeout);

    /**
     * The returned okhttp3 Response holds its connection until the caller closes it.
     */
    Response postSync(String buf);

    Response postSync(String buf, int recvTimeout);
}
