/*
 * Declares the open, close, read, write and reset operations that serial-port subclasses
 * implement, plus the state they share; m_uart_buffer and m_uart_bufferLen are static, so every
 * instance of every subclass shares one carry-over buffer.
 */
package com.pax.poslink;

import java.lang.reflect.Method;

public abstract class ASerialPort
{
	protected Object mSerialPort =null;
	protected Class<?> SerialCom = null;
	protected Class<?> DeviceCommon = null;
	protected Method method = null;
	
	protected static byte[] m_uart_buffer;     		   	//com buffer
	protected static int  m_uart_bufferLen = 0;        	//com buffer剩余的长度
	
	//打开串口
	public abstract int open(String deviceName, String baudRate);
	
	//关闭串口
	public abstract void close();
	
	//串口写数据
	public abstract int writeData(String dataIn);
    
	//串口读数据
	public abstract int readData(byte[] dataOut, int iMax); 
    
	//清空串口数据
	public abstract void reset();
}
