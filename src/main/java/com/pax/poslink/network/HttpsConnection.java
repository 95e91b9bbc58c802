package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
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
		byte[] sendBuf = null;
		String base64 = null;
		try {
			sendBuf = CommUtil.getSendBuf(buf);
			base64 = BASE64Encoder.encode(sendBuf);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		
        String urlNameString = "https://" + ip + ":" + port + "?" + base64; 
        // The raw buffer is logged here because SSLConnection.send skips its hex log for
        // HttpsConnection instances.
        getLog().v(Log.convert2Hex(buf, 0));
        super.send(urlNameString);
	}
}
