/*
 * Runs TLS in client mode over a SocketChannel through an SSLEngine: doHandShake drives the
 * handshake, write encrypts outgoing data, and run, meant for its own thread, keeps decrypting
 * incoming records into readBuffer. Callers poll available() and drain bytes with read(length).
 * Both methods share the lock that run holds on each pass. close sets the closed flag under that
 * lock, so run leaves its loop on its next pass. Writes skip the lock and go straight through
 * wrapOutgoing to the socket.
 */
package com.pax.poslink.ssl;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLSocketChannel implements Runnable {
    private SocketChannel socketChannel = null;
    private SSLEngine sslEngine;
    private ByteBuffer appBuffer;
    private ByteBuffer netOutBuffer;
    private ByteBuffer netInBuffer;
    private ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    private SSLEngineResult engineResult;
    /**
     * Read by run under the lock and set by close, so the reader loop stops before its next read.
     */
    private volatile boolean closed = false;
    private Lock lock =new ReentrantLock();
	/**
	 * Kept in write mode: its position is the count of decrypted bytes waiting for read(), and it
	 * is only touched while holding lock.
	 */
	private ByteBuffer readBuffer = null;

    public SSLSocketChannel(SocketChannel sc, int bufferSize,
            SSLContext tmpSslContext) {
		readBuffer = ByteBuffer.allocate(bufferSize);
        this.socketChannel = sc;
        try {
            this.sslEngine = tmpSslContext.createSSLEngine();
            this.sslEngine.setUseClientMode(true);
            this.sslEngine.setEnableSessionCreation(true);
            SSLSession session = sslEngine.getSession();
            allocateBuffers(session, bufferSize);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * performs the ssl handshake.
     *
     * @return 0 on success , -1 on error
     */
    public int doHandShake() {
        try {
            // This first wrap of an empty buffer emits the opening handshake record and sets
            // engineResult, which the loop condition depends on.
            socketChannel.write(wrapOutgoing(emptyBuffer));
            // clear then flip leaves the buffer empty in read mode (position 0, limit 0), so the
            // compact below starts with nothing.
            netInBuffer.clear();
            netInBuffer.flip();
            while (engineResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED) {

                if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    int count = 0;
                    netInBuffer.compact();
                    // Polls the socket. After 200 failed reads with 20 ms sleeps (about 4 s), the
                    // next failed read sleeps 1 s and the handshake returns -1.
                    while (socketChannel.read(netInBuffer) < 1) {
                        if (count++ < 200) {
                            Thread.sleep(20);
                        } else {
                            Thread.sleep(1000);
                            return -1;
                        }
                    }
                    netInBuffer.flip();
                    unwrapIncoming(netInBuffer);

                    appBuffer.flip();
                    if (engineResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED) {
                        socketChannel.write(wrapOutgoing(emptyBuffer));
                    }

                    // If the last unwrap leaves the engine NOT_HANDSHAKING rather than FINISHED,
                    // the loop ends here instead of re-checking.
                    if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                        break;
                    }
                } else if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    socketChannel.write(wrapOutgoing(emptyBuffer));
                } else {
                    // Any other status waits 500 ms before it is checked again.
                    Thread.sleep(500);
                }
            }

            // Leaves appBuffer empty in read mode, so readDecrypted's first check finds no
            // leftover plaintext.
            appBuffer.clear();
            appBuffer.flip();
            return 0;
        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    /**
     * Wraps into a cleared netOutBuffer and flips it for the socket write. On BUFFER_OVERFLOW the
     * field is replaced with a buffer of twice the capacity.
     */
    private synchronized ByteBuffer wrapOutgoing(ByteBuffer buffer) throws SSLException {
        netOutBuffer.clear();
        engineResult = sslEngine.wrap(buffer, netOutBuffer);
        if (engineResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            netOutBuffer = ByteBuffer.allocate(netOutBuffer.capacity() * 2);
        }

        netOutBuffer.flip();
        return netOutBuffer;
    }

    /**
     * Unwraps records in a loop and runs delegated tasks inline. It stops on FINISHED, or on
     * BUFFER_UNDERFLOW, which leaves a partial record in buffer. The result is in write mode, so
     * callers flip it.
     */
    private synchronized ByteBuffer unwrapIncoming(ByteBuffer buffer) throws SSLException {
        Runnable task;
        appBuffer.clear();
        while (buffer.hasRemaining()) {
            engineResult = sslEngine.unwrap(buffer, appBuffer);
            if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                while ((task = sslEngine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                return appBuffer;
            } else if (engineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                return appBuffer;
            }
        }
        return appBuffer;
    }

    private void allocateBuffers(SSLSession sslSession, int bufSize) {
        // Each size is the larger of the session's size and bufSize. For example, a packet size of
        // 16709 and a bufSize of 4096 gives 16709.
        int appBufferSize = sslSession.getApplicationBufferSize()
                > bufSize
                ? sslSession.getApplicationBufferSize() : bufSize;
        int netBufferSize = sslSession.getPacketBufferSize()
                > bufSize
                ? sslSession.getPacketBufferSize() : bufSize;
        appBuffer = ByteBuffer.allocate(appBufferSize);
        netOutBuffer = ByteBuffer.allocate(netBufferSize);
        netInBuffer = ByteBuffer.allocate(netBufferSize);
    }

    public int write(ByteBuffer buffer) throws IOException {
        return socketChannel.write(wrapOutgoing(buffer));
    }

    private int readDecrypted(ByteBuffer out) throws IOException {
        int sslReadRet = 0;
        int appReadRet = 0;
        int outRem = out.remaining();
		
        // Leftover plaintext is delivered first, capped at out's room. For example, 100 bytes left
        // and 40 of room copies 40 and keeps 60.
        if (appBuffer.hasRemaining()) {
            int num = Math.min(appBuffer.remaining(),
                    outRem);
            byte[] array = new byte[num];
            appBuffer.get(array, 0, num);
            out.put(array);
            return sslReadRet + num;
        }

        // Ciphertext already in netInBuffer is unwrapped before the socket is read again.
        if (netInBuffer.hasRemaining()) {
            unwrapIncoming(netInBuffer);
            appBuffer.flip();
            appReadRet = Math.min(appBuffer.limit(), outRem);
            byte[] array = new byte[appReadRet];
            appBuffer.get(array, 0, appReadRet);
            out.put(array);
            outRem = out.remaining();
            sslReadRet += appReadRet;
            // Without underflow every record was used, so the buffer is emptied and the call
            // returns. On underflow a partial record remains and the code reads more bytes.
            if (engineResult.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                netInBuffer.clear();
                netInBuffer.flip();
                return sslReadRet;
            }
        }


        // clear when empty, otherwise compact, so a partial record stays at the front for the read
        // to extend.
        if (!netInBuffer.hasRemaining()) {
            netInBuffer.clear();
        } else {
            netInBuffer.compact();
        }

        int readCount = socketChannel.read(netInBuffer);
        // On end of stream the buffer is emptied and -1 is returned. run only logs this and keeps
        // looping.
        if (readCount == -1) {
            netInBuffer.clear();
            netInBuffer.flip();
            return -1;
        }

        netInBuffer.flip();
        unwrapIncoming(netInBuffer);
        appBuffer.flip();
        // After the flip, limit equals the number of bytes decrypted.
        appReadRet = Math.min(appBuffer.limit(), outRem);
        byte[] array = new byte[appReadRet];
        appBuffer.get(array, 0, appReadRet);
        out.put(array);
        sslReadRet += appReadRet;
        return sslReadRet;
    }

    public int available() {
        int len = 0;
        this.lock.lock();
		// While in write mode, position is the count of buffered decrypted bytes.
		int pos = readBuffer.position();
		len = pos;
		this.lock.unlock();
		return len;
    }

    /**
     * length must not exceed available(). For example, with position 50 and length 20, it copies
     * 20 bytes, compacts the remaining 30 to the front and leaves position at 30.
     */
    public byte[] read(int length) {
        byte[] data = new byte[length];
		this.lock.lock();
		int pos = readBuffer.position();
        readBuffer.flip();
        readBuffer.get(data);
		readBuffer.compact();
		readBuffer.position(pos - length);
		readBuffer.limit(readBuffer.capacity());
		lock.unlock();
        return data;
    }

    public void close() throws IOException {
        // A channel that is not connected returns at once without touching the flag.
        if (!socketChannel.isConnected()) {
            return;
        }

        this.lock.lock();
        this.closed = true;
        this.lock.unlock();
        
        // closeOutbound makes the following wrap produce the closing record. The socket is closed
        // 200 ms after it is written.
        sslEngine.closeOutbound();
        socketChannel.write(wrapOutgoing(emptyBuffer));
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.exceptionLog(e);
        }

        socketChannel.close();
    }

    @Override
    public void run() {
        while (true) {
            int readRet;
            try {
                // The lock is held for the whole readDecrypted call, so available, read and close
                // wait for each pass. The finally releases it on break too.
                lock.lock();
                if (closed){
                    break;
                }

                readRet = readDecrypted(readBuffer);
                if (readRet < 0) {
                    LogStaticWrapper.getLog().d("readRet:" + readRet);
                }
            } catch (IOException e) {
                // An I/O failure ends the reader loop.
                LogStaticWrapper.getLog().debugExceptionPrint(e);
                break;
            } finally {
                lock.unlock();
            }

        }
    }
}
