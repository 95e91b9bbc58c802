/*
 * Drives a serial port through classes loaded at runtime via ExternalClass, calling every device
 * method by reflection. open maps the port name and baud rate to the library's constants, opens
 * the port, then sets 8 data bits, no parity, one stop bit and no flow control. readData first
 * hands out bytes kept from earlier reads, then reads once from the device and keeps any surplus
 * in the shared static buffer for the next call. A failed open and a successful close both set
 * mSerialPort and m_uart_buffer to null.
 */
package com.pax.poslink;

import java.util.Arrays;

class serialPort_VR100  extends ASerialPort
{
	//初始化串口通信对象
	public serialPort_VR100() 
	{
		// If loading fails, SerialCom stays null; later calls then throw inside their try, so open
		// and writeData return -1 and reset only logs.
		try 
		{
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
			SerialCom = classLoader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
			DeviceCommon = classLoader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	//打开串口
	public int open(String deviceName, String baudRate) 
	{
		int iCom = 0;
		int iBaudRate = 0;
		int iRet = 0;
					
		try
		{
			// Gives 9600 as the starting value; the switch below always replaces it.
			iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
			mSerialPort = SerialCom.newInstance();
			// Carry-over buffer for readData, the same 1024 bytes as each device read.
			m_uart_buffer = new byte[1024];
			
			// Only all-upper or all-lower names match, so "Com1" falls to the else branch and
			// returns -1.
			if(deviceName.compareTo("COM1") == 0 || deviceName.compareTo("com1") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);
			else if(deviceName.compareTo("COM2") == 0 || deviceName.compareTo("com2") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);
			else if(deviceName.compareTo("COM3") == 0 || deviceName.compareTo("com3") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);
			else if(deviceName.compareTo("COM4") == 0 || deviceName.compareTo("com4") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);
			else if(deviceName.compareTo("COM5") == 0 || deviceName.compareTo("com5") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);
			else if(deviceName.compareTo("COM6") == 0 || deviceName.compareTo("com6") == 0) 
				iCom = SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);
			else
			{
				mSerialPort = null;
				m_uart_buffer = null;
				return -1;
			}
			
			// A non-numeric rate makes parseInt throw, which is caught and gives -1; an unlisted
			// number such as 57600 falls back to 9600.
			switch(Integer.parseInt(baudRate))
			{
				case 1200:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
					break;
				case 2400:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
					break;
				case 4800:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
					break;
				case 9600:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
					break;
				case 14400:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
					break;
				case 19200:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
					break;
				case 38400:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
					break;
				case 115200:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
					break;
				default:
					iBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
					break;
			}

			method = SerialCom.getDeclaredMethod("open", int.class, int.class, String.class);
			// Opens the chosen port in the common device mode on the local host; a negative result
			// gives -2.
			iRet = (int)method.invoke(mSerialPort, iCom, DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon), (String)DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon));
			if(iRet < 0)
			{
				mSerialPort = null;
				m_uart_buffer = null;
				return -2;
			}
			
			method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
			// Configures the line; false gives -3. Codes are thus -1 for a bad name or any
			// exception, -2 for open, -3 for configure.
			boolean bRet = (boolean)method.invoke(mSerialPort, iBaudRate, SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom), SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom), SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom), SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom));	
			if(bRet)
				return 0;
			else
			{
				mSerialPort = null;
				m_uart_buffer = null;
				return -3;
			}
		}
		catch(Exception e)
		{
			Log.exceptionLog(e);
			mSerialPort = null;
			m_uart_buffer = null;
		}	

		return -1;
	}
	
	//关闭串口
	public void close()
	{
		try
		{
			if(mSerialPort != null)
			{
				// The port is disconnected before it is closed; if either call throws, the fields
				// keep their values and the error is only logged.
				method = SerialCom.getDeclaredMethod("disconnectCom");
				method.invoke(mSerialPort);	
				method = SerialCom.getDeclaredMethod("close");
				method.invoke(mSerialPort);
				mSerialPort = null;
				m_uart_buffer = null;
			}
		}
		catch(Exception e)
		{
			Log.exceptionLog(e);
		}	
	}
	
	//串口写数据
	public int writeData(String dataIn)
	{
		int iRet = 0;
		// Encodes with the platform default charset.
		byte[] buffer = dataIn.getBytes();
		
		try
		{
			method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
			// The return value of writeData is ignored; success is judged only by getEndStatus
			// returning 0.
			method.invoke(mSerialPort, buffer, buffer.length);	
			
			method = SerialCom.getDeclaredMethod("getEndStatus");
			iRet = (int)method.invoke(mSerialPort);
			if(iRet != 0)
				return -1;
			
			return 0;
		}
		catch(Exception e)
		{
			Log.exceptionLog(e);
			return -1;
		}	
	}
    
	//串口读数据
	public int readData(byte[] dataOut, int iMax)
	{
		int iCopyLen = 0, iReceived = 0;
		byte[] tmpbuffer = new byte[1024];
		
		//先把uart buffer中的数据给应用
		if( m_uart_bufferLen > 0 )
		{
			// Example: 10 bytes kept and iMax 4 copies 4 out, shifts the other 6 to the front
			// through tmpbuffer, leaves m_uart_bufferLen at 6, and returns 4 without touching the
			// device.
			iCopyLen = m_uart_bufferLen > iMax ? iMax : m_uart_bufferLen;
			System.arraycopy(m_uart_buffer, 0, dataOut, 0, iCopyLen);	
			
			iReceived += iCopyLen;
			
			System.arraycopy(m_uart_buffer, iCopyLen, tmpbuffer,  0, m_uart_bufferLen - iCopyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte)0);	//清除
			System.arraycopy(tmpbuffer, 0, m_uart_buffer, 0, m_uart_bufferLen - iCopyLen);
			m_uart_bufferLen -= iCopyLen;
		} 
		
		//如果uart buffer中的数据加载满了buffer，直接返回，uart buffer中的数据保留
		if( iReceived == iMax )
		{
			return iReceived;
		}
		
		// tmpbuffer was used for the shift above, so it is cleared before the device read reuses
		// it.
		Arrays.fill(tmpbuffer, 0, tmpbuffer.length, (byte)0);	//清除
		int iRet = -1;
		
		try 
		{
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			iRet = (int)method.invoke(mSerialPort, tmpbuffer);
		} 
		catch(Exception e) 
	    {
			Log.exceptionLog(e);
	    }
		
		// Both a negative device result and an exception (iRet stays -1) end here.
		if(iRet < 0) 
		{
			return -1; //应用无须保留串口状态，直接返回
		}
		
		// Example: iMax 8, 3 bytes from carry-over and 10 read: 13 exceeds 8, so 5 are copied,
		// m_uart_bufferLen becomes 10-5=5, and bytes from offset 5 of tmpbuffer are kept; 8 is
		// returned.
		if( (iRet + iReceived) <= iMax ) 
	    {
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iRet); //收到多少，传多少
			return (iRet + iReceived); 
	    }
		
		System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iMax - iReceived);
		m_uart_bufferLen = iRet - (iMax - iReceived);			
		Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte)0);	//清除
		System.arraycopy(tmpbuffer, iMax - iReceived, m_uart_buffer, 0, m_uart_bufferLen);
		
		return iMax;
	}

	//清空串口数据
	public void reset()
	{
		// One read of up to 5 KB is discarded, and so is the carry-over. The result of getEndStatus is not checked.
		m_uart_bufferLen = 0;
		byte[] tmp = new byte[5*1024];
		
		try
		{
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			method.invoke(mSerialPort, tmp);
	
			method = SerialCom.getDeclaredMethod("getEndStatus");
			method.invoke(mSerialPort);
		}
		catch(Exception e)
		{
			Log.exceptionLog(e);
		}	
	}
}
