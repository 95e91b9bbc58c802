/*
 * Holds one set of logging options: on/off switch, level, file path, file name and days to keep,
 * with defaults of on, INFO, ".", "POSLog" and "30". The level is stored as a java.util.logging
 * Level but read and written as LogSetting.LOGLEVEL. equals and hashCode cover all five fields, so
 * two settings compare by value.
 */
package com.pax.poslink.log;

import com.pax.poslink.LogSetting;

import java.util.Objects;
import java.util.logging.Level;

public class SubLogSetting {

    /**
     * Description: 是否开启日志
     */
    private boolean bLoggable = true;

    /**
     * Description: Log日志优先级
     */
    private Level LogLevel = Level.INFO;

    /**
     * Description: 日志文件路径
     */
    private String LogFilePath = ".";

    /**
     * Description: Log日志文件名称
     */
    private String LogFileName = "POSLog";

    /**
     * Description: Log保存天数
     */
    private String LogDays = "30";

    public boolean isbLoggable() {
        return bLoggable;
    }

    public void setbLoggable(boolean bLoggable) {
        this.bLoggable = bLoggable;
    }

    public LogSetting.LOGLEVEL getLogLevel() {
        // Only SEVERE reads back as ERROR; INFO and any other Level report DEBUG.
        if(LogLevel.equals(Level.SEVERE)){
            return LogSetting.LOGLEVEL.ERROR;
        }else if(LogLevel.equals(Level.INFO)){
            return LogSetting.LOGLEVEL.DEBUG;
        }else {
            return LogSetting.LOGLEVEL.DEBUG;
        }
    }

    public void setLogLevel(LogSetting.LOGLEVEL logLevel) {
        // ERROR maps to SEVERE and DEBUG to INFO; any other LOGLEVEL leaves the stored level
        // unchanged, so a read only ever yields ERROR or DEBUG.
        switch (logLevel) {
            case ERROR:
                LogLevel = Level.SEVERE;
                break;
            case DEBUG:
                LogLevel = Level.INFO;
                break;
            default:
                break;
        }
    }

    public String getLogFilePath() {
        return LogFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        LogFilePath = logFilePath;
    }

    public String getLogFileName() {
        return LogFileName;
    }

    public void setLogFileName(String logFileName) {
        LogFileName = logFileName;
    }

    public String getLogDays() {
        return LogDays;
    }

    /**
     * Days are kept as a string and not checked here, so a non-numeric value is stored as given.
     */
    public void setLogDays(String logDays) {
        LogDays = logDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubLogSetting that = (SubLogSetting) o;
        return bLoggable == that.bLoggable &&
                Objects.equals(LogLevel, that.LogLevel) &&
                Objects.equals(LogFilePath, that.LogFilePath) &&
                Objects.equals(LogFileName, that.LogFileName) &&
                Objects.equals(LogDays, that.LogDays);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bLoggable, LogLevel, LogFilePath, LogFileName, LogDays);
    }
}
