package com.pax.poslink.connection;

public interface INormalConnection {
    /**
     * No timeout
     */
    int NO_TIME_OUT = Integer.MAX_VALUE;

    /**
     * Default error code
     */
    int LOADED_MULTIPLE_EXTERNAL_UART_JAR = -9;
    int MACHINE_NOT_SUPPORT_UART          = -10;
    int UNSUPPORT_CHARSET                 = -11;
    int BLUETOOTH_SEND_ERROR              = -12;

    /**
     * open
     * @return 0 means success, otherwise failure
     */
    int open();

    /**
     * @param recv      data buffer
     * @param recvLen   the maxLen of data returned
     * @param timeOutMS communication time out, measured by millisecond
     * @return the length of real data returned
     */
    int syncRead(byte[] recv, int recvLen, int timeOutMS);

    /**
     * @param dataIn    data
     * @param timeOutMS communication time out, measured by millisecond
     * @return 0 means success, otherwise failure
     */
    int syncWrite(String dataIn, int timeOutMS);

    /**
     * reset
     */
    void reset();

    /**
     * close
     */
    void close();

    /**
     * check the transmit buffer
     * @return true if it writes immediately(buffer is empty)
     */
    boolean portTxPoolCheck();

}
