/*
 * Chooses a serial backend on the first open and forwards reads, writes, resets and closes to it.
 * When exactly one of the two external UART class types is loaded, its matching port class is
 * used, and when both are loaded open returns LOADED_MULTIPLE_EXTERNAL_UART_JAR. Otherwise Windows
 * and Linux get the jSerialComm adapter if its library loads, or RXTX if not, and any other OS
 * gets MACHINE_NOT_SUPPORT_UART. syncRead, syncWrite and reset call m_uart directly, so open must
 * have chosen a backend first.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.LibLoadHelper;

public class UartConnection implements INormalConnection {
	private String portNum = "";
	private String baudRate = "";
	public ASerialPort m_uart = null;
	
	public UartConnection(String portNum, String baudRate) {
		this.portNum = portNum;
		this.baudRate = baudRate;
	}
	
	@Override
	public int open() {
		// Once chosen, the backend is reused by every later open.
		if (m_uart != null) {
			return m_uart.open(portNum, baudRate);
		}
		else {
			if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
					ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
				m_uart = new serialPort_VR100();
			}
			else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null &&
					ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
				m_uart = new serialPort_VR7000();
			}
			else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
					ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
				return LOADED_MULTIPLE_EXTERNAL_UART_JAR;
			}
			else {
				String os = System.getProperty("os.name");
				if (os.toLowerCase().startsWith("win") || os.toLowerCase().startsWith("linux"))
				{
					if (LibLoadHelper.loadJSerialComm()) {
						m_uart = new Serialport_windows();
					}
					else {
						m_uart = new SerialportRxtx();
					}
				}
				else
				{
					return MACHINE_NOT_SUPPORT_UART;
				}
			}
			
			return m_uart.open(portNum, baudRate);
		}
	}

	@Override
	public int syncRead(byte[] recv, int length, int timeout) {
		return uart_read(recv, length, timeout);
	}

	private int uart_read(byte[] buf, int expLen, int timems){
		int recvLen = 0;
		long iStart = System.currentTimeMillis();
		byte[] recv = new byte[1024];

		// Polls with no pause until expLen bytes arrive or timems passes. Each read asks for at
		// most 1024 bytes, so expLen 1500 takes 1024 and then 476. A negative result returns -1
		// and drops any partial count, and a timeout returns however many bytes came.
		while(((System.currentTimeMillis() - iStart) < timems) && (recvLen < expLen)){
			int iRet = m_uart.readData(recv, Math.min(recv.length, expLen - recvLen));

			if(iRet > 0){
				System.arraycopy(recv, 0, buf, recvLen, iRet);
				recvLen += iRet;
			}
			else if(iRet < 0 ){
				return -1;
			}
		}
		return recvLen;
	}
    
	@Override
	public int syncWrite(String dataIn, int timeout) {
		// The timeout is not used; the data goes straight to the backend write.
		return m_uart.writeData(dataIn);
	}

	@Override
	public void reset() {
		m_uart.reset();
	}

	@Override
	public void close() {
		if (m_uart != null){
			m_uart.close();
		}
	}

	@Override
	public boolean portTxPoolCheck() {
		return true;
	}

}
