/*
 * Adapts a jSerialComm port to the ASerialPort contract, with fixed 8 data bits, 1 stop bit and
 * parity 0. Unlike the RXTX adapter it keeps no carry-over buffer: readData passes straight to
 * readBytes. Write and drain failures call close(), which acts only while the port is open.
 */
package com.pax.poslink.uart;

import com.fazecast.jSerialComm.SerialPort;
import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Serialport_windows extends ASerialPort {
	private SerialPort serialPortJ;
	private final static int DATABITS = 8;
	private final static int STOPBITS = 1;
	private final static int PARITY = 0;

	@Override
	public int open(String deviceName, String baudRate) {
		serialPortJ = SerialPort.getCommPort(deviceName);
		boolean isOpen = serialPortJ.openPort(200);
		if (!isOpen) {
			// Any failure to open the named port is reported as -4.
			return -4;
		}
		// A baud string that is not a number throws NumberFormatException out of open instead of
		// returning a code.
		serialPortJ.setComPortParameters(Integer.parseInt(baudRate), DATABITS, STOPBITS, PARITY);
		return 0;
	}

	@Override
	public void close() {
		// On a port that was never opened or is already closed, close does nothing.
		if (serialPortJ != null && serialPortJ.isOpen()) {
			serialPortJ.removeDataListener();
			serialPortJ.closePort();
			mSerialPort = null;
		}
	}

	@Override
	public int writeData(String dataIn) {
		OutputStream out = null;
		byte[] sendBuf;
		try {
			out = serialPortJ.getOutputStream();
			sendBuf = CommUtil.getSendBuf(dataIn);
			out.write(sendBuf);
			return 0;
		} catch (IOException e) {
			Log.exceptionLog(e);
			close();
			return -1;
		} finally {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (IOException e) {
				Log.exceptionLog(e);
				close();
			}
		}
	}

	@Override
	public int readData(byte[] dataOut, int iMax) {
		// The readBytes count is returned as is. The caller treats a negative value as an error
		// and zero as nothing received yet.
		return serialPortJ.readBytes(dataOut, iMax);
	}

	@Override
	public void reset() {
		// Pending input is read and discarded until available() reports zero or an I/O error ends
		// the loop.
		int bufferLen;
		byte[] tmp = new byte[5 * 1024];
		InputStream in = null;
		bufferLen = 0;
		try {
			in = serialPortJ.getInputStream();
			if (in != null) {
				bufferLen = in.available();
			}
		} catch (IOException e) {
			close();
			Log.exceptionLog(e);
		}
		while (bufferLen != 0) {
			try {
				if (in != null) {
					int iCnt = 0;
					iCnt = in.read(tmp);
				}
			} catch (IOException e) {
				close();
				Log.exceptionLog(e);
				break;
			}
			try {
				if (in != null) {
					bufferLen = in.available();
				}
			} catch (IOException e) {
				close();
				Log.exceptionLog(e);
				bufferLen = 0;
			}
		}
	}
}
