/*
 * Drives a serial port by reflection through SerialCom and DeviceCommon classes that the
 * UART_CASIO_VR7000 loader supplies at run time. open turns a "COMn" name and a numeric baud rate
 * into the loaded class's constants, opens the device, then connects it with 8 data bits, no
 * parity, one stop bit and no flow control; close disconnects and closes in reverse order.
 * readData and reset use the carry-over bytes held in ASerialPort's static m_uart_buffer and
 * m_uart_bufferLen, which every ASerialPort instance shares: reads are served from them first, and
 * surplus device bytes are put back into them.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

/**
 * CASIO VR7000版本串口操作类
 */
class CasioVr7000SerialPort extends ASerialPort {

    /**
     * 创建VR7000串口实例
     */
    public CasioVr7000SerialPort() {
        // Any exception from the loader is logged and swallowed, so creating the object itself
        // never throws.
        try {
            ClassLoader classloader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000);
            SerialCom = classloader.loadClass("jp.co.casio.vx.framework.device.SerialCom");
            DeviceCommon = classloader.loadClass("jp.co.casio.vx.framework.device.DeviceCommon");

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
        boolean result = true;
        try {
            // Overwritten in each branch of the name check, by a port-type constant or by -1, so
            // this baud-rate constant is never used as a port type.
            int mSerialInt = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
            // The device object and a fresh 1024-byte carry-over buffer exist from here on; each
            // failing return below sets both back to null.
            mSerialPort = SerialCom.newInstance();
            m_uart_buffer = new byte[1024];
            // Accepted names are COM1 to COM6 in all capitals or all lower case; anything else,
            // for example "COM0" or "Com2", returns -1 before any device call.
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
            // A non-numeric rate throws, and the catch leads to a return of -1.
            switch (Integer.parseInt(baudRate)) {
                // A numeric rate outside this list, such as 57600, uses the 9600 constant, and
                // 115200 maps to the field SERIAL_BOUDRATE_115000.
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
            // The open call takes the port-type constant, the common device mode and the
            // local-host string; a result below zero returns -2.
            method = SerialCom.getDeclaredMethod("open", new Class[]{int.class, int.class, String.class});
            result = (Integer) method.invoke(mSerialPort, new Object[]{mSerialInt, DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),
                    (String) DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon)}) >= 0;
            if (!result) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -2;
            }
            // On this variant connectCom returns an Integer, read like open's result: zero or more
            // is success, below zero returns -3.
            method = SerialCom.getDeclaredMethod("connectCom", new Class[]{int.class, int.class, int.class, int.class, int.class});
            result = (Integer) method.invoke(mSerialPort, new Object[]{boudrate, SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
                    SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom), SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
                    SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom)}) >= 0;
            if (!result) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }
        } catch (Exception e) {
            // Reflection errors are logged, and open reports failure.
            Log.exceptionLog(e);
            mSerialPort = null;
            m_uart_buffer = null;
            return -1;
        }
        // 0 means success; -1 stands for an unknown name or any thrown exception, -2 for a failed
        // open and -3 for a failed connect.
        return 0;
    }

    /**
     * 串口关闭
     */
    @Override
    public void close() {
        try {
            // Nothing happens when no port is held. disconnectCom runs before close, and both
            // fields are cleared only after both succeed; an exception is logged and leaves
            // mSerialPort set.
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
        // Encoded with the platform default charset, so multi-byte characters make sendbuf longer
        // than data.
        byte[] sendbuf = data.getBytes();
        int retval = -1;
        try {
            // The method is looked up anew on every call into the inherited method field. The
            // write's own result is not read; only a getEndStatus of 0 returns 0, and any other
            // status or exception returns -1.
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
        // Kept bytes are handed out first. Example: 5 kept and length 8: all 5 are copied,
        // m_uart_bufferLen drops to 0, and since 5 is less than 8 the device is read for the rest.
        if (ASerialPort.m_uart_bufferLen > 0) {
            if (ASerialPort.m_uart_bufferLen > length) {
                bufferlength = length;
            } else {
                bufferlength = ASerialPort.m_uart_bufferLen;
            }
            System.arraycopy(ASerialPort.m_uart_buffer, 0, buffer, 0, bufferlength);
            totalLength += bufferlength;
            // The unread tail is parked in tmpbuf because m_uart_buffer is zeroed before the tail
            // is copied back to its start.
            System.arraycopy(ASerialPort.m_uart_buffer, bufferlength, tmpbuf, 0, ASerialPort.m_uart_bufferLen - bufferlength);
            Arrays.fill(ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_buffer.length,(byte) 0);
            System.arraycopy(tmpbuf, 0, ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_bufferLen);
            ASerialPort.m_uart_bufferLen -= bufferlength;
        }
        if (totalLength == length) {
            return totalLength;
        }
        // tmpbuf is cleared before it takes one device read of up to 1024 bytes, whatever the
        // caller asked for.
        Arrays.fill(tmpbuf, 0, tmpbuf.length,(byte) 0);
        int readLength = -1;
        try {
            method = SerialCom.getDeclaredMethod("readData", new Class[]{byte[].class});
            readLength = (Integer) method.invoke(mSerialPort, new Object[]{tmpbuf});
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        // If the reflective read throws, readLength is still -1, so both an exception and a
        // negative device count return -1.
        if (readLength < 0) {
            return -1;
        }
        totalLength += readLength;
        // When the total fits, the whole read lands after the carried bytes. Otherwise length -
        // bufferlength bytes are copied and the rest are kept. Example: 0 carried, length 100,
        // device returns 150: curPos 100, 100 bytes copied, 50 kept, 100 returned.
        if (totalLength <= length) {
            System.arraycopy(tmpbuf, 0, buffer, bufferlength, readLength);
            return totalLength;
        } else {
            int curPos = length - bufferlength;
            // curPos is capped at buffer.length so the copy stays within the destination. Example:
            // length 800, a 500-byte buffer and a 1024-byte read give curPos 500, and 524 bytes
            // are kept.
            if (curPos > buffer.length) {
                curPos = buffer.length;
            }
            System.arraycopy(tmpbuf, 0, buffer, bufferlength, curPos);
            ASerialPort.m_uart_bufferLen = readLength - curPos;
            Arrays.fill(ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_buffer.length, (byte) 0);
            System.arraycopy(tmpbuf, curPos, ASerialPort.m_uart_buffer, 0, ASerialPort.m_uart_bufferLen);
            return length;
        }
    }

    @Override
    public void reset() {
        // Discards up to 5120 pending bytes, the end status and the stored carry-over bytes.
        ASerialPort.m_uart_bufferLen = 0;
        byte[] readbuffer = new byte[5120];
        // The carry-over count is already zero here, so a drain that throws and is only logged
        // still leaves no kept bytes.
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
