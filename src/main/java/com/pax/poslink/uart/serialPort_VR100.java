/*
 * Drives a serial port on a device whose SerialCom and DeviceCommon classes are loaded at
 * construction through an external class loader and used entirely by reflection. open maps the
 * port name and baud rate onto that class's constants, then opens and connects with 8 data bits,
 * no parity, one stop bit and no flow control. Any failure clears the port handle and buffer and
 * returns -1, -2 or -3. readData serves bytes first from a carry-over buffer filled when an
 * earlier device read returned more than the caller asked for, then from one device read.
 * writeData, readData and reset act on the handle that open creates.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

class serialPort_VR100 extends ASerialPort {

	/**
	 * If the loader or either class lookup throws, the exception is only logged; open then fails
	 * in its own catch block and returns -1.
	 */
	public serialPort_VR100() {
		try {
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
			SerialCom = classLoader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
			DeviceCommon = classLoader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");

		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		
	}

	/**
	 * @param com      Name of port to open
	 * @param baudRate BaudRate of port to set
	 * @return If the method succeed, the return value is 0.
	 */
	@Override
	public int open(String com, String baudRate) {
		int iRet = 0;
		try {
			int iCom = 0;
			// 9600 is read as a starting value before the port name is checked; the switch below
			// always overwrites it.
			int iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_9600").get(SerialCom);

			mSerialPort = SerialCom.newInstance();
			// Each open allocates a fresh 1024-byte carry-over buffer, into which readData stores
			// surplus device bytes.
			m_uart_buffer = new byte[1024];
			// Only the exact all-upper or all-lower spellings match, so "Com1" falls through to
			// the else branch and returns -1.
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
				// Clearing both fields keeps close from acting on a handle that was never opened.
				mSerialPort = null;
				m_uart_buffer = null;
				return -1;
			}

			// A non-numeric baudRate throws here and lands in the catch below, which returns -1.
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
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_115000").get(SerialCom);
					break;
				default:
					iBaudRate = (int) SerialCom.getField("SERIAL_BOUDRATE_9600").get(SerialCom);
					break;
			}

			method = SerialCom.getDeclaredMethod("open", int.class, int.class, String.class);
			// The device open takes the port constant, the common device mode and the local-host
			// value; any negative result is mapped to -2.
			iRet = (int) method.invoke(mSerialPort, iCom, (int) DeviceCommon.getField("DEVICE_MODE_COMMON").get(DeviceCommon), DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon));
			if (iRet < 0) {
				mSerialPort = null;
				m_uart_buffer = null;
				return -2;
			}

			method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
			// connectCom reports success as a boolean, and false is mapped to -3.
			boolean bRet = (boolean) method.invoke(mSerialPort, iBaudRate,
					(int) SerialCom.getField("SERIAL_BITLEN_8").get(SerialCom),
					(int) SerialCom.getField("SERIAL_PARITY_NON").get(SerialCom),
					(int) SerialCom.getField("SERIAL_STOP_1").get(SerialCom),
					(int) SerialCom.getField("SERIAL_FLOW_NON").get(SerialCom));
			if (bRet == true) {
				return 0;
			} else {
				mSerialPort = null;
				m_uart_buffer = null;
				return -3;
			}

		} catch (Exception e) {
			Log.exceptionLog(e);
			mSerialPort = null;
			m_uart_buffer = null;
		}
		// Reached only after an exception, which is then reported as failure.
		return -1;
	}

	@Override
	public void close() {
		try {
			if (mSerialPort != null) {
				// Disconnect runs before close; the handle and buffer are cleared only after both
				// calls return, so if either throws they stay set.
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
	 * @param dataIn The bytes want to write out
	 * @return If the method succeed, the return value is 0.
	 */
	@Override
	public int writeData(String dataIn) {

		// getBytes uses the platform default charset, so the byte count for non-ASCII text depends
		// on it.
		byte[] buffer = dataIn.getBytes();

		int iRet = 0;

		try {
			method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
			method.invoke(mSerialPort, buffer, buffer.length);

			method = SerialCom.getDeclaredMethod("getEndStatus");
			// The writeData call's own return value is ignored; success is judged only by this
			// status, and any nonzero value gives -1.
			iRet = (int) method.invoke(mSerialPort);

			if (iRet != 0) {
				return -1;
			}
			return 0;
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		return -1;

	}

	/**
	 * @param dataOut Incoming bytes want to read
	 * @param iMax    Maximum number need to read
	 * @return Returns the number of bytes actually read
	 */
	@Override
	public int readData(byte[] dataOut, int iMax) {
		// Returns from 0 to iMax bytes, or -1 when the device read fails or throws.
		int iCopyLen = 0;
		int iReceived = 0;           //已读长度
		byte[] tmpbuffer = new byte[1024];

		//读buffer
		if (m_uart_bufferLen > 0) {
			// Example: with 10 bytes carried and iMax 4, it copies 4, shifts the other 6 to the
			// front, sets the length to 6 and returns 4 without reading the device.
			iCopyLen = m_uart_bufferLen > iMax ? iMax : m_uart_bufferLen; //判断需要复制的数据长度 
			System.arraycopy(m_uart_buffer, 0, dataOut, 0, iCopyLen); //复制数据至输出数组
			iReceived += iCopyLen; //更新已读数据长度

			//将已读的数据移出buffer
			System.arraycopy(m_uart_buffer, iCopyLen, tmpbuffer, 0, m_uart_bufferLen - iCopyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);//清空
			System.arraycopy(tmpbuffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= iCopyLen;//更新buffer长度
		}
		if (iReceived == iMax) {//buffer中的数据即满足输出要求，直接退出
			return iReceived;
		}

		//读uart
		Arrays.fill(tmpbuffer, 0, tmpbuffer.length, (byte) 0);
		// Starting at -1 means an exception in the reflected read is reported as a read error.
		int iRet = -1;
		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			iRet = (int) method.invoke(mSerialPort, tmpbuffer);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}

		if (iRet < 0) //读错误
		{
			return -1;
		} else if (iRet + iReceived <= iMax) {//uart中的数据即满足输出要求，直接退出
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iRet);
			return iRet + iReceived;
		} else {//uart中的数据还不能满足要求，将uart中剩余数据存入buffer
			// Example: with nothing carried, iMax 8 and 20 bytes from the device, 8 go to dataOut,
			// the remaining 12 move to the front of m_uart_buffer, the length becomes 12, and 8 is
			// returned.
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iMax - iReceived);
			m_uart_bufferLen = iRet - (iMax - iReceived);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmpbuffer, (iMax - iReceived), m_uart_buffer, 0, m_uart_bufferLen);
			return iMax;
		}
	}

	@Override
	public void reset() {
		// Reads once into a 5120-byte array and discards it to clear pending input; the carry-over
		// in m_uart_buffer is emptied as well.
		m_uart_bufferLen = 0;
		byte[] tmp = new byte[5120];
		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			method.invoke(mSerialPort, tmp);

			method = SerialCom.getDeclaredMethod("getEndStatus");
			// The status value is discarded, and exceptions from either call are only logged, so
			// the carry-over length stays zero.
			method.invoke(mSerialPort);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}

	}
}
