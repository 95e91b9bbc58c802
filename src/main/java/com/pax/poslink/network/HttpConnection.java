package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class HttpConnection extends TcpConnection {

	public HttpConnection(String ip, int port, int timeOut) {
		super(ip, port, timeOut);
	}

	public HttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
		super(ip, port, timeOut, log);
	}
	
	@Override
	public void send(String buf) throws IOException {
		byte[] sendbuf = CommUtil.getSendBuf(buf);
		String base64 = BASE64Encoder.encode(sendbuf);
		
        String urlNameString = "http://" + ip + ":" + port + "?" + base64; 
        // The hex log is written here from the raw buffer, because TcpConnection.send skips its
        // own hex log for this subclass.
        getLog().v(Log.convert2Hex(buf, 0));
        super.send(urlNameString);
	}
}
