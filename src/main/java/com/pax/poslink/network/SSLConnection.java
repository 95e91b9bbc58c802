/*
 * Talks to a host over a TLSv1.2 socket through SSLSocketClient, using NullX509TrustManager for
 * certificates. connect must succeed first: it creates the socket client, which reset, send, ready
 * and receive all dereference, and close sets it back to null. receive polls ready() and reads one
 * byte at a time into a list until data arrives or the timeOut passed to the constructor elapses.
 * It then copies the bytes into the caller's array.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLConnection extends IConnection {
	protected final String ip;
	protected final int port;
	protected final int timeOut;
	private SSLSocketClient sslSocketChannel = null;

	public SSLConnection(String ip, int port, int timeOut) {
		this(ip, port, timeOut, null);
	}

    public SSLConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
		this.mLog = log;
    }

	@Override
	public int connect() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, new TrustManager[] { new NullX509TrustManager() }, new SecureRandom());
			sslSocketChannel = new SSLSocketClient(sslContext);
			// An UnknownHostException is caught first and mapped to IP_FORMAT_ERROR. Other
			// failures map to CONNECT_ERROR.
			sslSocketChannel.connect(ip, port, timeOut);
			getLog().v("ip:"+ ip + " port:" + port);
		} catch (UnknownHostException e) {
			getLog().e("Unknown Host="+ ip);
			return IP_FORMAT_ERROR;
		} catch (IOException e) {
			getLog().exceptionLog(e);
			return CONNECT_ERROR;
		} catch (Exception e) {
			getLog().exceptionLog(e);
			return CONNECT_ERROR;
		}
		return CONNECTTED;
	}

	@Override
	public void reset() {
		sslSocketChannel.reset();
	}

	@Override
	public void send(String buf) {
		// HttpsConnection has already logged its raw buffer, so the URL is not logged here again.
		if (!(this instanceof HttpsConnection))
			getLog().v(Log.convert2Hex(buf, 0));
		try {
			byte[] sendBuf = CommUtil.getSendBuf(buf);
			sslSocketChannel.write(sendBuf);
		} catch (IOException e) {
			// Write failures are logged and not thrown, so callers cannot see that a send failed.
			Log.exceptionLog(e);
		}
	}

	@Override
	public int receive(byte[] buffer, int offset, int length) {
		super.receive(buffer, offset, length);
		ArrayList<Byte> byteArrayList = new ArrayList<Byte>(4096);

		// On a negative code, TIME_OUT or CONNECT_ERROR, the caller's buffer is left untouched.
		int ret = receive(length, timeOut, byteArrayList);
		if (ret < 0)
			return ret;

		// The caller's array must hold at least offset plus the returned count.
		for (int i = 0; i < byteArrayList.size(); ++i) {
			buffer[offset + i] = byteArrayList.get(i);
		}

		return ret;
	}

	@Override
	public boolean ready() {
		return sslSocketChannel.available();
	}

	/**
	 * Returns once a pass collects any bytes, so it can return fewer than expectLen. For example,
	 * with expectLen 10 and 4 bytes ready, it returns 4. It retries without sleeping until the
	 * timeout, then returns TIME_OUT. An expectLen of 0 returns 0 without reading.
	 */
	private int receive(int expectLen, int timeout, List<Byte> recv) {
		if (expectLen == 0)
			return expectLen;

		long start = System.currentTimeMillis();
		while (!isTimeout(start, timeout)) {
			try {
				while (ready() && recv.size() < expectLen) {
					ArrayUtil.addByteArray(recv, sslSocketChannel.read(1));
				}
			} catch (Exception e) {
				getLog().exceptionLog(e);
				e.printStackTrace();
				return CONNECT_ERROR;
			}

			if (recv.size() != 0)
				return recv.size();
		}

		return TIME_OUT;
	}

	/**
	 * The timeout has not passed while elapsed time is at most timeout. With timeout 5000, an
	 * elapsed 5000 ms still counts as not timed out.
	 */
	private static boolean isTimeout(long start, int timeout) {
		if (timeout >= System.currentTimeMillis() - start)
			return false;
		return true;
	}

	@Override
	public void close() throws IOException {
		if (sslSocketChannel != null) {
			sslSocketChannel.close();
			sslSocketChannel = null;
		}
	}

}
