/*
 * Drives a serial port through SerialCom and DeviceCommon classes loaded at run time from the
 * UART_CASIO_VR100 loader, calling their methods and reading their constants by reflection. open
 * maps a "COMn" name and a numeric baud rate to those constants, opens the device and sets 8 data
 * bits, no parity, one stop bit and no flow control; close undoes both steps. readData first
 * serves bytes kept in m_uart_buffer and m_uart_bufferLen, which are reached through ASerialPort
 * and so are static and shared with every ASerialPort instance, and stores any surplus from a
 * device read there. reset empties that store and drains the device.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

/**
 * CASIO VR100版本串口操作类
 */
class CasioVr100SerialPort extends ASerialPort {

    /**
     * 创建VR100串口实例
     */
    public CasioVr100SerialPort() {
        // Failures to load either class are logged and not rethrown, so the constructor always
        // returns normally.
        try {
            ClassLoader classloader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
            SerialCom = classloader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
            DeviceCommon = classloader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * 串口打开
     *
     * @param comport  串口端口号
     * @param baudRate 波特率
     * @return 结果码，负数表示失败
     */
    @Override
    public int open(String comport, String baudRate) {
        try {
            // This value is replaced in every branch below, by a port-type constant or by -1 for
            // an unknown name, so it never reaches the device.
            int mSerialInt = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
            // A new device object and a 1024-byte carry-over buffer are set up before the name is
            // checked; each failure path below clears both again.
            mSerialPort = SerialCom.newInstance();
            m_uart_buffer = new byte[1024];
            // Only COM1 to COM6, all upper or all lower case, are accepted; a name such as "Com1"
            // or "COM7" returns -1 before the device is opened.
            if (comport.compareTo("COM1") == 0 || comport.compareTo("com1") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);
            } else if (comport.compareTo("COM2") == 0 || comport.compareTo("com2") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);
            } else if (comport.compareTo("COM3") == 0 || comport.compareTo("com3") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);
            } else if (comport.compareTo("COM4") == 0 || comport.compareTo("com4") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);
            } else if (comport.compareTo("COM5") == 0 || comport.compareTo("com5") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);
            } else if (comport.compareTo("COM6") == 0 || comport.compareTo("com6") == 0) {
                mSerialInt = SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);
            } else {
                mSerialInt = -1;
                mSerialPort = null;
                m_uart_buffer = null;
                return mSerialInt;
            }
            int boudrate;
            // A non-numeric baud rate throws here; the catch below logs it, clears mSerialPort and
            // returns -1.
            switch (Integer.parseInt(baudRate)) {
                // Numeric rates not listed, such as 57600, fall back to the 9600 constant, and
                // 115200 reads the field named SERIAL_BOUDRATE_115000.
                case 1200:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
                    break;
                case 2400:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
                    break;
                case 4800:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
                    break;
                case 9600:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
                case 14400:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
                    break;
                case 19200:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
                    break;
                case 38400:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
                    break;
                case 115200:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
                    break;
                default:
                    boudrate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
            }
            // Opens the device with the port-type constant, the common device mode and the
            // local-host value; a negative result counts as failure and gives -2.
            method = SerialCom.getDeclaredMethod("open", new Class[]{int.class, int.class, String.class});
            boolean result = (Integer) method.invoke(mSerialPort, new Object[]{mSerialInt, DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),
                    (String) DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon)}) >= 0;
            if (!result) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -2;
            }
            // On this variant connectCom returns a Boolean, and false gives -3.
            method = SerialCom.getDeclaredMethod("connectCom", new Class[]{int.class, int.class, int.class, int.class, int.class});
            result = (Boolean) method.invoke(mSerialPort, new Object[]{boudrate, SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
                    SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom), SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
                    SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom)});
            if (!result) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }
        } catch (Exception e) {
            // Reflection failures are logged and reported as a failed open.
            Log.exceptionLog(e);
            mSerialPort = null;
            m_uart_buffer = null;
            return -1;
        }
        // 0 is the only success code; -1 covers a bad port name or any exception, -2 a failed open
        // and -3 a failed connect.
        return 0;
    }

    /**
     * 串口关闭
     */
    @Override
    public void close() {
        try {
            // Disconnects before closing, the reverse of open's order, and does nothing when no
            // port is held. The references are cleared only after both calls succeed; if one
            // throws, it is logged and mSerialPort stays set.
            if (mSerialPort != null) {
                method = SerialCom.getDeclaredMethod("disconnectCom");
                method.invoke(mSerialPort);

                method = SerialCom.getDeclaredMethod("close");
                method.invoke(mSerialPort);

                mSerialPort = null;
                m_uart_buffer = null;
                return;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * 串口数据写
     *
     * @param data 发送的数据
     * @return 成功0或失败-1
     */
    @Override
    public int writeData(String data) {
        // getBytes uses the platform default charset, so sendbuf.length can be larger than
        // data.length() for non-ASCII text.
        byte[] sendbuf = data.getBytes();
        int retval = -1;
        try {
            // Each call looks the method up again and stores it in the inherited method field.
            // writeData's own return value is ignored; success is judged by getEndStatus
            // afterwards, and any nonzero status or any exception yields -1.
            method = SerialCom.getDeclaredMethod("writeData", new Class[]{byte[].class, int.class});
            method.invoke(mSerialPort, sendbuf, sendbuf.length);
            method = SerialCom.getDeclaredMethod("getEndStatus");
            retval = (Integer) method.invoke(mSerialPort);
            if (retval == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    /**
     * 串口数据读
     *
     * @param buffer        缓冲区
     * @param length 期望读取长度
     * @return 实际读取长度
     */
    @Override
    public int readData(byte[] buffer, int length) {
        byte[] tmpbuf = new byte[1024];
        int bufferlength = 0;
        int totalLength = 0;
        // Bytes kept from an earlier over-long device read are served first. Example: 10 kept and
        // length 4: the first 4 go to buffer, the other 6 move to the front of m_uart_buffer,
        // m_uart_bufferLen becomes 6, and since totalLength equals length the call returns 4
        // without reading the device.
        if (ASerialPort.m_uart_bufferLen > 0) {
            if (ASerialPort.m_uart_bufferLen > length) {
                bufferlength = length;
            } else {
                bufferlength = ASerialPort.m_uart_bufferLen;
            }
            System.arraycopy(ASerialPort.m_uart_buffer, 0, buffer, 0, bufferlength);
            totalLength += bufferlength;
            // tmpbuf holds the remainder while m_uart_buffer is wiped, so the kept bytes can be
            // written back starting at index 0.
            System.arraycopy(ASerialPort.m_uart_buffer, bufferlength, tmpbuf, 0, ASerialPort.m_uart_bufferLen - bufferlength);
            Arrays.fill(ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_buffer.length,(byte) 0);
            System.arraycopy(tmpbuf, 0, ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_bufferLen);
            ASerialPort.m_uart_bufferLen -= bufferlength;
        }
        if (totalLength == length) {
            return totalLength;
        }
        // tmpbuf is cleared to receive one device read of up to 1024 bytes; the device call is not
        // given the caller's length.
        Arrays.fill(tmpbuf, 0, tmpbuf.length,(byte) 0);
        int readLength = -1;
        try {
            method = SerialCom.getDeclaredMethod("readData", new Class[]{byte[].class});
            readLength = (Integer) method.invoke(mSerialPort, new Object[]{tmpbuf});
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        // readLength keeps its -1 when the reflective call throws, so an exception and a device
        // error both return -1.
        if (readLength < 0) {
            return -1;
        }
        totalLength += readLength;
        // If everything fits, the new bytes follow the carried bytes in buffer. If not, only
        // length - bufferlength of them are copied and the rest become the new carry-over.
        // Example: 30 carried, length 100, device returns 90: totalLength 120, curPos 70, 70 bytes
        // go to buffer at offset 30, 20 are kept and 100 is returned.
        if (totalLength <= length) {
            System.arraycopy(tmpbuf, 0, buffer, bufferlength, readLength);
            return totalLength;
        } else {
            int curPos = length - bufferlength;
            System.arraycopy(tmpbuf, 0, buffer, bufferlength, curPos);
            ASerialPort.m_uart_bufferLen = readLength - curPos;
            Arrays.fill(ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_buffer.length,(byte) 0);
            System.arraycopy(tmpbuf, curPos, ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_bufferLen);
            return length;
        }
    }

    @Override
    public void reset() {
        // Drains up to 5120 pending bytes and discards them, then clears the end status; the
        // shared carry-over buffer is emptied as well.
        ASerialPort.m_uart_bufferLen = 0;
        byte[] readbuffer = new byte[5120];
        // The carry-over count is zeroed before this block, so it stays empty even when the drain
        // below throws and is only logged.
        try {
            method = SerialCom.getDeclaredMethod("readData", new Class[]{byte[].class});
            method.invoke(mSerialPort, new Object[]{readbuffer});
            method = SerialCom.getDeclaredMethod("getEndStatus");
            method.invoke(mSerialPort);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }
}
