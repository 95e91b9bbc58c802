/*
 * Opens a TLS 1.2 connection over a non-blocking socket channel, then writes UTF-8 strings and
 * reads raw bytes through the SSLSocketChannel wrapper built by connect. Call connect first: send,
 * receive and ready all use that wrapper, and connect also starts a thread that runs it. receive
 * polls available() until some bytes arrive or timeOut milliseconds pass. Results are codes: 0
 * success, -1 failure, -2 timeout, -3 bad address. close stops the thread and closes the wrapper,
 * so connect must run again before further use.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.ssl.SSLSocketChannel;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLConnection extends IConnection {

    protected final String ip;
    protected final int port;
    protected final int timeOut;
    private SSLSocketChannel socketChannel = null;
    private Thread readerThread;

    public SSLConnection(final String ip, final int port, final int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int connect() {
        // The start time is taken before the channel opens, so the timeout covers the whole wait
        // for finishConnect.
        long beginTime = System.currentTimeMillis();
        try {
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(ip, port));
            LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            // finishConnect is polled in a tight loop with no sleep; once more than timeOut ms
            // have passed, the method returns -2.
            while (!channel.finishConnect()) {
                if (timeOut < System.currentTimeMillis() - beginTime) {
                    return -2;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] tm = new TrustManager[]{new NullX509TrustManager()};
            sslContext.init(null, tm, new SecureRandom());
            socketChannel = new SSLSocketChannel(channel, 10240, sslContext);
            // A negative handshake result closes the wrapper and reports a general failure (-1).
            int ret = socketChannel.doHandShake();
            if (ret < 0) {
                socketChannel.close();
                return -1;
            }
        }
        //java.io.IOException: Connection refused
        catch (IOException e) {
            Log.exceptionLog(e);
            return -1;
        }
        //java.nio.channels.UnresolvedAddressException
        catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
            return -3;
        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
        // The reader thread starts only after a successful handshake, because the wrapper it runs
        // must exist first.
        readerThread = new Thread(socketChannel);
        readerThread.start();
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void send(String buf) {
        // The payload is logged as hex before the write. An IOException is logged and swallowed,
        // so the caller gets no failure signal.
        LogStaticWrapper.getLog().v(Log.Convert2Hex(buf, 0));
        try {
            socketChannel.write(ByteBuffer.wrap(buf.getBytes("utf-8")));
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * Copies the bytes from readAvailable into revBuf starting at offset. It returns that count, 0
     * when length is 0, or a negative code. Example: length 10 with 4 bytes ready returns 4 and
     * fills revBuf[offset] to revBuf[offset+3].
     */
    @Override
    public int receive(byte[] revBuf, int offset, int length) {
        super.receive(revBuf, offset, length);
        List<Byte> buff = new ArrayList<>(4096);
        int ret = readAvailable(length, timeOut,buff);
        if (ret < 0) {
            return ret;
        }
        for (int i = 0; i < buff.size(); i++) {
            revBuf[offset + i] = buff.get(i);
        }
        return ret;

    }

    @Override
    public boolean ready() {
        boolean result = socketChannel.available() > 0;
        return result;
    }

    /**
     * The outer loop waits for data until timeout. The inner loop drains the bytes that are
     * available, never more than expectedLength. It returns once anything is gathered, so it may
     * return fewer bytes than expected. Example: expectedLength 10 with 4 available reads 4; the
     * next check finds 0, so it returns 4. With 15 available it reads 10, then stops because the
     * buffer is full.
     */
    private int readAvailable(int expectedLength, int timeOut, List<Byte> buff) {

        if (0 == expectedLength) {
            return expectedLength;
        }
        try {
            long startTimestamp = System.currentTimeMillis();
            // This loop spins without sleeping while no data is available.
            while (true) {
                if (isTimedOut(startTimestamp, timeOut)) {
                    return -2;
                }

                while (true) {
                    int aLenAvail = 0;
                    if ((aLenAvail = socketChannel.available()) > 0) {
                        if (buff.size() >= expectedLength) {
                            break;
                        } else if (aLenAvail < (expectedLength - buff.size())) {
                            ArrayUtil.addByteArray(buff, socketChannel.read(aLenAvail));
                        } else {
                            ArrayUtil.addByteArray(buff, socketChannel.read(expectedLength - buff.size()));
                        }
                    } else {
                        break;
                    }
                }
                if (buff.size() != 0) {
                    return buff.size();
                }

            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Returns true only when elapsed time is strictly greater than mTimeout. Example: mTimeout
     * 5000 with 5000 ms elapsed is not yet timed out.
     */
    private static boolean isTimedOut(final long startTimestamp, final int mTimeout) {

        if (mTimeout >= System.currentTimeMillis() - startTimestamp) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        // The thread is interrupted before the wrapper it uses is closed. Nulling both fields
        // makes a second close do nothing.
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        if (socketChannel != null) {
            socketChannel.close();
            socketChannel = null;
        }
    }

}
