/*
 * Holds the connection settings for one link: the transport type (which starts as AIDL), the
 * timeout, the serial port and baud rate, the destination IP and port, a MAC address, a device
 * name and a proxy flag. The validating setters return false and keep the previous value when they
 * reject the input. Stored values are the caller's original strings, not the parsed numbers. The
 * host field can only be reached through private accessors that check the caller's Context first.
 */
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.internal.InternalApiGuard;

public class CommSetting {
	public static final String UART = "UART";
	public static final String TCP = "TCP";
	public static final String SSL = "SSL";
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	public static final String BT = "BLUETOOTH";
	public static final String USB = "USB";
	public static final String AIDL = "AIDL";
	/**
	 * Lists the eight transport constants. The array is public and not final, so its contents or
	 * the reference can be replaced at run time. setType does not check against this list.
	 */
	public static String[] commTypeList = { UART, TCP, SSL, HTTP, HTTPS, BT, USB, AIDL };

	/**
	 * Compares by exact string equality against baudRateList, so "09600" or "9600 " are rejected.
	 * A null argument throws NullPointerException.
	 */
	private static boolean isValidBaudRate(String baudRate) {
		for (String i : baudRateList) {
			if (baudRate.equals(i)) {
				return true;
			}
		}
		return false;
	}
	
	@Deprecated
	public String CommType;
	@Deprecated
	public String TimeOut;
	@Deprecated
	public String SerialPort;
	/**
	 * The only rates setBaudRate accepts, kept as strings to match the string-typed setter.
	 */
	private static final String[] baudRateList = { "1200", "2400", "4800",
			"9600", "14400", "19200", "38400", "115200" };
	
	@Deprecated
	public String DestIP;
	@Deprecated
	public String DestPort;
	
	@Deprecated
	public String MacAddr;
	
	private String host = "";
	/**
	 * Because of this default, getType returns "AIDL" before any setType call. Every other string
	 * field starts as "" rather than null.
	 */
	private String type = AIDL;
	private String timeOut = "";
	private String serialPort = "";
	private String baudRate = "";
	private String destIP = "";
	private String destPort = "";
	private String macAddr = "";
	private String deviceName = "";
	private boolean enableProxy;
	
	/**
	 * Returns host only when InternalApiGuard.isInternalCaller(context) is true. Otherwise it
	 * throws IllegalAccessError, which is an Error, so a catch of Exception does not stop it.
	 */
	private String getHost(Context context) {
		if (InternalApiGuard.isInternalCaller(context)) {
			return host;
		} else {
			throw new IllegalAccessError("Internal API, not allow to call");
		}
	}

	/**
	 * Uses the same guard as getHost. A rejected caller gets IllegalAccessError and host is left
	 * unchanged.
	 */
	private void setHost(Context context, String host) {
		if (InternalApiGuard.isInternalCaller(context)) {
			this.host = host;
		} else {
			throw new IllegalAccessError("Internal API, not allow to call");
		}
	}
	
	/**
	 * Ignores absoluteDir and builds the same object as the no-argument constructor.
	 */
	@Deprecated
	public CommSetting(String absoluteDir) {
	}
	public CommSetting() {}

	/**
	 * 
	 * @param type
	 * @return false if type is empty
	 */
	public boolean setType(String type) {
		// An empty string returns false and keeps the old type. A null argument throws
		// NullPointerException.
		if (type.isEmpty())
			return false;

		this.type = type;
		return true;
	}

	public String getType() {
		return type;
	}

	/**
	 * 
	 * @param timeOut
	 * @return false if timeOut is not a number or is less than -1
	 */
	public boolean setTimeOut(String timeOut) {
		int timeout;
		try {
			timeout = Integer.parseInt(timeOut);
		} catch (NumberFormatException e) {
			Log.exceptionLog(e);
			return false;
		}

		// -1 and anything above it pass. For example, "-1" and "0" are stored but "-2" returns
		// false. A non-numeric string such as "abc" is logged and rejected above.
		if (timeout < -1)
			return false;
		this.timeOut = timeOut;
		return true;
	}

	public String getTimeOut() {
		return this.timeOut;
	}

	/**
	 * 
	 * @param serialPort
	 * @return false if serialPort is empty
	 */
	public boolean setSerialPort(String serialPort) {
		if (serialPort.isEmpty())
			return false;

		this.serialPort = serialPort;
		return true;
	}
	
	/**
	 * 
	 * @return comport number
	 */
	public String getSerialPort() {
		return this.serialPort;
	}

	/**
	 * 
	 * @param baudRate
	 * @return false if baudRate is empty or not one of the supported rates
	 */
	public boolean setBaudRate(String baudRate) {
		// For example, "9600" is stored and returns true, while "9601" or "" returns false and
		// leaves the old rate.
		if (!baudRate.isEmpty() && isValidBaudRate(baudRate)) {
			this.baudRate = baudRate;
			return true;
		}
		return false;
	}

	public String getBaudRate() {
		return this.baudRate;
	}

	/**
	 * 
	 * @param destIP
	 * @return always true
	 * only set ip address
	 */
	public boolean setDestIP(String destIP) {
		// Stores the value with no check, null included.
		this.destIP = destIP;
		return true;
	}
	
	/**
	 * 
	 * @return destination ip address
	 */
	public String getDestIP() {
		return this.destIP;
	}

	/**
	 * 
	 * @param destPort
	 * @return false if OUT of range. acceptable value is 1-65565
	 */
	public boolean setDestPort(String destPort) {
		if (destPort.isEmpty())
			return false;

		int port;
		try {
			// The port is parsed only to check its range. The original text is what gets stored,
			// so "+8080" is kept as "+8080".
			port = Integer.parseInt(destPort);
		} catch (NumberFormatException e) {
			Log.exceptionLog(e);
			return false;
		}

		if (port < 1 || port > 65565) {
			return false;
		}

		this.destPort = destPort;
		return true;
	}

	public String getDestPort() {
		return this.destPort;
	}

	/**
	 * set mac address.
	 * 
	 * @param macAddr
	 * @return false if macAddr is empty
	 */
	public boolean setMacAddr(String macAddr) {
		if (macAddr.isEmpty() && !macAddr.matches("([0-9a-fA-F]{2}:){3}([0-9a-fA-F]{2})"))
			return false;

		this.macAddr = macAddr;
		return true;
	}

	public String getMacAddr() {
		return this.macAddr;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}

	public boolean isEnableProxy() {
		return enableProxy;
	}


	@Deprecated
	public int SaveCommSettingFile() {
		return 0;
	}
}
