/*
 * Socket-style transport over TLS: connect builds a TLSv1.2 SSLContext with a NullX509TrustManager
 * and opens an SSLSocketClient, which send, receive, ready and reset then use. receive polls ready
 * and reads one byte at a time into a list until data arrives or the timeout passes, then copies
 * it into the caller's buffer. connect must succeed before any method other than close. connect
 * and receive report failures as IConnection status codes, and send logs write failures instead of
 * throwing.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteEncoder;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLConnection extends IConnection {
    protected final String ip;
    protected final int port;
    protected final int timeOut;

    /**
     * Null until connect succeeds and again after close; reset, send, receive and ready use it
     * without a null check.
     */
    private SSLSocketClient socketClient = null;

    public SSLConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public SSLConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    /**
     * Waits for at least one byte, reading single bytes up to residual on each pass. Returns the
     * count collected (which can be below residual), 0 straight away when residual is 0, TIME_OUT
     * once timeOut ms pass with nothing read, or CONNECT_ERROR if a read throws. The loop
     * re-checks without sleeping.
     */
    private int receiveBytes(final int residual, final int timeOut,
                             List<Byte> byteList) {
        int remain = residual;
        if (remain == 0)
            return remain;
        long startTime = System.currentTimeMillis();
        do {
            if (isTimedOut(startTime, timeOut))
                return IConnection.TIME_OUT;
            try {
                // Drains what the socket reports as available, stopping once byteList holds
                // residual bytes; e.g. residual 10 with 4 bytes available gives a list of 4, and
                // the method returns 4.
                while (ready()) {
                    if (byteList.size() < remain) {
                        byte[] res = socketClient.read(1);
                        ArrayUtil.addByteArray(byteList, res);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                getLog().exceptionLog(e);
                e.printStackTrace();
                return IConnection.CONNECT_ERROR;
            }
            // Returns as soon as any bytes have arrived rather than waiting for the full count, so
            // callers must call again for the rest.
            if (byteList.size() != 0) {
                remain = byteList.size();
                return remain;
            }

        } while (true);
    }

    /**
     * True only when strictly more than timeout milliseconds have passed since start.
     */
    private static boolean isTimedOut(final long start, final int timeout) {
        return timeout < System.currentTimeMillis() - start ? true : false;
    }

    @Override
    public int connect() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] tmArray = new TrustManager[1];
            tmArray[0] = new NullX509TrustManager();
            sslContext.init(null, tmArray, new SecureRandom());
            socketClient = new SSLSocketClient(sslContext);
            // timeOut bounds the connect here and is reused as the wait limit in receive.
            socketClient.connect(ip, port, timeOut);
            getLog().v("ip:" + ip + " port:" + port);
            return IConnection.CONNECTTED;
        } catch (java.net.UnknownHostException e) {
            getLog().e("Unknown Host=" + ip);
            return IP_FORMAT_ERROR;
        } catch (IOException e) {
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        } catch (Exception e) {
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        }
    }

    @Override
    public void reset() {
        socketClient.reset();
    }

    @Override
    public void send(String buf) {
        // HttpsConnection has already logged its raw payload, so the URL it passes in is not
        // logged again.
        if (!(this instanceof HttpsConnection)) {
            getLog().v(Log.convert2Hex(buf, 0));
        }
        try {
            byte[] reqBytes = ByteEncoder.encode(buf);
            socketClient.write(reqBytes);
        } catch (IOException e) {
            // Write failures are logged and not rethrown, so the caller sees no exception, unlike
            // TcpConnection.send.
            Log.exceptionLog(e);
        }
    }

    public int receive(final byte[] recvBuf, final int offset,
                       final int expectedLen) {

        super.receive(recvBuf, offset, expectedLen);

        // Initial capacity only; the list still grows if needed.
        List<Byte> listData = new ArrayList<>(4096);
        int recvLen = receiveBytes(expectedLen, timeOut, listData);
        // Negative status codes pass straight through and leave recvBuf untouched.
        if (recvLen < 0) {
            return recvLen;
        }
        // listData never holds more than expectedLen bytes, so recvBuf must have room for
        // expectedLen bytes from offset.
        for (int i = 0; i < listData.size(); i++) {
            recvBuf[offset + i] = listData.get(i);
        }
        return recvLen;
    }

    @Override
    public boolean ready() {
        return socketClient.available();
    }

    @Override
    public void close() throws IOException {
        // A second call, or a call before connect, does nothing.
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }
    }

}
