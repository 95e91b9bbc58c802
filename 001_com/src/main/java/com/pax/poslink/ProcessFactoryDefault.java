/*
 * Builds the process object for a connection type name. "UART" wraps a serial UartConnection in
 * ProcessWithCable. "TCP" and "SSL" get ProcessWithSocket, and "HTTP" and "HTTPS" get
 * ProcessWithHttp, each built from the same destination IP, port and timeout taken from the
 * settings.
 */
package com.pax.poslink;

import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;

public class ProcessFactoryDefault {

	public ProcessBase create(String type, CommSetting setting) {
		ProcessBase processbase = null;

		// Names are matched case-sensitively; any other name falls through every branch, and
		// create then returns null.
		if (type.equals("UART")) {
			processbase = new ProcessWithCable(new UartConnection(
					setting.getSerialPort(), setting.getBaudRate()));
		} else {
			String DestIP = setting.getDestIP();
			int DestPortNum = 0;
			try {
				// A port that is null or not numeric leaves DestPortNum at 0.
				DestPortNum = Integer.parseInt(setting.getDestPort());
			} catch (NumberFormatException e) {
			}
			int TimeOut = 120000;
			String timeOut = setting.getTimeOut();
			try {
				// A timeout that is null or not numeric keeps the default of 120000.
				TimeOut = Integer.parseInt(timeOut);
			} catch (NumberFormatException e) {
			}
			
			if (type.equals("TCP")) {
				processbase = new ProcessWithSocket(new TcpConnection(DestIP,
						DestPortNum, TimeOut));
			} else if (type.equals("SSL")) {
				processbase = new ProcessWithSocket(new SSLConnection(DestIP,
						DestPortNum, TimeOut));
			} else if (type.equals("HTTP")) {
				processbase = new ProcessWithHttp(new HttpConnection(DestIP,
						DestPortNum, TimeOut));
			} else if (type.equals("HTTPS")) {
				processbase = new ProcessWithHttp(new HttpsConnection(DestIP,
						DestPortNum, TimeOut));
			}
		}

		return processbase;
	}
}
