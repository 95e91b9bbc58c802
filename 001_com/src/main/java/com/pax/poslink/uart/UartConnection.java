/*
 * Adapts a serial port to INormalConnection. open picks one of two ASerialPort implementations by
 * checking which external class loader ExternalClass provides, then opens it with the stored port
 * name and baud rate. Every later call goes through m_uart, so open must have created it first,
 * and syncRead puts a time limit around the port's readData.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;

public class UartConnection implements INormalConnection {

    private String  portName                            = "";
    private String  baudRate                            = "";
    /**
     * Uart执行实例
     */
    public  ASerialPort m_uart                          = null;

    public UartConnection(String portNum, String baudRate) {
        this.portName = portNum;
        this.baudRate = baudRate;
    }

    /**
     * Polls readData until recvBuffer_Length bytes have arrived or timeout milliseconds have
     * passed, and returns the count gathered, which can be short; a zero or negative timeout
     * returns 0 without reading. A negative readData result ends at once with -1. Each poll asks
     * for at most 1024 bytes, so a 2000-byte request takes at least two reads (1024, then 976).
     */
    private int readWithTimeout(byte[] recvBuffer, int recvBuffer_Length, int timeout) {
        int timeoutStamp = timeout;
        int has_read = 0;
        long current_tick = System.currentTimeMillis();
        int rlen = 0;
        byte[] readbuffer = new byte[1024];
        while (System.currentTimeMillis() - current_tick < timeoutStamp && has_read < recvBuffer_Length) {

            rlen = m_uart.readData(readbuffer, Math.min(readbuffer.length, recvBuffer_Length - has_read));
            if (rlen > 0) {
                System.arraycopy(readbuffer, 0, recvBuffer, has_read, rlen);
                has_read += rlen;
            } else if (rlen < 0) {
                return -1;
            }
        }
        return has_read;
    }

    @Override
    public int open() {
        // A port made by an earlier open is reopened rather than replaced.
        if (m_uart != null) {
            return m_uart.open(this.portName, this.baudRate);
        }
        // Exactly one of the two loaders must be present: both present gives -9, neither gives
        // -10.
        if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
            m_uart = new CasioVr100SerialPort();
        } else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            m_uart = new CasioVr7000SerialPort();
        } else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            return -9;
        } else {
            return -10;
        }
        return m_uart.open(this.portName, this.baudRate);
    }

    @Override
    public int syncRead(byte[] recvBuffer, int recvBuffer_Length, int timeout) {
        return readWithTimeout(recvBuffer, recvBuffer_Length, timeout);
    }

    @Override
    public int syncWrite(String data, int timeout) {
        return m_uart.writeData(data);
    }

    @Override
    public void reset() {
        m_uart.reset();
    }

    @Override
    public void close() {
        if (m_uart != null) {
            m_uart.close();
        }
    }
}
