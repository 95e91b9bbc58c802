/*
 * Layers TLS over a SocketChannel with an SSLEngine in client mode. Callers construct it, call
 * doHandShake, then run run() on its own thread, which keeps decrypting incoming data into the
 * shared total buffer. available and read(int) drain that buffer under lock4read, and close stops
 * the loop before sending the closing record. wrap and unwrap both overwrite the shared result
 * field, which doHandShake and the private read then inspect, so each status check refers to the
 * most recent engine call.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.NullX509TrustManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

class SSLSocketChannel implements Runnable {

	/**
	 * An empty source for wrap, so the engine emits only handshake or closing records and no
	 * application data.
	 */
	private ByteBuffer dummy = ByteBuffer.allocate(0);
	private SocketChannel sc = null;
	private SSLEngine sslEngine;
	private SSLEngineResult result;

	private ByteBuffer appInBuffer;
	private ByteBuffer netOutBuffer;
	private ByteBuffer netInBuffer;

	private boolean isDone = false;
	private Lock lock4read = new ReentrantLock();
	/**
	 * Kept in write mode: position is the count of decrypted bytes waiting to be taken by
	 * read(int).
	 */
	private ByteBuffer total = null;

	public SSLSocketChannel(SocketChannel sc, int bufSize) {
		total = ByteBuffer.allocate(bufSize);

		this.sc = sc;
		try {
			SSLContext sslContext = SSLContext.getInstance("");
			sslContext.init(null, new TrustManager[] { new NullX509TrustManager() }, new SecureRandom());

			this.sslEngine = sslContext.createSSLEngine();
			this.sslEngine.setUseClientMode(true);
			this.sslEngine.setEnableSessionCreation(true);

			// initial buffers
			SSLSession session = this.sslEngine.getSession();
			// Buffers are sized from the session's packet and application maxima so one whole
			// record fits; a failure here is only logged, leaving these fields null.
			createBuffers(session);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}

	public int doHandShake() throws IOException {
		try {

			// This first wrap produces the opening handshake message and sets result, which the
			// loop condition needs before its first check.
			sc.write(wrap(dummy));
			// Clear then flip leaves netInBuffer empty in read mode, so the compact below starts
			// filling from zero.
			netInBuffer.clear();
			netInBuffer.flip();
			while (result.getHandshakeStatus() != HandshakeStatus.FINISHED) {
				if (result.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
					int count = 0;
					netInBuffer.compact();
					// Polls every 20 ms; after 201 empty reads, roughly four seconds, the
					// handshake fails with -1.
					while (sc.read(netInBuffer) < 1) {
						if (count++ >= 200) {
							Thread.sleep(1000);
							return -1;
						}
						Thread.sleep(20);
					}
					netInBuffer.flip();
					unwrap(netInBuffer);
					appInBuffer.flip();

					if (result.getHandshakeStatus() != HandshakeStatus.FINISHED) {
						sc.write(wrap(dummy));
					}
					if (result.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
						break;
					}
				} else if (result.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
					sc.write(wrap(dummy));
				} else {
					Thread.sleep(500);
				}
			}
			// Leaves appInBuffer empty in read mode so the first read does not return stale
			// handshake output.
			appInBuffer.clear();
			appInBuffer.flip();
		} catch (Exception e) {
			Log.exceptionLog(e);
			return -1;
		}
		return 0;
	}

	private synchronized ByteBuffer wrap(ByteBuffer appData) throws SSLException {
		netOutBuffer.clear();
		result = sslEngine.wrap(appData, netOutBuffer);

		netOutBuffer.flip();
		return netOutBuffer;
	}

	private synchronized ByteBuffer unwrap(ByteBuffer netData) throws SSLException {

		appInBuffer.clear();
		// Stops when input runs out, the handshake finishes, or only a partial record is left
		// (underflow) to wait for more bytes; delegated tasks run inline on this thread.
		while (netData.hasRemaining()) {
			result = sslEngine.unwrap(netData, appInBuffer);

			if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = sslEngine.getDelegatedTask()) != null) {
					task.run();
				}
			} else if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
				break;
			} else {
				if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
					break;
				}
			}
		}
		return appInBuffer;
	}

	private void createBuffers(SSLSession session) {
		int appBufferMax = session.getApplicationBufferSize();
		int netBufferMax = session.getPacketBufferSize();

		appInBuffer = ByteBuffer.allocate(appBufferMax);
		netOutBuffer = ByteBuffer.allocate(netBufferMax);
		netInBuffer = ByteBuffer.allocate(netBufferMax);
	}

	public int write(ByteBuffer src) throws IOException {
		return sc.write(wrap(src));
	}

	/**
	 * Serves leftover decrypted bytes first, then buffered network bytes, and only then reads the
	 * socket; returns -1 at end of stream.
	 */
	private int read(ByteBuffer dst) throws IOException {
		int amount = 0;
		byte[] tmp = null;

		if (appInBuffer.hasRemaining()) {
			int limit = Math.min(appInBuffer.remaining(), dst.remaining());
			tmp = new byte[limit];
			appInBuffer.get(tmp, 0, limit);
			dst.put(tmp);
			amount += limit;
			return amount;
		}
		if (netInBuffer.hasRemaining()) {

			unwrap(netInBuffer);
			appInBuffer.flip();

			int limit = Math.min(appInBuffer.limit(), dst.remaining());
			tmp = new byte[limit];
			appInBuffer.get(tmp, 0, limit);
			dst.put(tmp);
			amount += limit;

			// On underflow the partial record stays buffered and the code falls through to read
			// more from the socket.
			if (result.getStatus() != Status.BUFFER_UNDERFLOW) {
				netInBuffer.clear();
				netInBuffer.flip();
				return amount;
			}
		}
		if (!netInBuffer.hasRemaining()) {
			netInBuffer.clear();
		} else {
			// Moves an unconsumed partial record to the front so new socket bytes append after it.
			netInBuffer.compact();
		}

		if (sc.read(netInBuffer) == -1) {
			netInBuffer.clear();
			netInBuffer.flip();
			return -1;
		}

		netInBuffer.flip();
		unwrap(netInBuffer);
		appInBuffer.flip();

		int limit = Math.min(appInBuffer.limit(), dst.remaining());
		tmp = new byte[limit];
		appInBuffer.get(tmp, 0, limit);
		dst.put(tmp);
		amount += limit;

		return amount;
	}

	public int available() {
		int len = 0;
		lock4read.lock();
		len = total.position();
		lock4read.unlock();
		return len;
	}

	/**
	 * size must not exceed available(), or ByteBuffer.get throws BufferUnderflowException.
	 */
	public byte[] read(int size) {
		byte[] tmp = new byte[size];
		lock4read.lock();
		total.flip();
		total.get(tmp);
		total.compact();
		lock4read.unlock();
		return tmp;
	}

	public void close() throws IOException {
		if (!sc.isConnected()) {
			return;
		}
		lock4read.lock();
		isDone = true;
		lock4read.unlock();
		sslEngine.closeOutbound();
		// After closeOutbound this wrap yields the close notification, and the pause gives it time
		// to be sent.
		sc.write(wrap(dummy));
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.exceptionLog(e);
		}
		sc.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Each read into total happens under the lock, so consumers and close never see
				// total mid-update.
				lock4read.lock();
				if (isDone) {
					lock4read.unlock();
					break;
				}
				read(total);
				lock4read.unlock();
			}
		} catch (IOException e) {
			lock4read.unlock();
			Log.exceptionLog(e);
		}
	}
}
