/*
 * Plain TCP transport over java.net.Socket. connect opens the socket, using timeOut both for
 * connecting and as the read timeout, and keeps its output and input streams for send, receive,
 * ready and reset. send writes the encoded text and flushes; receive does a single blocking read
 * of up to expectedLen bytes. connect reports failures as IConnection status codes.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteEncoder;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpConnection extends IConnection {

    protected final String ip;
    protected final int port;
    protected final int timeOut;

    /**
     * The socket and both stream fields are set by connect; the streams are null before a
     * successful connect and again after close.
     */
    protected Socket mSocket = null;
    protected OutputStream wStream = null;
    protected InputStream rStream = null;

    public TcpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public TcpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    @Override
    public int connect() {
        mSocket = new Socket();
        try {
            SocketAddress destaddr = new InetSocketAddress(ip, port);
            getLog().v("ip:" + ip + " port:" + port);
            mSocket.connect(destaddr, timeOut);
            // A read in receive blocks at most timeOut ms, then throws SocketTimeoutException,
            // which receive logs and reports as 0.
            mSocket.setSoTimeout(timeOut);
            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
            return IConnection.CONNECTTED;
        }catch (IllegalArgumentException e){
            return IP_FORMAT_ERROR;
        }catch (IOException e) {
            e.printStackTrace();
            return IConnection.CONNECT_ERROR;
        }
    }

    @Override
    public void reset() {
		try {
			rStream.reset();
		} catch (IOException e) {
			Log.exceptionLog(e);
		}
    }

    @Override
    public void send(String buf) throws IOException {
        byte[] reqBytes = ByteEncoder.encode(buf);
        wStream.write(reqBytes);
        wStream.flush();
        // HttpConnection logs the unwrapped payload itself, so the log here is skipped for it.
        if (!(this instanceof HttpConnection)) {
            getLog().v(Log.convert2Hex(buf, 0));
        }
    }

    public int receive(final byte[] recvBuf, final int offset,
                       final int expectedLen) {

        super.receive(recvBuf, offset, expectedLen);

        try {
            // Returns the number of bytes read, which may be fewer than expectedLen, or -1 at end
            // of stream; any IOException, including a read timeout, yields 0.
            return rStream.read(recvBuf, offset, expectedLen);
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return 0;
    }

    @Override
    public boolean ready() {
        try {
            // A positive available() count means a read will not block; an exception counts as not
            // ready.
            return  rStream.available() > 0 ;
        } catch (IOException e) {
			Log.exceptionLog(e);
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // The stream fields are cleared first; closing the socket also closes its streams.
        rStream = null;
        wStream = null;
        if (mSocket != null)
            mSocket.close();
    }

}
