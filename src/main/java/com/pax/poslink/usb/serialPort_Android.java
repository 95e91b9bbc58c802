/*
 * Implements ASerialPort over DevicePort: open maps the port name and baud rate to a DevicePort
 * setting, writeData sends a packet framed by CommUtil.getSendBuf, and readData serves bytes left
 * over from the previous read before reading the port, saving any excess in the inherited
 * m_uart_buffer.
 */
package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.DevicePort;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.Arrays;

/**
 * Serial port(UART) operations depended on Android APIs
 *
 * @see ASerialPort
 * 
 */
public class serialPort_Android extends ASerialPort {
	private DevicePort serialPort;
	private Context context;

	/**
	 * constructor
	 *
	 * @param c context; its application context is kept
	 */
	public serialPort_Android(Context c) {
		this.context = c.getApplicationContext();
	}

	/**
	 * Names match case-insensitively; any unknown name gets the same type as COM1.
	 */
	private static byte toPortType(String portName) {
		switch (portName.toUpperCase()) {
			case "PINPAD":
				return 3;
			case "COM1":
				return 0;
			case "COM2":
				return 1;
			default:
				return 0;
		}
	}

	@Override
	public int open(String deviceName, String baudrate) {
		serialPort = new DevicePort(context, toPortType(deviceName));
		// Builds, for example, "9600,8,n,1" for baud "9600"; a non-numeric baud throws
		// NumberFormatException.
		String portSt = Integer.parseInt(baudrate) + "," + 8 + /*8 data_bits*/",n,"/*no parity*/ + 1/*1 stop_bits*/;
		int ret = serialPort.open(portSt);
		LogStaticWrapper.getLog().v("Open ret=" + ret);
		return ret;
	}

	@Override
	public void close() {
		if (serialPort != null) {
			serialPort.close();
			mSerialPort = null;
			// Dropping the cached byte count keeps leftover bytes from being returned after a
			// reopen.
			m_uart_bufferLen = 0;
			serialPort = null;
		}
	}

	@Override
	public int writeData(String dataIn) {
		int iLen = -1;
		try {
			byte[] packet = CommUtil.getSendBuf(dataIn);
			serialPort.send(packet);
			// Success returns 0, not the byte count.
			iLen = 0;
		} catch (IOException e) {
			Log.exceptionLog(e);
			serialPort.close();
		}
		return iLen;
	}

	@Override
	public int readData(byte[] dataOut, int iMax) {
		byte[] tmpBuffer = new byte[1024];
		int dataLen = 0;

		// Example: with 10 cached bytes and iMax 4, 4 are returned and the other 6 are moved to
		// the front of the cache without reading the port.
		int cachedLen = m_uart_bufferLen;
		if (cachedLen > 0) {
			if (cachedLen > iMax) {
				cachedLen = iMax;
			}

			System.arraycopy(m_uart_buffer, 0, dataOut, 0, cachedLen);
			dataLen += cachedLen;
			// The rest of the cache is shifted to the front; only the m_uart_bufferLen - cachedLen
			// bytes not yet handed out are copied.
			System.arraycopy(m_uart_buffer, cachedLen, tmpBuffer, 0, m_uart_bufferLen - cachedLen);

			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmpBuffer, 0, m_uart_buffer, 0, m_uart_bufferLen - cachedLen);
			m_uart_bufferLen -= cachedLen;
		}

		if (dataLen == iMax) {
			return dataLen;
		}

		byte[] byOut = serialPort.receive(iMax, 500);
		if (byOut.length < 0) {
			return -1;
		}

		if (dataLen + byOut.length <= iMax) {
			System.arraycopy(byOut, 0, dataOut, dataLen, byOut.length);
			return dataLen + byOut.length;
		}

		// Example: with 2 cached bytes, iMax 8 and 8 received bytes, 6 are copied out and the
		// remaining 2 become the new cache.
		System.arraycopy(byOut, 0, dataOut, dataLen, iMax - dataLen);
		m_uart_bufferLen = byOut.length - (iMax - dataLen);

		Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
		System.arraycopy(byOut, iMax - dataLen, m_uart_buffer, 0, m_uart_bufferLen);
		return iMax;
	}

	@Override
	public void reset() {
		serialPort.reset();
	}
}
