package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.PaxStringUtil;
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
    private OkHttpClient okHttpClient;
    private OkHttpClient.Builder builder;

    protected LogStaticWrapper.ILog mLog;

    /**
     * Read timeout in milliseconds sent as the last-Package header. It is set by initClient and by
     * the two-argument postSync.
     */
    private int lastPackageTimeout;

    public OkHttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        mLog = log;
        builder = new OkHttpClient.Builder();
    }

    @Override
    public int initClient(int recvTimeout) {
        // Stored before the TLS setup, so it is updated even if initClient returns -1.
        lastPackageTimeout = recvTimeout;
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, new TrustManager[]{new NullX509TrustManager()}, new SecureRandom());
            okHttpClient = builder.addInterceptor(new DynamicConnectTimeout())
                    .connectTimeout(15, TimeUnit.SECONDS)//设置连接的时间
                    .readTimeout(recvTimeout, TimeUnit.MILLISECONDS) // 设置读取超时时间
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Accepts any non-empty host name, whatever the session holds.
                            return !PaxStringUtil.isEmpty(hostname);
                        }
                    })
                    .sslSocketFactory(sslContext.getSocketFactory(), new NullX509TrustManager())
                    .build();

            return 0;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Returns -1 when the TLSv1.2 context can't be created or initialized. okHttpClient then
        // stays null, and postSync returns null.
        return -1;
    }

    @Override
    public Response postSync(String buf) {
        if (okHttpClient == null) {
            return null;
        }

        getLog().v(Log.convert2Hex(buf, 0));
        RequestBody body = RequestBody.create(buf, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("https://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .header("last-Package", lastPackageTimeout+"")
                .post(body)
                .build();

        try {
            return okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return null;
        }
    }

    @Override
    public Response postSync(String buf, int recvTimeout) {
        // Only the header value changes. The client and its default read timeout stay as built.
        lastPackageTimeout = recvTimeout;
        return postSync(buf);
    }

    private LogStaticWrapper.ILog getLog() {
        return mLog == null ? LogStaticWrapper.getLog() : mLog;
    }


    /**
     * Applies the last-Package header as a per-call read timeout. For example, a header of "30000"
     * gives this call a 30000 ms read timeout. A value of 0 or below keeps the client's default.
     */
    public class DynamicConnectTimeout implements Interceptor {
        @NotNull
        @Override
        public Response intercept(@NotNull Chain chain) throws IOException{
            Request request = chain.request();
            String timeOutStr = request.header("last-Package");
            int timeout = PaxStringUtil.parseInt(timeOutStr);
            if (timeout > 0) {
                Interceptor.Chain timedChain = chain.withReadTimeout(timeout, TimeUnit.MILLISECONDS);
                return timedChain.proceed(request);
            } else {
                return chain.proceed(request);
            }
        }
    }
}
