/*
 * Wraps a gnu.io (RXTX) serial port behind the ASerialPort calls open, writeData, readData, reset
 * and close, and reports failures as integer codes instead of exceptions. open must succeed first,
 * because the write, read and reset methods all use the serialPort field it sets. readData shares
 * the inherited m_uart_buffer and m_uart_bufferLen with later reads. Bytes that did not fit in the
 * caller's buffer are kept there and handed out before the port is read again. reset drains
 * pending input and discards it.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;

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

class WindowsSerialPort extends ASerialPort {
    /**
     * Set only by a successful open; close checks it for null before releasing the port.
     */
    private SerialPort serialPort;

    @Override
    public int open(String portName, String baudRate) {
        // The 1024-byte leftover buffer is allocated even if opening later fails, so readData
        // always has somewhere to keep overflow.
        m_uart_buffer = new byte[1024];
        try {
            CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 2000 ms for ownership of the port; if another owner keeps it, the
            // PortInUseException becomes -5.
            CommPort commport = commPortIdentifier.open(portName, 2000);

            // Returns -3 when the identifier is not a serial port, closing the opened port first
            // so it is not left held.
            if (!(commport instanceof SerialPort)) {
                commport.close();
                return -3;
            }

            serialPort = (SerialPort) commport;

            try {
                // Uses 8 data bits, 1 stop bit and no parity. The result codes are: -1 for a
                // non-numeric baud string, -2 when the driver rejects the settings, -4 for an
                // unknown port name, and 0 on success.
                serialPort.setSerialPortParams(Integer.parseInt(baudRate), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (NumberFormatException e) {
                commport.close();
                Log.exceptionLog(e);
                return -1;
            } catch (UnsupportedCommOperationException e) {
                commport.close();
                Log.exceptionLog(e);
                return -2;
            }

            return 0;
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
        if (serialPort != null) {
            // Turns off data-available events and removes the listener before closing the port.
            serialPort.notifyOnDataAvailable(false);
            serialPort.removeEventListener();
            serialPort.close();
            mSerialPort = null;
            m_uart_buffer = null;
        }
    }

    @Override
    public int writeData(String s) {
        OutputStream outputStream = null;
        try {
            outputStream = serialPort.getOutputStream();
            // Sends the string as UTF-8 on a fresh stream, which is closed in finally. A write
            // IOException closes the port and returns -1. An error only while closing the stream
            // is logged and still returns 0.
            outputStream.write(s.getBytes("utf-8"));
        } catch (IOException e) {
            Log.exceptionLog(e);
            serialPort.close();
            return -1;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                Log.exceptionLog(e);
                serialPort.close();
            }
        }

        return 0;
    }

    @Override
    public int readData(byte[] recv, int iMax) {
        int totalLen = 0;
        int readLen = 0;
        InputStream in = null;
        int availableLen = 0;
        byte[] bytes = new byte[1024];
        byte[] inputData = new byte[5120];
        // serve bytes left over from the previous read first
        if(m_uart_bufferLen > 0) {
            // Leftover bytes are served first. For example, with 300 stored and iMax 100, 100 go
            // to recv, and the other 200 are shifted to the front of m_uart_buffer through the
            // bytes scratch array. m_uart_bufferLen becomes 200, and the port is not read.
            int lenTemp = m_uart_bufferLen > iMax ? iMax : m_uart_bufferLen;
            System.arraycopy(m_uart_buffer, 0, recv, 0, lenTemp);
            readLen += lenTemp;

            if (bytes.length < m_uart_bufferLen) {
                bytes = new byte[m_uart_bufferLen];
            }
            System.arraycopy(m_uart_buffer, lenTemp, bytes, 0, m_uart_bufferLen - lenTemp);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(bytes, 0, m_uart_buffer, 0, m_uart_bufferLen - lenTemp);
            m_uart_bufferLen = m_uart_bufferLen - lenTemp;
        }
        if (readLen == iMax) {
            return readLen;
        }

        Arrays.fill(bytes, 0, bytes.length, (byte) 0);
        try {
            in = serialPort.getInputStream();
            availableLen = in.available();
            byte[] tmpBuf = null;
            // Collects only what the driver reports as available at that moment into inputData. It
            // never waits for more bytes, so it may return just the leftover or 0.
            while (availableLen != 0) {
                tmpBuf = new byte[availableLen];
                if (in.read(tmpBuf) > 0) {
                    System.arraycopy(tmpBuf, 0, inputData, totalLen, availableLen);
                    totalLen = totalLen + availableLen;
                }
                availableLen = in.available();
            }
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
            return -1;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException e) {
                Log.exceptionLog(e);
                serialPort.close();
            }
        }

        if(availableLen < 0) {
            return -1;
        }

        // When everything fits, the new bytes are appended after any leftover already copied.
        if(totalLen + readLen <= iMax) {
            System.arraycopy(inputData, 0, recv, readLen, totalLen);
            return totalLen+readLen;
        }

        // Otherwise it fills recv up to iMax and stores the rest. For example, with readLen 0,
        // iMax 100 and totalLen 250, it copies 100, keeps 150 in m_uart_buffer (growing it if
        // needed) and returns iMax.
        int len = iMax-readLen > recv.length?recv.length:iMax-readLen;
        System.arraycopy(inputData, 0, recv, readLen, len);
        m_uart_bufferLen = totalLen -len;
        if (m_uart_bufferLen > m_uart_buffer.length) {
            m_uart_buffer = new byte[m_uart_bufferLen];
        }

        Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
        System.arraycopy(inputData,len, m_uart_buffer, 0 , m_uart_bufferLen);

        return iMax;
    }

    @Override
    public void reset() {
        // Reads into a 5120-byte scratch array and discards it until nothing is available. An
        // IOException at any step closes the port and ends the drain.
        byte[] tmpBuf = new byte[5120];
        InputStream in = null;

        try {
            in = serialPort.getInputStream();
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
        }

        int available = 0;
        try {
            if (in != null) {
                available = in.available();
            }
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
        }

        while (available != 0) {
            try {
                if (in != null) {
                    if (in.read(tmpBuf) > 0) {}
                }
            } catch (IOException e) {
                serialPort.close();
                Log.exceptionLog(e);
                break;
            }

            try {
                if (in != null) {
                    available = in.available();
                }
            } catch (IOException e) {
                serialPort.close();
                Log.exceptionLog(e);
                // Forces the loop to end after a failed availability check.
                available = 0;
            }
        }
    }
}
