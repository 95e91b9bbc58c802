package com.pax.poslink.peripheries;

/**
 * The params support by Modem.
 */
public class ModemParameters {
    /**
     * An empty number by default, never null unless a caller sets it.
     */
    private String telephoneNumber = "";
    /**
     * Defaults are 1200 baud, "8,n,1" and async mode 0.
     */
    private int baudRate = BaudRate.BAUD_RATE_1200;
    private String serialParam = SerialParam.PARAM_8_NONE_1;
    //0:async, 1:sync
    private int asyncMode;

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    /**
     * Set telephone number to be dialed
     *
     * @param telephoneNumber default as empty
     */
    public void setTelephoneNumber(String telephoneNumber) {
        // Not validated; any string is stored.
        this.telephoneNumber = telephoneNumber;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Set baud rate used in modem
     *
     * @param baudRate default as 1200; see {@link BaudRate}
     */
    public void setBaudRate(int baudRate) {
        // Not checked against BaudRate; any int is stored.
        this.baudRate = baudRate;
    }

    public String getSerialParam() {
        return serialParam;
    }

    /**
     * Set SerialParam
     *
     * @param serialParam "7,e,1"/"7,o,1"/"8,n,1"/"8,e,1"/"8,o,1"
     */
    public void setSerialParam(String serialParam) {
        // Not checked against SerialParam; any string is stored.
        this.serialParam = serialParam;
    }

    public int getAsyncMode() {
        return asyncMode;
    }

    /**
     * Set Async Mode
     *
     * @param asyncMode 0: Async; 1: Sync
     */
    public void setAsyncMode(int asyncMode) {
        // Not checked; values other than AsyncMode.ASYNC and SYNC are stored as given.
        this.asyncMode = asyncMode;
    }

    @Override
    public String toString() {
        return "{" +
                "telephoneNumber='" + telephoneNumber + '\'' +
                ", baudRate=" + baudRate +
                ", serialParam='" + serialParam + '\'' +
                ", asyncMode=" + asyncMode +
                '}';
    }

    /**
     * Async Mode
     */
    public interface AsyncMode {
        int ASYNC = 0;
        int SYNC = 1;
    }

    /**
     * Baud rate default as 1200
     */
    public interface BaudRate {
        int BAUD_RATE_1200 = 1200;
        int BAUD_RATE_2400 = 2400;
        int BAUD_RATE_9600 = 9600;
        int BAUD_RATE_14400 = 14400;
    }

    /**
     * serial Param
     */
    public interface SerialParam {
        /**
         * Format is data bits, parity letter (n, e, o) and stop bits.
         */
        String PARAM_8_NONE_1 = "8,n,1";
        String PARAM_8_EVEN_1 = "8,e,1";
        String PARAM_8_ODD_1 = "8,o,1";
        String PARAM_7_EVEN_1 = "7,e,1";
        String PARAM_7_ODD_1 = "7,o,1";
    }
}
