/*
 * Adapts an RXTX serial port to the ASerialPort contract. open claims the named port and sets its
 * speed, writeData sends a string converted by CommUtil, readData collects whatever bytes are
 * already waiting without blocking, and reset discards pending input. Bytes read beyond the
 * caller's limit are kept in the inherited m_uart_buffer and handed out first by the next
 * readData. open must come first because it allocates that buffer and sets the port field.
 * Failures come back as negative codes, and an I/O error closes the port.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class SerialportRxtx extends ASerialPort {
	private SerialPort serialPort;
	@Override
	public int open(String deviceName, String baudRate) {
		// A fresh 5 KB carry-over buffer on each open, so bytes left from an earlier session never
		// reach the new one.
		m_uart_buffer = new byte[5 * 1024];
		m_uart_bufferLen = 0;
		try {
			// An unknown name ends in NoSuchPortException (-4), and a port still held after the
			// 2000 ms wait ends in PortInUseException (-5).
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(deviceName);
			CommPort commPort = portIdentifier.open(deviceName, 2000);

			// Only a SerialPort takes line settings, so any other kind of port is closed again and
			// -3 is returned.
			if ((commPort instanceof SerialPort) != true) {
				commPort.close();
				return -3;
			}
			serialPort = (SerialPort)commPort;

			try {
				// A baud string that is not a number gives -1, and settings the driver rejects
				// give -2. In both cases the port is closed and the field cleared.
				serialPort.setSerialPortParams(Integer.parseInt(baudRate), 8, 1, 0);
				return 0;
			} catch (NumberFormatException e) {
				commPort.close();
				serialPort = null;
				Log.exceptionLog(e);
				return -1;
			} catch (UnsupportedCommOperationException e) {
				commPort.close();
				serialPort = null;
				Log.exceptionLog(e);
				return -2;
			}
		} catch (NoSuchPortException e) {
			Log.exceptionLog(e);
			return -4;
		} catch (PortInUseException e) {
			Log.exceptionLog(e);
			return -5;
		}
	}
	
	@Override
	public void close() {
		if (serialPort != null){
			// Event notification is switched off and the listener removed before the port is
			// closed.
			serialPort.notifyOnDataAvailable(false);
			serialPort.removeEventListener();
			serialPort.close();
			mSerialPort = null;
			m_uart_buffer = null;
			m_uart_bufferLen = 0;
		}
	}

	@Override
	public int writeData(String dataIn) {
		OutputStream out = null;
		try {
			out = serialPort.getOutputStream();
			byte[] sendBuf = null;
			sendBuf = CommUtil.getSendBuf(dataIn);
			out.write(sendBuf);
			return 0;
		} catch (IOException e) {
			Log.exceptionLog(e);
			serialPort.close();
			return -1;
		}finally {
			try {
				if(out!=null){
					out.close();
					out = null;
				}
			} catch (IOException e) {
				Log.exceptionLog(e);
				serialPort.close();
			}
		}
	}
	
	@Override
	public int readData(byte[] dataOut, int iMax) {
		InputStream in = null;

		byte[] tmpbuffer;
		int iRet = -1;
		int iCopyLen = 0;
		int iReceived = 0;
		int  ilen = 0;
		tmpbuffer = new byte[5 * 1024];
		byte[] recvbuffer = new byte[5 * 1024];
		// Carried-over bytes are served first. Example: 10 buffered and iMax 4 gives 4 copied, the
		// other 6 moved to the front, and m_uart_bufferLen set to 6.
		if(m_uart_bufferLen > 0){
			iCopyLen = (m_uart_bufferLen > iMax)?iMax:m_uart_bufferLen;
			System.arraycopy(m_uart_buffer, 0, dataOut, 0, iCopyLen);
			iReceived += iCopyLen;
			System.arraycopy(m_uart_buffer, iCopyLen, tmpbuffer, 0,m_uart_bufferLen - iCopyLen);
			Arrays.fill(m_uart_buffer, 0,m_uart_buffer.length,(byte)0);
			System.arraycopy(tmpbuffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= iCopyLen;

		}

		// When the carry-over alone fills the request, the port is not read at all.
		if (iReceived == iMax) {
			return iReceived;
		}
		Arrays.fill(tmpbuffer, 0,tmpbuffer.length,(byte)0);
		try {
			in = serialPort.getInputStream();
			iRet =  in.available();
			// Only the count that available() reports is read, so this never blocks. It stops when
			// nothing is waiting or when the 5 KB recvbuffer is full.
			while (iRet != 0 && ilen < recvbuffer.length){
				tmpbuffer = new byte[Math.min(iRet, recvbuffer.length - ilen)];
				int icnt = 0;
				icnt = in.read(tmpbuffer);
				if(icnt > 0){
					System.arraycopy(tmpbuffer, 0, recvbuffer, ilen, icnt);
					ilen += icnt;
				}
				iRet = in.available();
			}
		}catch (IOException e) {
			serialPort.close();
			Log.exceptionLog(e);
			return -1;
		}finally {
			try {
				if(in!=null){
					in.close();
					in = null;
				}
			} catch (IOException e) {
				Log.exceptionLog(e);
				serialPort.close();
			}
		}

		if(iRet < 0){
			return -1;
		}

		// When everything fits, the new bytes go after the carried-over ones and the combined
		// count is returned.
		if((ilen + iReceived) <= iMax){
			System.arraycopy(recvbuffer, 0, dataOut, iReceived, ilen);
			return ilen + iReceived ;
		}

		// Otherwise only the remaining room is filled and the surplus is saved for the next call.
		// Example: iReceived 0, iMax 100 and ilen 150 copy 100, keep 50 in m_uart_buffer, and
		// return 100.
		int len = ((iMax - iReceived) > dataOut.length)? dataOut.length : iMax - iReceived;
		System.arraycopy(recvbuffer, 0, dataOut, iReceived, len);
		m_uart_bufferLen = ilen - len;
		Arrays.fill(m_uart_buffer, 0,m_uart_buffer.length,(byte)0);
		System.arraycopy(recvbuffer, len, m_uart_buffer, 0,m_uart_bufferLen);
		return iMax;
	}

	@Override
	public void reset() {
		// Input is read and dropped in 5 KB chunks until available() reports zero. A failed read
		// stops the loop, and a failed available() also ends it.
		int bufferLen;
		byte[] tmp = new byte[5 * 1024];
		InputStream in = null;
		try {
			in = serialPort.getInputStream();
		} catch (IOException e) {
			serialPort.close();
			Log.exceptionLog(e);
		}
		bufferLen = 0;
		try {
			if (in != null) {
				bufferLen = in.available();
			}
		} catch (IOException e) {
			serialPort.close();
			Log.exceptionLog(e);
		}
		while (bufferLen != 0) {
			try {
				if (in != null) {
					int iCnt = 0;
					iCnt = in.read(tmp);
				}
			} catch (IOException e) {
				serialPort.close();
				Log.exceptionLog(e);
				break;
			}
			try {
				if (in != null) {
					bufferLen = in.available();
				}
			} catch (IOException e) {
				serialPort.close();
				Log.exceptionLog(e);
				bufferLen = 0;
			}
		}
	}

}
