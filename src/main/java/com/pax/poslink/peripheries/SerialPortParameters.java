package com.pax.poslink.peripheries;

/**
 * Settings of the device's serial port for {@link POSLinkSerialPort}. A negative comPort picks the
 * model's default port; parityCheck 1 is even, -1 odd, anything else none.
 */
public class SerialPortParameters {
    /**
     * The defaults give 9600 baud, 8 data bits, no parity and 1 stop bit on the model's default
     * port.
     */
    private int comPort = -1;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parityCheck = 0;
    private int stopBits = 1;

    public int getComPort() {
        return comPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParityCheck() {
        return parityCheck;
    }

    public int getStopBits() {
        return stopBits;
    }
}
