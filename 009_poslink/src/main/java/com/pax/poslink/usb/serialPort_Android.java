/*
 * Adapts a UartPort to the ASerialPort read and write calls, using the inherited m_uart_buffer to
 * hold bytes read beyond what a caller asked for. open maps a port name to a numeric port id and
 * opens it as "baud,8,n,1". readData serves leftover bytes first and only then reads the port, so
 * callers must open before reading, writing or resetting.
 */
package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.comm.UartPort;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.Arrays;

public class serialPort_Android extends ASerialPort {

    private UartPort port;
    private Context context;

    public serialPort_Android(final Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * The name is matched case-insensitively, and unknown names get the same code as "COM1".
     */
    private static byte toPortCode(String uart) {
        switch (uart.toUpperCase()) {
            case "PINPAD":
                return 3;
            case "COM2":
                return 1;
            case "COM1":
            default:
                return 0;
        }
    }

    @Override
    public int open(String serialPortName, String serialPortPara) {
        byte port_id = toPortCode(serialPortName);
        port = new UartPort(context, port_id);
        // serialPortPara must be a decimal number, or parseInt throws NumberFormatException;
        // "9600" becomes the setting string "9600,8,n,1".
        int baundRate = Integer.parseInt(serialPortPara);
        int dataBits = 8;
        String baudrate = baundRate + "," + dataBits + "," + "n,1";
        int ret = port.open(baudrate);
        LogStaticWrapper.getLog().v("Open ret=" + ret);
        return ret;
    }


    @Override
    public void close() {
        // The null check makes a second close a no-op; clearing m_uart_bufferLen drops any
        // leftover bytes.
        if (port != null) {
            port.close();
            mSerialPort = null;
            m_uart_bufferLen = 0;
            port = null;
        }
    }


    @Override
    public int writeData(String data) {
        try {
            final byte[] buffer = CommUtil.getSendBuf(data);
            port.write(buffer);
            return 0;
        } catch (IOException e) {
            Log.exceptionLog(e);
            // After a failed write the port is closed but the field still points to it, and the
            // method returns -1.
            port.close();
        }
        return -1;
    }

    @Override
    public int readData(byte[] data, int max) {
        int index = 0;
        byte[] dataout = new byte[1024];
        // Serves saved bytes first. With 6 saved and max 4, 4 are copied out and the remaining 2
        // are shifted to the front through the 1024-byte scratch array, leaving the length at 2.
        // The method then returns 4 without reading the port.
        if (m_uart_bufferLen > 0) {
            int leftLen = 0;
            if (m_uart_bufferLen > max) {
                leftLen = max;
            } else {
                leftLen = m_uart_bufferLen;
            }
            System.arraycopy(m_uart_buffer, 0, data, 0, leftLen);
            index += leftLen;
            System.arraycopy(m_uart_buffer, leftLen, dataout, 0, m_uart_bufferLen - leftLen);
            byte[] clear = m_uart_buffer;
            Arrays.fill(clear, 0, clear.length, (byte) 0);
            System.arraycopy(dataout, 0, m_uart_buffer, 0, m_uart_bufferLen - leftLen);
            m_uart_bufferLen -= leftLen;
        }

        if (index == max)
            return index;

        dataout = port.read(max, 500);

        if (dataout.length < 0)
            return -1;
        if ((dataout.length + index) <= max) {
            System.arraycopy(dataout, 0, data, index, dataout.length);
            index += dataout.length;
            return index;
        } else {
            // Overflow is kept for the next call. With max 10, 4 bytes already copied and 9 bytes
            // read, 6 fill data and the other 3 go to m_uart_buffer.
            int leftLen = max - index;
            System.arraycopy(dataout, 0, data, index, leftLen);
            index += leftLen;
            m_uart_bufferLen = dataout.length - leftLen;
            byte[] clear = m_uart_buffer;
            Arrays.fill(clear, 0, clear.length, (byte) 0);
            System.arraycopy(dataout, leftLen, m_uart_buffer, 0, m_uart_bufferLen);
            return index;
        }
    }


	@Override
	public void reset(){
        port.reset();

    }
}
