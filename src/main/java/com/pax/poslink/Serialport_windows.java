/*
 * Wraps a gnu.io serial port that open stores in serialPort, which close, writeData, readData and
 * reset all use, so open must succeed before they are called. Outgoing data is the string's bytes
 * in the platform default charset. readData returns at most iMax bytes; any extra bytes are held
 * in the inherited m_uart_buffer and handed out first on the next call. On failure the exception
 * is printed and the port is closed, and open and writeData return 0 in every case.
 */
package com.pax.poslink;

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

//=======================================================================
// This class use to set or look up port parameters setting, and creating
// input and output streams for data transfer with ports.
// OS is windows
//=======================================================================

/*
 * windows环境串口对象类
 */
class Serialport_windows extends ASerialPort {

	SerialPort serialPort;

	@Override
	// 打开串口
	public int open(String deviceName, String baudRate) {
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(deviceName);
			// The first argument is the owner name and 2000 is the wait in milliseconds for a port
			// held by another owner.
			CommPort commPort = portIdentifier.open(deviceName, 2000);
			if (commPort instanceof SerialPort) {
				serialPort = (SerialPort) commPort;
				try {
					// The frame is fixed at 8 data bits, 1 stop bit and no parity, and baudRate
					// must parse as a decimal int such as "9600".
					serialPort.setSerialPortParams(Integer.parseInt(baudRate),
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
				} catch (NumberFormatException e) {
					commPort.close();
					e.printStackTrace();
				} catch (UnsupportedCommOperationException e) {
					commPort.close();
					e.printStackTrace();
				}
				// Neither catch above returns, so this line is also reached after the port was
				// closed there.
				System.out.println("Open " + deviceName + " sucessfully !");
			} else {
				try {
					commPort.close();
					throw new NotASerialPort();
				} catch (NotASerialPort e) {
					e.printStackTrace();

				}
			}
		} catch (NoSuchPortException e1) {
			try {
				if (serialPort != null) {
					serialPort.close();
				}
				throw new NoSuchPort();
			} catch (NoSuchPort e) {
				e.printStackTrace();
			}
		} catch (PortInUseException e2) {
			try {
				if (serialPort != null) {
					serialPort.close();
				}
				throw new PortInUse();
			} catch (PortInUse e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	// 关闭串口
	public void close() {
		if (serialPort != null) {
			serialPort.notifyOnDataAvailable(false);
			serialPort.removeEventListener();

			serialPort.close();
		}
	}

	@Override
	// 向串口发送数据
	public int writeData(String dataIn) {
		OutputStream out = null;
		try {
			out = serialPort.getOutputStream();
			out.write(dataIn.getBytes());
			out.flush();
		} catch (IOException e) {
			try {
				serialPort.close();
				System.out.println("SendDataToSerialPortFailure");
				throw new SendDataToSerialPortFailure();
			} catch (SendDataToSerialPortFailure e1) {
				serialPort.close();
				e1.printStackTrace();
			}
		} finally {
			try {
				if (out != null) {
					// The stream is closed after each write, and the next writeData gets it again
					// from serialPort.
					out.close();
					out = null;
				}
			} catch (IOException e) {
				try {
					serialPort.close();
					System.out.println("SerialPortOutputStreamCloseFailure");
					throw new SerialPortOutputStreamCloseFailure();
				} catch (SerialPortOutputStreamCloseFailure e1) {
					serialPort.close();
					e1.printStackTrace();
				}
			}
		}
		return 0;
	}

	@Override
	// 读取串口数据
	public int readData(byte[] dataOut, int iMax) {
		InputStream in = null;
		int iCopyLen = 0;
		int iReceived = 0;
		byte[] tmpbuffer = new byte[1024];

		// 复制buffer中兜存数据
		if (m_uart_bufferLen > 0) {
			// Held-over bytes come first. For example, with 10 bytes held and iMax 4, four are
			// copied and the other 6 are shifted to the front through tmpbuffer. m_uart_bufferLen
			// becomes 6 and the call returns 4 without touching the port.
			iCopyLen = (m_uart_bufferLen > iMax) ? iMax : m_uart_bufferLen;
			System.arraycopy(m_uart_buffer, 0, dataOut, 0, iCopyLen);
			iReceived += iCopyLen;
			// The remainder passes through the 1024-byte tmpbuffer, so it must fit there.
			System.arraycopy(m_uart_buffer, iCopyLen, tmpbuffer, 0, m_uart_bufferLen - iCopyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0x00);
			System.arraycopy(tmpbuffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= iCopyLen;
		}

		// 复制完毕buffer中兜存的数据，直接退出
		if (iReceived == iMax)
			return iReceived;

		Arrays.fill(tmpbuffer, 0, tmpbuffer.length, (byte) 0x00);
		int iRet = -1;

		try {
			in = serialPort.getInputStream();
			iRet = in.available();
			// The buffer is sized to what available() reports. When nothing is waiting, read of an
			// empty array returns 0, so the result is only the held-over bytes.
			tmpbuffer = new byte[iRet];
			iRet = in.read(tmpbuffer);
		} catch (IOException e) {
			try {
				serialPort.close();
				throw new ReadDataFromSerialPortFailure();
			} catch (ReadDataFromSerialPortFailure e1) {
				serialPort.close();
				e1.printStackTrace();
			}

		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				try {
					serialPort.close();
					throw new SerialPortInputStreamCloseFailure();
				} catch (SerialPortInputStreamCloseFailure e1) {
					serialPort.close();
					e1.printStackTrace();
				}
			}
		}

		// 返回负数错误
		if (iRet < 0) {
			return -1;
		}

		// 收到的数据不大于需要的数据
		else if (iRet + iReceived <= iMax) {
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iRet);
			return iRet + iReceived;
		}
		// 收到的数据大于需要的数据
		else {
			System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iMax - iReceived);
			// For example, with iMax 8, 2 held-over bytes already copied and 10 new bytes read, 6
			// bytes go to dataOut, 4 are kept, and the call returns 8.
			m_uart_bufferLen = iRet - (iMax - iReceived);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0x00);
			System.arraycopy(tmpbuffer, iMax - iReceived, m_uart_buffer, 0, m_uart_bufferLen);
			return iMax;
		}

	}

	@Override
	// 清空串口缓存数据
	public void reset() {
		// Waiting input is read in 5 KB chunks and discarded until available() reports 0. Bytes
		// already held in m_uart_buffer are left as they are.
		byte[] tmp = new byte[5 * 1024];
		int bufferLen = 0;
		InputStream in = null;
		try {
			in = serialPort.getInputStream();
		} catch (IOException e) {
			serialPort.close();
			e.printStackTrace();
		}
		try {
			bufferLen = in.available();
		} catch (IOException e) {
			serialPort.close();
			e.printStackTrace();
		}
		// The loop also ends after a failed read (break) or a failed available() check (bufferLen
		// set to 0).
		while (bufferLen != 0) {
			try {
				in.read(tmp);
			} catch (IOException e) {
				serialPort.close();
				e.printStackTrace();
				break;
			}
			try {
				bufferLen = in.available();
			} catch (IOException e) {
				serialPort.close();
				e.printStackTrace();
				bufferLen = 0;
			}
		}
	}

}
