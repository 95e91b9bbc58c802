/*
 * Holds one logger's settings (an on/off flag, a java.util.logging level, an output directory, a
 * file name prefix and a retention period in days), with defaults that apply until setters replace
 * them. The level is stored as a java.util.logging Level and translated to and from
 * LogSetting.LOGLEVEL on each get and set, so only ERROR and DEBUG round-trip. equals and hashCode
 * cover all five fields, so two objects holding the same values count as equal.
 */
package com.pax.poslink.log;

import com.pax.poslink.LogSetting;

import java.util.Objects;
import java.util.logging.Level;

public class SubLogSetting {
    private boolean loggable = true;
    private Level level = Level.INFO;
    private String logFilePath = ".";
    private String logFileName = "POSLog";
    /**
     * Retention kept as text; AndroidRealLog parses it with Integer.parseInt, so it must hold a
     * decimal integer, and "0" turns off deletion of old files.
     */
    private String logDays = "30";

    public boolean isbLoggable() {
        return loggable;
    }

    public void setbLoggable(boolean bLoggable) {
        this.loggable = bLoggable;
    }

    /**
     * SEVERE maps to ERROR; INFO and every other level come back as DEBUG.
     */
    public LogSetting.LOGLEVEL getLogLevel() {
        if (level.equals(Level.SEVERE)) {
            return LogSetting.LOGLEVEL.ERROR;
        } else if (level.equals(Level.INFO)) {
            return LogSetting.LOGLEVEL.DEBUG;
        } else {
            return LogSetting.LOGLEVEL.DEBUG;
        }
    }

    /**
     * ERROR stores SEVERE and DEBUG stores INFO; any other constant leaves the stored level
     * unchanged, and a null argument makes the switch throw NullPointerException.
     */
    public void setLogLevel(LogSetting.LOGLEVEL level) {
        switch (level) {
            case ERROR:
                this.level = Level.SEVERE;
                return;
            case DEBUG:
                this.level = Level.INFO;
                return;
            default:
                return;
        }
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getLogDays() {
        return logDays;
    }

    public void setLogDays(String logDays) {
        this.logDays = logDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubLogSetting that = (SubLogSetting) o;
        return loggable == that.loggable &&
                Objects.equals(level, that.level) &&
                Objects.equals(logFilePath, that.logFilePath) &&
                Objects.equals(logFileName, that.logFileName) &&
                Objects.equals(logDays, that.logDays);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loggable, level, logFilePath, logFileName, logDays);
    }
}
