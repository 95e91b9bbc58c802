/*
 * Holds process-wide logging settings in static fields, read and written through static methods
 * that lock on the class. The on/off switch and the level together drive the root
 * java.util.logging logger: when off it is set to Level.OFF, otherwise to the stored level. Output
 * path, file name and day count are only validated and stored here for other code to read.
 */
package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {
	private static boolean bLoggable = true;
	// logger level
	private static Level LogLevel = Level.INFO;
	private static String LogFilePath = "";
	private static String LogFileName = "";
	private static String LogDays = "30";
	/**
	 * Logger.getLogger("") is the root logger, so levels set here reach every logger that inherits
	 * from it.
	 */
	private static Logger log = Logger.getLogger("");
	static {
		log.setLevel(LogLevel);
	}
	/**
	 * Turn on/off the log.
	 * @param bLoggable
	 * @return boolean true if successfully set log mode, or false.
	 */
	synchronized static public boolean setLogMode(boolean bLoggable) {
		// LogLevel is kept while logging is off, so switching back on restores the last chosen
		// level.
		LogSetting.bLoggable = bLoggable;
		if (bLoggable)
			log.setLevel(LogLevel);
		else
			log.setLevel(Level.OFF);
		return true;
	}

	synchronized static public boolean isLoggable() {
		return bLoggable;
	}

	static public enum LOGLEVEL {
		ERROR,DEBUG
	}

	synchronized static public boolean setLevel(LOGLEVEL lv) {
		switch (lv) {
		case ERROR:
			// ERROR maps to SEVERE and DEBUG to INFO; getLevel reverses this and returns DEBUG for
			// any other Level.
			LogLevel = Level.SEVERE;
			break;
		case DEBUG:
			LogLevel = Level.INFO;
			break;
		default:
			return false;
		}
		// While logging is off the new level is only stored, so the root logger stays at OFF.
		if (bLoggable)
			log.setLevel(LogLevel);
		return true;
	}

	synchronized static public LOGLEVEL getLevel() {
		if (LogLevel.equals(Level.SEVERE))
			return LOGLEVEL.ERROR;
		else if (LogLevel.equals(Level.INFO))
			return LOGLEVEL.DEBUG;
		return LOGLEVEL.DEBUG;
	}

	synchronized static public boolean setOutputPath(String path) {
		if (path == null || path.length() == 0)
			return false;
		LogFilePath = path;
		return true;
	}

	synchronized static public String getOutputPath() {
		return LogFilePath;
	}

	// Accepts a numeric day count; values below -1 are rejected
	public synchronized static boolean setLogDays(String maxday) {
		try {
			int MaxLogdays = Integer.parseInt(maxday);
			if (MaxLogdays < -1) {
				return false;
			}
		} catch (NumberFormatException e) {
			Log.exceptionLog(e.getMessage());
			return false;
		}
		// The original string is kept, not the parsed int, so "007" is stored as "007".
		LogDays = maxday;
		return true;
	}

	public static String getLogFileName() {
		return LogFileName;
	}

	public static boolean setLogFileName(String logFileName) {
		if (logFileName == null || logFileName.length() == 0) return false;
		LogFileName = logFileName;
		return true;
	}

	synchronized static public String getLogDays() {
		return LogDays;
	}

}
