/*
 * Wraps a DevicePort for opening, writing, reading and closing a serial line. The constructor
 * resolves the port number and creates the driver; connect() opens it with a "baud,data
 * bits,parity,stop bits" string built from the stored parameters, and the other methods act on
 * that same driver.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.internal.DevicePort;
import com.pax.poslink.util.LogStaticWrapper;

import java.nio.ByteBuffer;

public class POSLinkSerialPort {
    public POSLinkSerialPort(Context context, SerialPortParameters serialParam) {
        this.context = context.getApplicationContext();
        serialParameters = serialParam;
        byte com_port = resolveComPort(serialParam.getComPort());
        LogStaticWrapper.getLog().v("ComPort=" + com_port);
        driver = new DevicePort(this.context, com_port);
    }

    /**
     * Builds the open string: parity 1 maps to "e", -1 to "o" and any other value to "n", so baud
     * 9600, 8 data bits, parity 0 and 1 stop bit give "9600,8,n,1".
     */
    private static String buildSerialAttr(SerialPortParameters param) {
        String parityCheck;
        int parity = param.getParityCheck();
        if (parity == 1)
            parityCheck = "e";
        else if (parity == -1)
            parityCheck = "o";
        else
            parityCheck = "n";
        return param.getBaudRate() + "," + param.getDataBits() + "," + parityCheck + "," + param.getStopBits();
    }

    private static byte resolveComPort(int value) {
        if (value < 0) {
            // A negative port means the default: port 1 on model "A80", port 0 on every other
            // model.
            if (Build.MODEL.equals("A80"))
                value = 1;
            else
                value = 0;
        }
        return (byte) value;
    }

    public ConnectResult connect() {
        String serialAttr = buildSerialAttr(serialParameters);
        LogStaticWrapper.getLog().v("Serial Attr=" + serialAttr);
        int ret = driver.open(serialAttr);
        // Only a negative open result counts as a failure; its text comes from
        // DevicePort.ERROR_MESSAGES and is only logged.
        if (ret < 0) {
            LogStaticWrapper.getLog().v("Open ret=" + ret + ", Error Msg: " + DevicePort.ERROR_MESSAGES.get(Integer.valueOf(ret)));
            return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
        }
        LogStaticWrapper.getLog().v("Open ret=" + ret);
        return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
    }

    public void reset() {
        driver.reset();
    }

    public void send(byte[] msg) {
        int msgLen = msg.length;
        ByteBuffer msgBuf = ByteBuffer.allocate(msgLen);
        msgBuf.put(msg);
        // clear() rewinds the position to 0, so the chunks are read from the start of the copied
        // message.
        msgBuf.clear();
        int MAX_SEND_LEN = 8192;
        while (msgLen > 0) {
            int sendLen = Math.min(msgLen, MAX_SEND_LEN);
            byte[] sentData = new byte[sendLen];
            msgBuf.get(sentData, 0, sendLen);
            driver.write(sentData);
            // Subtracting the full chunk size drives msgLen to zero or below after the last chunk,
            // which ends the loop; 20000 bytes go out as 8192, 8192 and 3616.
            msgLen -= MAX_SEND_LEN;
        }
    }

    public byte[] recvBlocking(int size, int timeout) {
        return driver.read(size, timeout);
    }

    public void disconnect() {
        LogStaticWrapper.getLog().v("disconnect");
        driver.close();
    }

    public static class ConnectResult {
        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";
        private String result = "";

        ConnectResult(String value) {
            result = value;
        }

        public String getResult() {
            return result;
        }

        @Override
        public String toString() {
            return result;
        }
    }

    private final DevicePort driver;
    private Context context;
    private SerialPortParameters serialParameters;
}
