/*
 * Wraps a TLS socket made by the given SSLContext's factory, with flushed writes and reads bounded
 * by short socket timeouts. connect must run first, because it creates the socket and both streams
 * that the other methods use. available peeks by reading one byte into pendingBytes, and read
 * returns those buffered bytes ahead of new data.
 */
package com.pax.poslink.ssl;

import com.pax.poslink.Log;
import com.pax.poslink.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SSLSocketClient {
    private Socket socket;
    private SSLContext sslContext;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Bytes taken off the stream by available but not yet handed out by read.
     */
    private List<Byte> pendingBytes = new ArrayList<Byte>(16);

    public SSLSocketClient(SSLContext sslContext){
        this.sslContext = sslContext;
    }

    public void connect(String url, int port, int timeOut) throws IOException {
        socket = sslContext.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(url, port), timeOut);

        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    public void reset(){
        try {
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int write(byte[] buf) throws IOException {
        outputStream.write(buf);
        outputStream.flush();
        return buf.length;
    }

    /**
     * Returns up to length bytes from one read with a 1-second timeout; a timeout surfaces as
     * SocketTimeoutException. Example: with one byte pending and length 5, it reads up to 4 more,
     * so r = 3 gives a 4-byte array.
     */
    public byte[] read(int length) throws IOException {
        int count = pendingBytes.size();
        // Enough is buffered, so the socket is not touched and any surplus stays pending.
        if(count >= length){
            List<Byte> subInput = pendingBytes.subList(0, Math.min(length, count));
            byte[] input = ArrayUtil.byteListToArray(subInput);
            if(input.length == count){
                pendingBytes.clear();
            }
            else {
                pendingBytes = pendingBytes.subList(input.length, pendingBytes.size());
            }
            return input;
        }
        socket.setSoTimeout(1000);
        byte[] ret = new byte[length - count];
        int r = inputStream.read(ret);

        if(count == 0 && r == length){
            return ret;
        }
        else if(r <= 0 && pendingBytes.isEmpty()){
            return new byte[0];
        }

        // bytes buffered by available() come first, followed by the freshly read ones
        byte[] mergedRet = new byte[Math.max(r, 0) + count];
        if(!pendingBytes.isEmpty()){
            byte[] pendingBytesArray = ArrayUtil.byteListToArray(pendingBytes);
            System.arraycopy(pendingBytesArray, 0, mergedRet, 0, Math.min(pendingBytesArray.length, mergedRet.length));
            pendingBytes.clear();
        }
        // When r is -1, Math.max above sized the array for pending bytes only, and this copy is
        // skipped.
        if(r > 0) {
            System.arraycopy(ret, 0, mergedRet, count, mergedRet.length - count);
        }
        return mergedRet;
    }

    public void close() throws IOException{
        if(socket != null) socket.close();
        if(outputStream != null) outputStream.close();
        if(inputStream != null) inputStream.close();
        inputStream = null;
        outputStream = null;
    }

    /**
     * Waits at most 100 ms for one byte; end of stream or an I/O error also gives false.
     */
    public boolean available(){
        if(!pendingBytes.isEmpty()){
            return true;
        }
        int r = 0;
        try {
            socket.setSoTimeout(100);
            byte[] inBuf = new byte[1];
            r = inputStream.read(inBuf);
            if(r > 0) ArrayUtil.addByteArray(pendingBytes, inBuf, 0, r);
        } catch (SocketTimeoutException e){
            return false;
        } catch (IOException e) {
            Log.exceptionLog(e);
            return false;
        }
        return r > 0;
    }
}
