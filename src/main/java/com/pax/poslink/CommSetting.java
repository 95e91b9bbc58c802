package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.internal.TestHostResolver;

public class CommSetting {
    public static final String UART = "UART";
    public static final String TCP = "TCP";
    public static final String SSL = "SSL";
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String BT = "BLUETOOTH";
    public static final String USB = "USB";
    public static final String AIDL = "AIDL";

    public static String[] commTypeList = new String[] {
            UART, TCP, SSL, HTTP, HTTPS, BT, USB, AIDL
    };

    /**
     * Only these exact strings pass setBaudRate. The match is a plain string comparison, so "9600
     * " or "09600" is rejected.
     */
    private static final String[] baudRates = new String[]{
            "1200",
            "2400",
            "4800",
            "9600",
            "14400",
            "19200",
            "38400",
            "115200",
    };


    /**
     * Throws NullPointerException on a null argument, because equals is called on the argument
     * rather than on the table entry.
     */
    private static boolean isValidBaudRate(String baudRate) {
        for (String rate : baudRates) {
            if (baudRate.equals(rate)) {
                return true;
            }
        }

        return false;
    }

    // host used for AIDL communication
    private String host = "";

    /**
     * internal use, get host for aidl communication
     * @param context Context
     * @return String host
     */
    private String getHost(Context context) {
        if (TestHostResolver.isTestApp(context)) {
            return host;
        } else {
            throw new IllegalAccessError("Internal API, not allow to call");
        }

    }

    /**
     * internal use, set host for aidl communication
     * @param context Context
     * @param h Host
     */
    private void setHost(Context context, String h) {
        if (TestHostResolver.isTestApp(context)) {
            host = h;
        } else {
            throw new IllegalAccessError("Internal API, not allow to call");
        }
    }


    public CommSetting() {
    }


    @Deprecated
    public CommSetting(String AbsoluteDir) {
    }

    private String type = "";
    private String timeOut = "";
    private String serialPort = "";
    private String baudRate = "";
    private String destIP = "";
    private String destPort = "";
    private String macAddr = "";
    private String deviceName = "";
    private boolean enableProxy;

    /**
     * API to set CommSetting - CommType
     *
     * @param type set value of CommType
     * @return if set success return true, otherwise return false
     */
    public boolean setType(String type) {
        // Only the empty string is rejected; any other text, including names outside commTypeList,
        // is stored as is.
        if (type.isEmpty()) {
            return false;
        }
        this.type = type;
        return true;
    }

    /**
     * API to get CommSetting - CommType
     *
     * @return CommType
     */
    public String getType() {
        return this.type;
    }

    /**
     * API to set CommSetting - timeOut
     *
     * @param timeOut set value of timeOut
     * @return if set success return true, otherwise return false
     */
    public boolean setTimeOut(String timeOut) {
        int tmpInt;
        try {
            tmpInt = Integer.parseInt(timeOut);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }

        if (tmpInt < -1) {
            return false;
        }

        this.timeOut = timeOut;
        return true;
    }

    /**
     * API to get CommSetting - timeOut
     *
     * @return timeOut
     */
    public String getTimeOut() {
        return this.timeOut;
    }

    /**
     * API to set CommSetting - SerialPort
     *
     * @param serialport set value of SerialPort
     * @return if set success return true, otherwise return false
     */
    public boolean setSerialPort(String serialport) {
        if (serialport.isEmpty()) {
            return false;
        }
        this.serialPort = serialport;
        return true;
    }

    /**
     * API to get CommSetting - SerialPort
     *
     * @return SerialPort
     */
    public String getSerialPort() {
        return this.serialPort;
    }

    /**
     * API to set CommSetting - BaudRate
     *
     * @param baudrate set value of BaudRate
     * @return if set success return true, otherwise return false
     */
    public boolean setBaudRate(String baudrate) {
        if (baudrate.isEmpty()) {
            return false;
        }

        if (!isValidBaudRate(baudrate)) {
            return false;
        }

        this.baudRate = baudrate;
        return true;
    }

    /**
     * API to get CommSetting - BaudRate
     *
     * @return BaudRate
     */
    public String getBaudRate() {
        return this.baudRate;
    }

    /**
     * API to set CommSetting - DestIP
     *
     * @param destip set value of DestIP
     * @return if set success return true, otherwise return false
     */
    public boolean setDestIP(String destip) {
        // Stores any value, including null or an empty string, and always returns true.
        this.destIP = destip;
        return true;
    }

    /**
     * API to get CommSetting - DestIP
     *
     * @return DestIP
     */
    public String getDestIP() {
        return this.destIP;
    }

    /**
     * API to set CommSetting - DestPort
     *
     * @param destport set value of DestPort
     * @return if set success return true, otherwise return false
     */
    public boolean setDestPort(String destport) {
        if (destport.isEmpty()) {
            return false;
        }
        int tmpInt;
        try {
            tmpInt = Integer.parseInt(destport);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }
        if (tmpInt < 1 || tmpInt > 65565) {
            return false;
        }
        this.destPort = destport;
        return true;
    }

    /**
     * API to get CommSetting - DestPort
     *
     * @return DestPort
     */
    public String getDestPort() {
        return this.destPort;
    }

    /**
     * API to set CommSetting - MacAddr
     *
     * @param MacAddr set value of MacAddr
     * @return if set success return true, otherwise return false
     */
    public boolean setMacAddr(String MacAddr) {
        if (MacAddr.isEmpty() && !MacAddr.matches("([0-9a-fA-F]{2}:){3}([0-9a-fA-F]{2})")) {
            return false;
        }
        this.macAddr = MacAddr;
        return true;
    }

    /**
     * API to get CommSetting - MacAddr
     *
     * @return MacAddr
     */
    public String getMacAddr() {
        return this.macAddr;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * API to enable or disable the proxy
     * @param enableProxy true to enable the proxy
     */
    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    /**
     * API to check whether the proxy is enabled
     * @return true if the proxy is enabled
     */
    public boolean isEnableProxy() {
        return enableProxy;
    }

    /**
     * The public fields below are separate from the private fields behind the setters, and nothing
     * here copies values between the two sets.
     */
    @Deprecated
    public String CommType;
    @Deprecated
    public String TimeOut;
    @Deprecated
    public String SerialPort;
    @Deprecated
    public String DestIP;
    @Deprecated
    public String DestPort;
    @Deprecated
    public String MacAddr;

    /**
     * Does nothing and always reports 0.
     */
    @Deprecated
    public int SaveCommSettingFile() {
        return 0;
    }

}
