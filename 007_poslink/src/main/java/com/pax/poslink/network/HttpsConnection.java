package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteEncoder;
import com.pax.poslink.util.LogStaticWrapper;

public class HttpsConnection extends SSLConnection {

	public HttpsConnection(String ip, int port, int timeOut) {
		super(ip, port, timeOut);
	}

	public HttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
		super(ip, port, timeOut, log);
	}

	@Override
	public void send(String buf) {
		String encodedJson = null;
		try {
			encodedJson = BASE64Encoder.encode(ByteEncoder.encode(buf));
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		String sendJson = "https://" + ip + ":" + port + "?" + encodedJson;
		// Logs the raw payload; SSLConnection.send skips logging for this subclass, so it appears
		// once.
		getLog().v(Log.convert2Hex(buf, 0));
		super.send(sendJson);
	}

}
