/*
 * Opens TLS connections to a proxy host and moves ISO-8859-1 text over them through an
 * SSLSocketClient. The constructor builds two TLS 1.2 contexts once: one with platform defaults,
 * and one built from two PEM certificates embedded in the code. connect picks a context by whether
 * the URL contains a listed host, then stores the client that send, resend, recv and disconnect
 * use, so connect must come first. Failures are reported through the shared transResult, whose
 * Code and Msg are overwritten by each connect and by a failing constructor.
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

    // Hosts checked against the bundled certificates; any other host uses the platform's default trust store
    private static final String[] serverHosts = {"t.proxyhost.example", "203.0.113.18", "g1.proxyhost.example"};
    /**
     * Returned by recv when no byte arrived before the deadline; kept distinct from -1, which recv
     * and send use for a read or write exception.
     */
    public static final int TIMEOUT_ERROR = -2;

    private SSLSocketClient socketClient;
    /**
     * The same instance is returned by every connect and reconnect call, so a caller holding an
     * earlier result sees later changes to Code and Msg.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    /**
     * Set to 0 by connect and to 1 by disconnect; disconnect closes the socket only while this is
     * 0, so a second disconnect without a reconnect in between just returns 0.
     */
    private int connectionState = 0;
    private Thread workerThread;
    private SSLContext defaultSslContext;
    private SSLContext specificSslContext;
    /**
     * Assigned before the write is tried, so resend repeats the last payload even when that send
     * failed.
     */
    private String lastSentData;
    /**
     * host and port record the last connect arguments so reconnect can reuse them.
     */
    private String host;
    private int port;

    public ProxyHostConnectionSSLChannel() {
        // One stream per embedded certificate; each is turned into trust managers when the
        // specific context is built below.
        InputStream[] certsStreamArray = new InputStream[2];
        try {
            // The charset is named explicitly here; the catch block repeats the same PEM text with
            // the platform default charset if that name is rejected.
            certsStreamArray[0] = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                    "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                    "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                    "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                    "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                    "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                    "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                    "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                    "Rvo=\n" +
                    "-----END CERTIFICATE-----").getBytes("ISO-8859-1"));

            certsStreamArray[1] = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                    "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                    "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                    "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                    "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                    "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                    "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                    "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                    "h/M=\n" +
                    "-----END CERTIFICATE-----").getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // PEM text is plain ASCII, so in ASCII-compatible default charsets these bytes equal
            // the ISO-8859-1 bytes above.
            certsStreamArray[0] = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                    "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                    "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                    "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                    "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                    "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                    "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                    "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                    "Rvo=\n" +
                    "-----END CERTIFICATE-----").getBytes());

            certsStreamArray[1] = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                    "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                    "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                    "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                    "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                    "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                    "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                    "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                    "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                    "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                    "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                    "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                    "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                    "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                    "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                    "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                    "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                    "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                    "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                    "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                    "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                    "h/M=\n" +
                    "-----END CERTIFICATE-----").getBytes());
        }

        try {
            // Null key and trust managers make init fall back to the platform's default key and
            // trust stores, per the standard SSLContext.init contract.
            this.defaultSslContext = SSLContext.getInstance("TLSv1.2");
            this.defaultSslContext.init(null, null, new SecureRandom());

            // A PEM stream may yield several trust managers, so all of them are gathered into one
            // list and passed to SSLUtil as a single array.
            List<TrustManager> trustManagerList = new ArrayList<TrustManager>();
            for (InputStream inputStream : certsStreamArray) {
                Collections.addAll(trustManagerList, SSLUtil.getSpecificTrustManagersFromPem(inputStream));
            }
            this.specificSslContext = SSLUtil.createSSLContextSpecificCertAndDefaultCert(
                    trustManagerList.toArray(new TrustManager[trustManagerList.size()])
            );

        } catch (Exception e) {
            // The constructor still completes on failure: the error is only recorded in
            // transResult and logged, and any context whose step did not finish stays null.
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            try {
                handleError(e);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Callers set transResult.Msg before calling, since this only sets Code to ERROR and logs the
     * current Msg plus the exception. It also closes the current socket client when one exists.
     */
    private void handleError(Exception e) throws IOException {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        if (e != null)
            LogStaticWrapper.getLog().exceptionLog(e);
        if (null != this.socketClient) {
            this.socketClient.close();
        }
    }

    /**
     * Catches the interruption and sets the thread's interrupt flag again, so code further up the
     * same thread can still see it.
     */
    private static void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True once strictly more than timeout ms have passed: with timeout 1000, an elapsed 1000 ms
     * is not yet timed out, while 1001 ms is.
     */
    private boolean isTimedOut(long timeStart, int timeout) {
        return timeout < (System
                .currentTimeMillis() - timeStart);
    }

    @Override
    public boolean isNetworkAvailable() {
        // Always true; no network check is made in this class.
        return true;
    }

    @Override
    public ProcessTransResult connect(final String url, final int port, final int timeOut) throws IOException {
        // Stored before the attempt, so reconnect reuses these values even if this connect fails.
        this.host = url;
        this.port = port;
        final SSLSocketClient sslsocketclient;
        try {
            boolean useSpecificSSL = false;
            for (String serverHost : serverHosts) {
                if (url.contains(serverHost)) {
                    useSpecificSSL = true;
                    break;
                }
            }
            this.socketClient = sslsocketclient = new SSLSocketClient(useSpecificSSL ? this.specificSslContext : this.defaultSslContext);
            // The timeout is clamped to 3000..15000 ms: 1000 becomes 3000, 20000 becomes 15000 and
            // 8000 stays. socketClient is assigned before connecting, so handleError can close
            // this new client if the connect throws.
            sslsocketclient.connect(url, port, Math.min(15000, Math.max(3000, timeOut)));
            LogStaticWrapper.getLog().v("url:" + url + "  port:" + port);
        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException, so it must be caught first to get its own
            // message.
            transResult.Msg = "IP FORMAT ERROR";
            LogStaticWrapper.getLog().e("Unknown Host=" + url + ", port" + port);
            handleError(e);
            return transResult;
        } catch (IOException e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleError(e);
            return transResult;
        } catch (Exception e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleError(e);
            return transResult;
        }
        this.transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        // Resetting to 0 lets a later disconnect close this new socket.
        connectionState = 0;
        return transResult;
    }

    @Override
    public ProcessTransResult reconnect(int timeOut) throws IOException {
        // Before any connect, host is null, so url.contains throws, and that exception is caught
        // by connect's generic handler, giving the SSL connect error result.
        return connect(this.host, this.port, timeOut);
    }

    @Override
    public int send(String buf, int timeOutMs) {
        lastSentData = buf;
        int res;
        try {
            // ISO-8859-1 maps each char to one byte; the client's write result is returned
            // unchanged. Any exception, including a null socketClient before connect, yields -1.
            res = socketClient.write(buf.getBytes("iso-8859-1"));
            // Every successful write is followed by a 50 ms pause before returning.
            sleepQuietly(50);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
        return res;
    }

    @Override
    public int resend(int timeout) {
        // Returns -1 when nothing has been sent yet; otherwise it sends the stored payload again
        // with the new timeout.
        if (lastSentData != null) {
            return send(lastSentData, timeout);
        } else {
            return -1;
        }
    }

    @Override
    public int recv(int expectedLen, int timeOutMs, StringBuffer buf) {
        // Zero expected bytes returns 0 at once without touching the socket.
        if (0 == expectedLen) {
            return expectedLen;
        }

        long timeStart = System.currentTimeMillis();

        // Polls until the deadline, reading one byte at a time while data is available and buf is
        // shorter than expectedLen. It returns as soon as buf is non-empty, possibly short:
        // expectedLen 5 with 3 bytes available returns 3. Because buf.length counts existing
        // contents, a buffer that is already non-empty returns on the first pass.
        while (!isTimedOut(timeStart, timeOutMs)) {
            try {
                while (socketClient.available() && buf.length() < expectedLen) {
                    buf.append(new String(socketClient.read(1), Charset.forName("iso-8859-1")));
                }
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
                return -1;
            }
            if (buf.length() != 0) {
                return buf.length();
            }
        }

        // Reached only when buf stayed empty for longer than timeOutMs.
        return TIMEOUT_ERROR;
    }

    @Override
    public int disconnect() {
        if (connectionState == 0) {
            if (workerThread != null) {
                workerThread.interrupt();
            }
            try {
                SSLSocketClient sslClient;
                if ((sslClient = this.socketClient) != null) {
                    sslClient.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns 0 even when closing throws; the exception is only printed.
        connectionState = 1;
        return 0;
    }
}
