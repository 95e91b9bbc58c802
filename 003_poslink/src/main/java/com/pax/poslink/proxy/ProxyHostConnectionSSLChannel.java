/*
 * Provides a TLS 1.2 socket channel to a proxy host behind the ProxyHostConnection interface. The
 * constructor builds two SSL contexts once: one with the JSSE default trust, and one from the two
 * bundled PEM roots through SSLUtil. connect picks one of them per host, opens an SSLSocketClient
 * and records the endpoint so reconnect can repeat it. send, resend and recv use that socket, so
 * they need a connect first, and disconnect closes it. Connection status and error text live in
 * one shared transResult object, which every connect call updates and returns.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.ssl.SSLUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ProxyHostConnectionSSLChannel implements ProxyHostConnection {

    // Hosts verified against the bundled root certificates; all others use the platform default trust
    private final static String[] CERT_URL = {"t.vendor.example", "192.168.6.18", "g1.vendor.example"};
    /**
     * PEM text that the constructor parses into trust managers, together with the next constant,
     * for hosts matched by CERT_URL.
     */
    private final static String ROOT_CERT = "-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\nov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\nYJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\nwx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\noxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\nPTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\nvs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\nRvo=\n-----END CERTIFICATE-----";
    private final static String ROOT_CERT_TEST = "-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\nJP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\nsAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\npjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\nT5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\nl47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\nh/M=\n-----END CERTIFICATE-----";
    /**
     * Returned by recv when no byte arrives before the timeout. This keeps it apart from -1, which
     * means a read or socket error.
     */
    public final static int TIMEOUT_ERROR = -2;
    /**
     * Reused across all connect calls rather than recreated, so callers get this same object back
     * each time.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    private SSLSocketClient sslSocketChannel;
    private SSLContext sslContextNoCert;
    private SSLContext sslContextWithCert;
    /**
     * Stored by connect before the attempt, even when it then fails, so reconnect dials the same
     * endpoint.
     */
    private String lastUrl;
    private int lastPort;
    /**
     * Set to 1 by disconnect and reset to 0 by a successful connect, so a second disconnect does
     * not close the socket again.
     */
    private int destoryFlag = 0;
    private Thread thread;
    /**
     * Kept by send for resend, and null until the first send.
     */
    private String lastSendData;

    public ProxyHostConnectionSSLChannel() {
        InputStream[] certStream = null;

        try {
            // ISO-8859-1 maps each char of the ASCII PEM text to one byte. The catch falls back to
            // the platform default charset.
            certStream = new InputStream[]{new ByteArrayInputStream(ROOT_CERT.getBytes("ISO-8859-1")),
                    new ByteArrayInputStream(ROOT_CERT_TEST.getBytes("ISO-8859-1"))};
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            certStream = new InputStream[]{new ByteArrayInputStream(ROOT_CERT.getBytes()),
                    new ByteArrayInputStream(ROOT_CERT_TEST.getBytes())};
        }

        try {
            sslContextNoCert = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make JSSE use its default key and trust stores for this
            // context.
            sslContextNoCert.init(null, null, new SecureRandom());

            List<TrustManager> allTrustManagers = new ArrayList<>();
            // Each PEM stream yields its own trust managers, and collecting them lets one context
            // accept chains from either root.
            for (InputStream inputStream : certStream) {
                TrustManager[] specificTrustManagers = SSLUtil.getSpecificTrustManagersFromPem(inputStream);
                Collections.addAll(allTrustManagers, specificTrustManagers);
            }
            sslContextWithCert = SSLUtil.createSSLContextSpecificCertAndDefaultCert(allTrustManagers.toArray(new TrustManager[allTrustManagers.size()]));
        } catch (Exception e) {
            // On failure this message is logged and transResult is marked ERROR. sslSocketChannel
            // is still null at this point, so handleConnectException only logs.
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            try {
                handleConnectException(e);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public ProcessTransResult connect(String url, int port, int timeout) throws IOException {
        lastUrl = url;
        lastPort = port;

        try {
            boolean isCertUrl = false;
            for(String certUrl : CERT_URL){
                if(url.contains(certUrl)) {
                    isCertUrl = true;
                    break;
                }
            }

            // The timeout passed to connect is clamped to 3000..15000 ms: 1000 becomes 3000, 20000
            // becomes 15000, and 5000 stays 5000.
            sslSocketChannel = new SSLSocketClient(isCertUrl ? sslContextWithCert : sslContextNoCert);

            //SSL连接超时范围在3s-15s之间
            sslSocketChannel.connect(url, port, Math.min(15000, Math.max(3000, timeout)));
            LogStaticWrapper.getLog().v("url:" + url + "  port:" + port);
        } catch (UnknownHostException e) {
            // Every failure path sets Msg first because handleConnectException logs it. An
            // IOException from its close propagates out of connect.
            transResult.Msg = "IP FORMAT ERROR";
            LogStaticWrapper.getLog().e("Unknown Host=" + url + ", port" + port);
            handleConnectException(e);
            return transResult;
        } catch (IOException e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleConnectException(e);
            return transResult;
        } catch (Exception e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleConnectException(e);
            return transResult;
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;

        // Re-arms disconnect so the new socket will be closed.
        destoryFlag = 0;
        return transResult;
    }

    /**
     * Marks the shared result as ERROR, logs Msg and the exception, and closes the current socket
     * if one was created.
     */
    private void handleConnectException(Exception e) throws IOException {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        if(e != null){
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        if (sslSocketChannel != null) {
            sslSocketChannel.close();
        }
    }

    @Override
    public ProcessTransResult reconnect(int timeout) throws IOException {
        // Before any connect, lastUrl is null: the host check then throws inside connect's try
        // block, and the generic catch returns an ERROR result.
        return connect(lastUrl, lastPort, timeout);
    }

    @Override
    public int send(String buf, int timeout) {
        lastSendData = buf;
        int ret = -1;
        try {
            // ISO-8859-1 turns each char below 256 into one byte, matching recv's decoding. A null
            // socket before connect is caught here and yields -1.
            ret = sslSocketChannel.write(buf.getBytes("iso-8859-1"));
            // Adds a fixed 50 ms pause after every write, including each resend, before the byte
            // count is returned.
            threadSleep(50);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
    }

    @Override
    public int resend(int timeout) {
        // Nothing has been sent yet, so there is nothing to repeat.
        if (lastSendData == null) {
            return -1;
        }
        return send(lastSendData, timeout);
    }

    @Override
    public int recv(int expectLen, int timeout, StringBuffer recv) {
        // A zero expected length returns 0 at once without touching the socket.
        if (expectLen == 0) {
            return expectLen;
        }

        long start = System.currentTimeMillis();
        // Polls until timeout ms have passed. The inner loop reads one byte per call while data is
        // available, stopping at expectLen.
        while (!isTimeout(start, timeout)) {
            try {
                while (sslSocketChannel.available() && recv.length() < expectLen) {
                    recv.append(new String(sslSocketChannel.read(1), Charset.forName("iso-8859-1")));
                }
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
                return -1;
            }

            // Returns on the first pass that has any data, so the result can be below expectLen:
            // with expectLen 10 and 4 bytes ready it returns 4. Content already in recv counts
            // toward this length too.
            if (recv.length() != 0) {
                return recv.length();
            }
        }
        return TIMEOUT_ERROR;
    }

    private static void threadSleep(int timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // Restores the interrupt flag that sleep cleared, so callers can still observe the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int disconnect() {
        // Skips interrupting and closing when already disconnected, and always returns 0.
        if (destoryFlag == 0) {
            if (thread != null) {
                thread.interrupt();
            }
            try {

                if (sslSocketChannel != null) {
                    sslSocketChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        destoryFlag = 1;
        return 0;
    }

    private boolean isTimeout(long start, int timeout) {
        // Elapsed time equal to timeout is not yet a timeout. So a timeout of 0 still allows one
        // pass when the check runs within the same millisecond as start.
        if (timeout >= (System.currentTimeMillis() - start)) {
            return false;
        }
        return true;
    }
}
