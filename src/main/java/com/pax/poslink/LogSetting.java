package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {
    /**
     * Each setter marks the settings as user-configured, even when the value it is given is then
     * rejected.
     */
    private static boolean configuredByUser = false;
    private static boolean needConfigure = false;
    private static boolean loggable = true;//Default output log
    private static Level level = Level.INFO;//Default: print the call back log
    private static String outputPath = ".";//Default output path
    private static String logFileName = "POSLog";//Default file name
    private static String logDays = "30";//Default duration = 30 days
    private static Logger logger = Logger.getLogger("POSLink");

    static {
        logger.setLevel(level);
    }
    /**
     * Turning logging off sets the logger to OFF. Turning it back on restores the level last
     * chosen with setLevel.
     */
    public synchronized static boolean setLogMode(boolean islog) {
        configuredByUser = true;
        LogSetting.loggable = islog;
        if (islog) {
            logger.setLevel(level);
        } else {
            logger.setLevel(Level.OFF);
        }
        return true;
    }
    public synchronized static boolean isLoggable() {
        return loggable;
    }

    /**
     * ERROR maps to SEVERE and DEBUG maps to INFO. The logger level is applied only while logging
     * is on, so the OFF level that setLogMode(false) set is kept.
     */
    public synchronized static boolean setLevel(LOGLEVEL dbgLevel) {

        configuredByUser = true;
        switch (dbgLevel) {
            case ERROR:
                level = Level.SEVERE;
                break;
            case DEBUG:
                level = Level.INFO;
                break;
            default:
                return false;

        }

        if (loggable) {
            logger.setLevel(level);//Set the level of log
        }
        return true;
    }

    public enum LOGLEVEL {
        ERROR, DEBUG
    }

    /**
     * Any level other than SEVERE reports DEBUG.
     */
    public synchronized static LOGLEVEL getLevel() {

        if (level.equals(Level.SEVERE)) {
            return LOGLEVEL.ERROR;
        } else if (level.equals(Level.INFO)) {
            return LOGLEVEL.DEBUG;
        } else {
            return LOGLEVEL.DEBUG;
        }

    }

    public synchronized static boolean setOutputPath(String path) {
        configuredByUser = true;
        if (path == null) {
            return false;
        }
        if (path.length() == 0) {
            return false;
        }
        // Only an actual change of path requests reconfiguration. Setting the same path again
        // leaves needConfigure unchanged.
        if (!outputPath.equals(path)) {
            needConfigure = true;
        }
        outputPath = path;
        return true;
    }

    public synchronized static String getOutputPath() {
        return outputPath;
    }

    public synchronized static boolean setLogDays(String days) {
        configuredByUser = true;
        int tmpInt;
        try {
            tmpInt = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }

        // Accepts -1 and any larger number. The text is stored as given.
        if (tmpInt < -1) {
            return false;
        }
        LogSetting.logDays = days;
        return true;
    }

    /**
     * @return the logName
     */
    public static String getLogFileName() {
        return logFileName;
    }

    /**
     * @param fileName the log file name to set
     * @return true if the name was set, false if it is null or empty
     */
    public static boolean setLogFileName(String fileName) {
        configuredByUser = true;
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        if (!logFileName.equals(fileName)) {
            needConfigure = true;
        }
        logFileName = fileName;
        return true;
    }

    public synchronized static String getLogDays() {
        return logDays;
    }

    /**
     * @return the configuredByUser
     */
    static boolean isConfigured() {
        return configuredByUser;
    }

    public static boolean isIsNeedConfigure() {
        return needConfigure;
    }

    public static void setIsNeedConfigure(boolean isNeedConfigure) {
        needConfigure = isNeedConfigure;
    }

}
