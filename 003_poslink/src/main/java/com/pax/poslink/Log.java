/*
 * Writes library log messages through a swappable RealLog back end held in a static volatile
 * field, and offers helpers that render protocol traffic readably and report the caller's file,
 * line and method. The configure calls and writeLog synchronize on Log.class, so reconfiguration
 * and output do not interleave. writeLog consults LogSetting for the on/off switch, output
 * directory and level. It re-runs configure when LogSetting flags that the path or file name
 * changed.
 */
package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log
{

	private String g_command = "";
	private int g_fs_count = 0;
	private int g_seq = 0;
	private int g_track1Flag = 0;
	private int g_track2Flag = 0;
	private int g_track3Flag = 0;

	private static volatile RealLog log = new JavaRealLogImpl();

	/**
	 * Swaps the back end for every Log user, then configures the new one under the same lock that
	 * writeLog holds.
	 */
	public static void setRealLogImpl(RealLog realLog) {
		log = realLog;
		synchronized (Log.class) {
			log.configure();
		}
	}

	public Log()
	{
		initLog();
	}

	public void initLog(){
		try{
			synchronized (Log.class){
				log.configure();
				LogSetting.setIsNeedConfigure(false);
			}
		}catch (Exception e){
			exceptionLog(e);
		}
	}

	/**
	 * Reports the top stack frame's file and line plus the exception type and message, and passes
	 * the throwable itself to the back end.
	 */
	public static void exceptionLog(Throwable t){
		StackTraceElement stackTraceElement = t.getStackTrace()[0];
		String msg = "{" + "" + "}" + "ERROR:" + "[" + stackTraceElement.getFileName() + "-" + stackTraceElement.getLineNumber() + " ] " +
				t.getClass().getSimpleName() + " : " + t.getMessage();
		log.error(msg, t);
	}

	@Deprecated
	public void writeLog(int logType, String file, int line, String function, String msg)
	{
		synchronized (Log.class) {
			if (msg == null) {
				return;
			}

			if (!LogSetting.isLoggable()) {
				return;
			}

			File path = new File(LogSetting.getOutputPath());
			if (!path.isDirectory()) {
				return;
			}

			// Levels compare by ordinal, ERROR=0 and DEBUG=1: with the level set to ERROR, a DEBUG
			// call (1 > 0) is dropped; with DEBUG both pass.
			if (logType > LogSetting.getLevel().ordinal()) {
				return;
			}
			// The flag is raised when the output path or file name changed; initLog reconfigures
			// the back end and clears it.
			if (LogSetting.isIsNeedConfigure()) {
				initLog();
			}

			//过滤信息
			msg = LogUtil.filterLog(msg);

			String temp = "";
			final String clientID = "";

			if (logType == LogSetting.LOGLEVEL.ERROR.ordinal()) {
				temp = "{" + clientID + "}" + "ERROR:" + "[" + file + "-" + line + " ] " + function + " [ " + Thread.currentThread().getId() + " ] " + "{" + PosLink.getCurrentCom() + "} :" + msg;
				log.error(temp);
			}

			if (logType == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
				temp ="{" + clientID + "}" + "DEBUG:" + "[" + file + "-" + line + " ] " + function + " [ " + Thread.currentThread().getId() + " ] " + "{" + PosLink.getCurrentCom() + "} :" + msg;
				log.info(temp);
			}

			//删除过期的日志
			log.deleteExpiredLog();
		}
	}

	static public final int CONVERT_HEX_SEND = 0;
	static public final int CONVERT_HEX_RECV = 1;
	static public String convert2Hex(String orgBuf, int type)
	{

		String buf = convert2Hex(orgBuf);
		// When logging is off the converted part is empty, but the Send or Receive prefix is still
		// returned.
		if(type == CONVERT_HEX_SEND)
			return "Send Message =" + buf;
		else
			return "Receive Message =" + buf;
	}

	static public String convert2Hex(String orgBuf)
	{
		StringBuilder buf = new StringBuilder();
		if (!LogSetting.isLoggable()) {
			return "";
		}
		for (int i = 0; i < orgBuf.length(); i++) {
			char ret = orgBuf.charAt(i);
			// Control characters and anything above 0x7F become the two lowercase hex digits of
			// the char's low byte in brackets, e.g. 0x1C gives [1c]; printable ASCII and 0x7F are
			// copied unchanged.
			if (ret < 0x20 || ret > 0x7f) {
				buf.append("[");
				buf.append(Integer.toHexString((orgBuf.charAt(i) >> 4) & 0xF));
				buf.append(Integer.toHexString(orgBuf.charAt(i) & 0xF));
				buf.append("]");
			} else {
				buf.append(orgBuf.charAt(i));
			}
		}
		return buf.toString();

	}

	static public String convert2Hex(byte[] arr, int offset, int length, int type) {
		return convert2Hex("", arr, offset, length, type);
	}

	static public String convert2Hex(String prefix, byte[] arr, int offset, int length, int type) {
		try {
			// ISO-8859-1 maps each byte to exactly one char 0-255, so every byte appears once in
			// the output, and the prefix goes through the same conversion.
			return convert2Hex(prefix + new String(arr, offset, length, "iso-8859-1"), type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	static public String _FILE_() {
		// Frame 0 is this helper itself, so frame 1 is the method that called it; the same holds
		// for _LINE_ and _FUNC_.
		StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
		return stackTraces[1].getFileName();
	}

	static public int _LINE_() {
		StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
		return stackTraces[1].getLineNumber();
	}

	static public String _FUNC_() {
		StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
		return stackTraces[1].getMethodName();
	}
}
