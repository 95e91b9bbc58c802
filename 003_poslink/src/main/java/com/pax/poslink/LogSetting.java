/*
 * Holds static logging settings (on/off mode, level, output directory, file name and retention
 * days) and mirrors mode and level onto the java.util.logging logger named POSLink. The
 * configuration setters, all except setIsNeedConfigure, mark isInit. Changing the path or file
 * name raises isNeedConfigure, which Log reads before writing and clears after reconfiguring its
 * back end. Mode and level interact: the OFF level set by setLogMode stays in force until logging
 * is turned back on, and then the stored level is reapplied.
 */
package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {

    public enum LOGLEVEL {
        ERROR, // 错误
        DEBUG // 调试
    };

    // //////////////////////////////////////////////////////////////////
    // /系统变量定义
    // //////////////////////////////////////////////////////////////////
    private static boolean isInit = false;
    /**
     * Raised only when the path or file name actually changes; setting the same value again leaves
     * it untouched.
     */
    private static boolean isNeedConfigure = false;

    private static final String DEFAULT_PATH = ".";
    private static boolean bLoggable = true;
    private static Level LogLevel = Level.INFO;
    private static String LogFilePath = DEFAULT_PATH;
    private static String LogFileName = "POSLog";
    private static String LogDays = "30";
    private static Logger log = Logger.getLogger("POSLink");

    static {
        log.setLevel(LogLevel);
    }

    // //////////////////////////////////////////////////////////////////
    // USER APIs
    // //////////////////////////////////////////////////////////////////

    /**
     * 修改log的输出模式（调试模式和发布模式）
     *
     * @param bLoggable true，调试模式，将向指定路径输出log；false，发布模式，不向指定路径输出log；
     * @return 是否设置成功
     */
    public static synchronized boolean setLogMode(boolean bLoggable) {
        isInit = true;

        LogSetting.bLoggable = bLoggable;

        // Turning logging back on restores the last level chosen with setLevel instead of leaving
        // the logger at OFF.
        if (bLoggable) {
            log.setLevel(LogLevel);
        } else {
            log.setLevel(Level.OFF);
        }
        return true;
    }

    /**
     * 获取调试模式
     * <p>
     *
     * */
    public static synchronized boolean isLoggable() {
        return bLoggable;
    }

    /**
     * 修改日志的等级
     *
     * @param lv log的等级，参见这两种等级ERROR和DEBUG；
     * @return true表示设置成功；false表示设置失败
     */
    public static synchronized boolean setLevel(LOGLEVEL lv) {
        isInit = true;
        // ERROR maps to SEVERE and DEBUG maps to INFO; getLevel reverses this mapping.
        switch (lv) {
            case ERROR:
                LogLevel = Level.SEVERE;
                break;
            case DEBUG:
                LogLevel = Level.INFO;
                break;
            default:
                return false;
        }
        // Applied only while logging is on, so the OFF level that setLogMode set is kept.
        if (bLoggable) {
            log.setLevel(LogLevel);
        }
        return true;
    }

    /**
     * 获取当前日志的等级
     *
     * */
    public static synchronized LOGLEVEL getLevel() {
        // Any level other than SEVERE, including the initial INFO, is reported as DEBUG.
        LOGLEVEL lv = LOGLEVEL.DEBUG;
        if (LogLevel.equals(Level.SEVERE)) {
            lv = LOGLEVEL.ERROR;
        } else if (LogLevel.equals(Level.INFO)) {
            lv = LOGLEVEL.DEBUG;
        } else {
            lv = LOGLEVEL.DEBUG;
        }
        return lv;
    }

    /**
     * 修改log的存储位置
     *
     * @param path 日志存储路径（目录）
     * @return true表示设置成功；false表示设置失败
     */
    public static synchronized boolean setOutputPath(String path) {
        isInit = true;
        // Null or empty paths are rejected and leave the current path in place, but isInit has
        // already been set.
        if ((null == path) || (path.length() == 0)) {
            return false;
        }
        if (!LogFilePath.equals(path)) {
            isNeedConfigure = true;
        }
        LogFilePath = path;
        return true;
    }

    /**
     * 获取log的存储路径
     * <p>
     *
     * */
    public static synchronized String getOutputPath() {
        return LogFilePath;
    }

    /**
     * 设置POSLink中日志文件的最大保留天数
     *
     * @param MaxDays 最大保留天数，默认是30
     * @return true表示设置成功，false表示设置失败。
     */
    public static synchronized boolean setLogDays(String MaxDays) {
        isInit = true;
        int MaxLogdays;
        try {
            MaxLogdays = Integer.parseInt(MaxDays);
            // Values from -1 upward are accepted; for example "-2" returns false, while "0" or
            // "45" are kept. A non-numeric string is logged through Log and rejected.
            if (MaxLogdays < -1) {
                return false;
            }
        } catch (NumberFormatException e) {

            Log.exceptionLog(e);
            return false;
        }

        // The original string is stored, not the parsed number, so "045" stays "045" although it
        // parses to 45.
        LogDays = MaxDays;
        return true;
    }

    public static String getLogFileName() {
        return LogFileName;
    }

    public static boolean setLogFileName(String logFileName) {
        isInit = true;
        // Same null/empty check and change detection as setOutputPath.
        if ((null == logFileName) || (logFileName.length() == 0)) {
            return false;
        }
        if (!LogFileName.equals(logFileName)) {
            isNeedConfigure = true;
        }
        LogFileName = logFileName;
        return true;
    }

    /**
     * 获取POSLink中日志文件的最大保留天数
     * <p>
     *
     * */
    public static synchronized String getLogDays() {
        return LogDays;
    }

    /**
     * Package-private; reports whether any of the configuration setters has been called.
     */
    static boolean isInit() {
        return isInit;
    }


    public static boolean isIsNeedConfigure() {
        return isNeedConfigure;
    }

    public static void setIsNeedConfigure(boolean isNeedConfigure) {
        LogSetting.isNeedConfigure = isNeedConfigure;
    }


}
