package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class OkHttpsConnection implements IOkHttpConnection {

    protected final String ip;
    protected final int port;
    protected final int timeOut;

    protected LogStaticWrapper.ILog mLog;

    private OkHttpClient.Builder clientBuilder;
    private OkHttpClient client;
    /**
     * Read timeout in milliseconds sent with each request in the last-Package header; set by
     * initClient and replaced by postSync(json, recvTimeout).
     */
    private int recvTimeout;

    public OkHttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
        // Created here, so clientBuilder is never null, unlike in OkHttpConnection.
        clientBuilder = new OkHttpClient.Builder();
    }

    private LogStaticWrapper.ILog getLog() {
        if (null != mLog)
            return mLog;
        else
            return LogStaticWrapper.getLog();
    }

    @Override
    public int initClient(int timeout) {
        // Stored before the TLS setup, so it is set even when initClient returns -1.
        recvTimeout = timeout;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] tmArray = new TrustManager[1];
            tmArray[0] = new NullX509TrustManager();
            sslContext.init(null, tmArray, new SecureRandom());
            //socket工厂类
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Connect timeout is fixed at 15 seconds; the read timeout given here applies only
            // when the last-Package header does not parse to a positive value.
            client = clientBuilder.addInterceptor(new DynamicConnectTimeout())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            // Accepts the session whenever NumberParser.isEmpty reports the host
                            // name as not empty.
                            return !NumberParser.isEmpty(s);
                        }
                    })
                    .sslSocketFactory(sslSocketFactory, new NullX509TrustManager())
                    .build();
            // Returns 0 on success; if either JCA exception is thrown, its stack trace is printed,
            // client is left as it was, and -1 is returned.
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public Response postSync(String json) {
        if (client == null)
            return null;
        getLog().v(Log.convert2Hex(json, 0));

        RequestBody body = RequestBody.create(json,
                MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("https://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .header("last-Package", recvTimeout+"")
                .post(body)
                .build();
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return null;
        }
    }

    @Override
    public Response postSync(String json, int recvTimeout) {
        // Nothing is rebuilt here; the new value persists and is also sent by later postSync(json)
        // calls.
        this.recvTimeout = recvTimeout;
        return postSync(json);
    }

    /**
     * Inner interceptor, added to the client in initClient, that runs once for each request that
     * client makes.
     */
    public class DynamicConnectTimeout implements Interceptor {

        @NotNull
        @Override
        public Response intercept(@NotNull Chain chain) throws java.io.IOException {
            Request request = chain.request();

            // A header value of "30000" gives this call a 30-second read timeout; any parsed
            // result of zero or below leaves the client's configured read timeout in place.
            int connectTimeout = NumberParser.parseInt(request.header("last-Package"));
            if(connectTimeout > 0){
                return chain.withReadTimeout(connectTimeout, TimeUnit.MILLISECONDS).proceed(request);
            }else {
                return chain.proceed(request);
            }
        }
    }

}
