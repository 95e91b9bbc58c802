package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection implements IOkHttpConnection {
    private OkHttpClient.Builder builder;
    private OkHttpClient okHttpClient;

    protected LogStaticWrapper.ILog mLog;
    protected final String ip;
    protected final int port;
    protected final int timeOut;

    public OkHttpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    /**
     * A null log makes getLog use the global LogStaticWrapper log.
     */
    public OkHttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        mLog = log;
    }

    @Override
    public int initClient(int recvTimeout) {
        builder = new OkHttpClient.Builder();
        okHttpClient = builder
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)//设置连接的时间
                .readTimeout(recvTimeout, TimeUnit.MILLISECONDS) // 设置读取超时时间
                .build();
        // Always returns 0. Nothing here reports a failure.
        return 0;
    }

    @Override
    public Response postSync(String buf) {
        // No client yet means initClient was never called, so the request is not sent.
        if (okHttpClient == null) {
            return null;
        }

        getLog().v(Log.convert2Hex(buf, 0));
        RequestBody body = RequestBody.create(buf, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("http://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        // IOExceptions are logged and become null, the same result as an uninitialized client.
        // Callers must handle null.
        try {
            return okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return null;
        }
    }

    @Override
    public  Response postSync(String buf, int recvTimeout) {
        // builder is assigned only in initClient, so this overload also needs initClient to have
        // run first.
        okHttpClient = builder
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)//设置连接的时间
                .readTimeout(recvTimeout, TimeUnit.MILLISECONDS) // 设置读取超时时间
                .build();
        return postSync(buf);
    }

    private LogStaticWrapper.ILog getLog() {
        return mLog == null ? LogStaticWrapper.getLog() : mLog;
    }
}
