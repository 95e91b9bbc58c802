package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

/**
 * Adapter for the VR7000 device class, loaded by reflection through a separate class loader.
 */
class serialPort_VR7000 extends ASerialPort {
	public serialPort_VR7000() {
		try {
			// If loading fails, the exception is only logged and every later call fails inside its
			// own try block.
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000);
			SerialCom = classLoader.loadClass("jp.co.casio.vx.framework.device.SerialCom");
			DeviceCommon = classLoader.loadClass("jp.co.casio.vx.framework.device.DeviceCommon");



		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}

	@Override
	public int open(String com, String baudRate) {
		int iRet = 0;
		try {
			int iCom = 0;
			// Default of 9600 is used for any baud rate not listed in the switch.
			int iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_9600").get(SerialCom);

			mSerialPort = SerialCom.newInstance();
			m_uart_buffer = new byte[1024];
			// Only COM1 to COM6, in all upper or all lower case, are accepted; others return -1
			// with the fields cleared.
			if (com.compareTo("COM1") == 0 || com.compareTo("com1") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM1").get(SerialCom);
			else if (com.compareTo("COM2") == 0 || com.compareTo("com2") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM2").get(SerialCom);
			else if (com.compareTo("COM3") == 0 || com.compareTo("com3") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM3").get(SerialCom);
			else if (com.compareTo("COM4") == 0 || com.compareTo("com4") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM4").get(SerialCom);
			else if (com.compareTo("COM5") == 0 || com.compareTo("com5") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM5").get(SerialCom);
			else if (com.compareTo("COM6") == 0 || com.compareTo("com6") == 0)
				iCom = (int) SerialCom.getField("SERIAL_TYPE_COM6").get(SerialCom);
			else {
				mSerialPort = null;
				m_uart_buffer = null;
				return -1;
			}

			// A non-numeric baudRate throws here and falls through to the catch, which returns -1.
			switch (Integer.parseInt(baudRate)) {
				case 1200:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_1200").get(SerialCom);
					break;
				case 2400:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_2400").get(SerialCom);
					break;
				case 4800:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_4800").get(SerialCom);
					break;
				case 9600:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_9600").get(SerialCom);
					break;
				case 14400:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_14400").get(SerialCom);
					break;
				case 19200:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_19200").get(SerialCom);
					break;
				case 38400:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_38400").get(SerialCom);
					break;
				case 115200:
					// 115200 maps to the constant named SERIAL_BOUDRATE_115000.
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_115000").get(SerialCom);
					break;
				default:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_9600").get(SerialCom);
					break;
			}

			method = SerialCom.getDeclaredMethod("open", int.class, int.class, String.class);
			iRet = (int) method.invoke(mSerialPort, iCom, (int) DeviceCommon.getField("DEVICE_MODE_COMMON").get(DeviceCommon), DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon));
			if (iRet < 0) {
				mSerialPort = null;
				m_uart_buffer = null;
				return -2;
			}
			method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
			// Unlike the VR100 class, connectCom here returns an int, and a negative value means
			// failure.
			iRet = (int) method.invoke(mSerialPort, iBaudRate,
					(int) SerialCom.getField("SERIAL_BITLEN_8").get(SerialCom),
					(int) SerialCom.getField("SERIAL_PARITY_NON").get(SerialCom),
					(int) SerialCom.getField("SERIAL_STOP_1").get(SerialCom),
					(int) SerialCom.getField("SERIAL_FLOW_NON").get(SerialCom));
			if (iRet >= 0) {
				return 0;
			} else {
				mSerialPort = null;
				m_uart_buffer = null;
				return -3;
			}

		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		// Reached only after an exception, which is reported as failure.
		mSerialPort = null;
		m_uart_buffer = null;
		return -1;
	}

	@Override
	public void close() {
		try {
			// The null check makes close harmless when the port is not open or is already closed.
			if (mSerialPort != null) {
				method = SerialCom.getDeclaredMethod("disconnectCom");
				method.invoke(mSerialPort);

				method = SerialCom.getDeclaredMethod("close");
				method.invoke(mSerialPort);
				mSerialPort = null;
				m_uart_buffer = null;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
		}

	}

	/**
	 *
	 * @param dataIn bytes want to write out
	 * @return If the method succeed, the return value is 0.
	 */
	@Override
	public int writeData(String dataIn) {

		byte[] buffer = dataIn.getBytes();

		int iRet = 0;

		try {
			method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
			method.invoke(mSerialPort, buffer, buffer.length);

			method = SerialCom.getDeclaredMethod("getEndStatus");
			iRet = (int) method.invoke(mSerialPort);

			// Success depends only on getEndStatus being 0; exceptions also give -1.
			if (iRet == 0) {
				return 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		return -1;

	}

	/**
	 *
	 * @param dataOut Incoming bytes want to read
	 * @param iMax Maximum number need to read
	 * @return Returns the number of bytes actually read
	 */
	@Override
	public int readData(byte[] dataOut, int iMax) {
		// Returns stored bytes first, then does one port read; any excess from that read is kept
		// for the next call.
		int iCopyLen = 0;
		int iReceived = 0;
		byte[] tmpbuffer = new byte[1024];

		//read buffer
		if (m_uart_bufferLen > 0) {
			// Example: 50 stored bytes and iMax 20 copies 20 and leaves 30.
			iCopyLen = m_uart_bufferLen > iMax ? iMax : m_uart_bufferLen;
			System.arraycopy(m_uart_buffer, 0, dataOut, 0, iCopyLen);
			iReceived += iCopyLen;

			//remove the read data from the buffer
			System.arraycopy(m_uart_buffer, iCopyLen, tmpbuffer, 0, m_uart_bufferLen - iCopyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmpbuffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= iCopyLen;
		}
		if (iReceived == iMax) {//The data in the buffer can perform a need for output, exit
			return iReceived;
		}

		//read uart
		Arrays.fill(tmpbuffer, 0, tmpbuffer.length, (byte) 0);
		int iRet = -1;
		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			iRet = (int) method.invoke(mSerialPort, tmpbuffer);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}

		// iRet stays -1 when the reflective call throws, so exceptions are reported as read
		// errors.
		if (iRet < 0) //read error
		{
			return -1;
		} else if (iRet + iReceived <= iMax) {//UART data can meet the requirements of the output, exit directly
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iRet);
			return iRet + iReceived;
		} else {// data in uart can not meet the requirements, stored in the buffer in uart remaining data
			int len = iMax - iReceived;
			// Caps the copy at dataOut.length; the uncopied rest of tmpbuffer is counted into
			// m_uart_bufferLen.
			len = len > dataOut.length ? dataOut.length : len;
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, len);
			// Example: iRet 120, iReceived 0, iMax 100 keeps 20 bytes stored.
			m_uart_bufferLen = iRet - len;
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmpbuffer, len, m_uart_buffer, 0, m_uart_bufferLen);
			return iMax;
		}
	}

	@Override
	public void reset() {
		// Drains pending input with one 5120-byte read whose data is discarded; the status call
		// clears the end status. The carry-over is emptied as well.
		m_uart_bufferLen = 0;
		byte[] tmp = new byte[5120];
		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			method.invoke(mSerialPort, tmp);

			method = SerialCom.getDeclaredMethod("getEndStatus");
			method.invoke(mSerialPort);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}
}
