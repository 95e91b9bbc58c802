/*
 * Sends JSON payloads as HTTP POST requests to the /POSLinkJSON path of the configured host using
 * OkHttp and returns the raw Response. initClient must run first to build the client; until then
 * postSync returns null. The connect timeout always comes from the constructor, while the read
 * timeout comes from initClient or from the two-argument postSync, which rebuilds the client from
 * the saved builder. IO failures are logged and turned into a null result, so callers must handle
 * null.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection implements IOkHttpConnection {

    protected final String ip;
    protected final int port;
    /**
     * Connect timeout in milliseconds, fixed for the life of the object.
     */
    protected final int timeOut;

    protected LogStaticWrapper.ILog mLog;

    private OkHttpClient.Builder clientBuilder;
    private OkHttpClient client;

    public OkHttpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public OkHttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    private LogStaticWrapper.ILog getLog() {
        if (null != mLog)
            return mLog;
        else
            return LogStaticWrapper.getLog();
    }

    @Override
    public int initClient(int timeout) {
        // Kept so postSync(json, recvTimeout) can build a new client with a different read
        // timeout.
        clientBuilder = new OkHttpClient.Builder();
        client = clientBuilder.connectTimeout(this.timeOut, java.util.concurrent.TimeUnit.MILLISECONDS).
                readTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS).
                build();
        return 0;
    }

    @Override
    public Response postSync(String json) {
        if (client == null)
            return null;
        getLog().v(Log.convert2Hex(json, 0));

        RequestBody body = RequestBody.create(json,
                MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("http://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .post(body)
                .build();
        try {
            // Runs synchronously on the calling thread; the caller receives the OkHttp Response
            // and is responsible for closing its body.
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return null;
        }
    }

    @Override
    public Response postSync(String json, int recvTimeout) {
        // Relies on clientBuilder, which is only set by initClient, so this overload also needs
        // initClient first. Example: postSync(json, 60000) sets a 60-second read timeout that also
        // stays in force for later postSync(json) calls.
        client = clientBuilder.connectTimeout(this.timeOut, java.util.concurrent.TimeUnit.MILLISECONDS).
                readTimeout(recvTimeout, java.util.concurrent.TimeUnit.MILLISECONDS).
                build();
        return postSync(json);
    }
}
