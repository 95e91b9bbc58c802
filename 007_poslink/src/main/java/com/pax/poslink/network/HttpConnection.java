package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteEncoder;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

/**
 * @see TcpConnection
 */
public class HttpConnection extends TcpConnection {
	public HttpConnection(String ip, int port, int timeOut) {
		super(ip, port, timeOut);
	}

	public HttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
		super(ip, port, timeOut, log);
	}

	@Override
	public void send(String buf) throws IOException {

		byte[] reqBytes = ByteEncoder.encode(buf);
		String encodedJson = BASE64Encoder.encode(reqBytes);

		String sendJson = "http://" + ip + ":" + port + "?" + encodedJson;

		// Logs the original payload, not the URL; TcpConnection.send skips its own log for this
		// class, so each message is logged once.
		getLog().v(Log.convert2Hex(buf, 0));
		super.send(sendJson);
	}
}
