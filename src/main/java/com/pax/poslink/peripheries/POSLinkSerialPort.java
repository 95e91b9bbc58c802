/*
 * Opens and uses one serial port through DevicePort. The constructor resolves the port number and
 * creates the driver, and connect opens it with an attribute string built from the parameters.
 * send, recvBlocking, reset and disconnect forward to the driver, with send splitting large
 * messages into driver-sized pieces.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.internal.DevicePort;
import com.pax.poslink.util.LogStaticWrapper;

import java.nio.ByteBuffer;

public class POSLinkSerialPort {
    /**
     * Wraps the connect outcome as one of the two constant strings.
     */
    public static class ConnectResult {
        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";

        private String result = "";

        ConnectResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return this.result;
        }

        @Override
        public String toString() {
            return this.result;
        }
    }

    private final DevicePort driver;
    private Context context;
    private SerialPortParameters parameters;

    public POSLinkSerialPort(Context context, SerialPortParameters parameters) {
        this.context = context.getApplicationContext();
        this.parameters = parameters;

        byte comPort = toComPort(parameters.getComPort());
        LogStaticWrapper.getLog().v("ComPort=" + comPort);

        driver = new DevicePort(this.context, comPort);
    }

    /**
     * Produces "baud,dataBits,parity,stopBits", with parity 1 as e, -1 as o and any other value as
     * n; for example, 9600, 8, 0, 1 gives "9600,8,n,1".
     */
    private static String buildAttributes(SerialPortParameters parameters) {
        int parityCheck = parameters.getParityCheck();
        String parity = parityCheck == 1 ? "e" : (parityCheck == -1 ? "o" : "n");
        return parameters.getBaudRate() + "," + parameters.getDataBits() + ","
                + parity + "," + parameters.getStopBits();
    }

    /**
     * A negative port selects a default: 1 when Build.MODEL is exactly "A80", otherwise 0. Other
     * values are narrowed to a byte, so only 0 to 127 keep their value (128 becomes -128).
     */
    private static byte toComPort(int port) {
        if (port < 0) {
            port = Build.MODEL.equals("A80") ? 1 : 0;
        }

        return (byte) port;
    }

    public ConnectResult connect() {
        String attr = buildAttributes(parameters);
        LogStaticWrapper.getLog().v("Serial Attr=" + attr);

        // A negative return is a failure, and its text is looked up in DevicePort.ERROR_MESSAGES;
        // zero or positive counts as connected.
        int ret = driver.open(attr);

        if (ret < 0) {
            LogStaticWrapper.getLog().v("Open ret=" + ret
                    + ", Error Msg: " + DevicePort.ERROR_MESSAGES.get(ret));
            return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
        }

        LogStaticWrapper.getLog().v("Open ret=" + ret);
        return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);

    }

    public void reset() {
        driver.reset();
    }

    /**
     * Copies the message into a buffer and rewinds it with clear, then sends pieces of at most
     * 8192 bytes in order. For example, 20000 bytes go out as 8192, 8192 and 3616. An empty array
     * sends nothing.
     */
    public void send(byte[] sendMessage) {
        int size = sendMessage.length;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(sendMessage);
        buffer.clear();

        final int maxHwSendSize = 1024 * 8;
        while (size > 0) {
            byte[] tempBytes = new byte[Math.min(size, maxHwSendSize)];
            buffer.get(tempBytes, 0, tempBytes.length);
            driver.send(tempBytes);

            size -= maxHwSendSize;
        }
    }

    /**
     * Returns whatever DevicePort.receive yields for the requested size within timeoutMs.
     */
    public byte[] recvBlocking(int size, int timeoutMs) {
        return driver.receive(size, timeoutMs);
    }

    public void disconnect() {
        LogStaticWrapper.getLog().v("disconnect");
        driver.close();
    }
}
