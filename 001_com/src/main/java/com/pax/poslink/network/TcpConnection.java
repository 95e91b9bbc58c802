/*
 * Blocking TCP version of the connection, built on java.net.Socket. connect uses timeOut both as
 * the connect timeout and as the read timeout, and caches the socket's input and output streams.
 * send, receive, ready and reset all use those streams, so they need a prior successful connect.
 * connect returns 0 on success, -1 on an IOException and -3 on an IllegalArgumentException.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends IConnection {

    protected Socket mSocket = null;
    protected OutputStream wStream = null;
    protected InputStream rStream = null;

    protected final String ip;
    protected final int port;
    protected final int timeOut;


    public TcpConnection(final String IP, final int port, final int timeOut) {
        this.ip = IP;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int connect() {
        mSocket = new Socket();
        try {
            InetSocketAddress mSocketAddress = new InetSocketAddress(ip, port);
            LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            mSocket.connect(mSocketAddress, timeOut);
            // Each read then blocks at most timeOut ms before throwing an IOException, which
            // receive catches.
            mSocket.setSoTimeout(timeOut);

            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalArgumentException e) {
            return -3;
        }

    }

    @Override
    public void reset() {
        try {
            // Any IOException from resetting the input stream is logged, not thrown.
            rStream.reset();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void send(String entireBuffer) throws IOException {
        wStream.write(entireBuffer.getBytes("utf-8"));
        wStream.flush();
        LogStaticWrapper.getLog().v(Log.Convert2Hex(entireBuffer, 0));
    }

    @Override
    public int receive(byte[] revBuf, int offset, int length) {
        super.receive(revBuf, offset, length);
        // Returns the count from read, -1 at end of stream, or 0 if read threw, including on a
        // read timeout.
        int receiveLength = 0;
        try {
            receiveLength = rStream.read(revBuf, offset, length);
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return receiveLength;
    }

    @Override
    public boolean ready() {
        try {
            if (rStream.available() > 0) {
                return true;
            }
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return false;
    }

    @Override
    public void close() throws IOException {

        // Closing the socket also closes its streams; the fields are cleared so they are not used
        // after close.
        rStream = null;
        wStream = null;
        if (mSocket != null) {
            mSocket.close();
        }
    }

}
