/*
 * Writes formatted log lines and hex-style dumps of message buffers. Each instance either uses the
 * shared static RealLog with the global LogSetting values, or, when built with a SubLogSetting,
 * its own JavaRealLogImpl with that setting's path, file name, level and loggable flag. writeLog
 * checks the message, the loggable flag, the output directory and the level, then filters and
 * formats the text, sends it to error or info, and purges expired logs. It does all of this while
 * holding the Log.class lock, which initLog and setRealLogImpl also take. The static convert2Hex
 * overloads and the _FILE_, _LINE_ and _FUNC_ helpers build parts of a log line without touching
 * instance state.
 */
package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log {

    public static final int CONVERT_HEX_SEND = 0;
    public static final int CONVERT_HEX_RECV = 1;

    private String g_command = "";
    private int g_fs_count = 0;
    private int g_seq = 0;
    private int g_track1Flag = 0;
    private int g_track2Flag = 0;
    private int g_track3Flag = 0;

    /**
     * Shared backend for every instance built without a SubLogSetting; volatile so a replacement
     * made by setRealLogImpl is seen by other threads.
     */
    private static volatile RealLog log = new JavaRealLogImpl();

    public static void setRealLogImpl(RealLog log) {
        // The new backend is published before the lock is taken; only its configure call is
        // serialized with initLog and writeLog.
        Log.log = log;
        synchronized (Log.class) {
            Log.log.configure();
        }
    }

    /**
     * mLog and mSubLogSetting are set together by the SubLogSetting constructor, so both are null
     * on the default path; each private getter below picks the sub-setting when present and the
     * global LogSetting otherwise.
     */
    private RealLog mLog;
    private SubLogSetting mSubLogSetting;

    public Log() {
        initLog();
    }

    public Log(SubLogSetting mSubLogSetting) {
        this.mSubLogSetting = mSubLogSetting;
        this.mLog = new JavaRealLogImpl(mSubLogSetting);
        initLog();
    }

    public void initLog() {
        try {
            synchronized (Log.class) {
                if (mLog != null) {
                    mLog.configure();
                    return;
                }
                // Only the shared path clears the need-configure flag. An instance with its own
                // mLog reconfigures itself and leaves the flag set, so writeLog calls initLog
                // again on every write until the shared path clears it.
                log.configure();
                LogSetting.setIsNeedConfigure(false);
            }
        } catch (Exception e) {
            exceptionLog(e);
        }
    }

    public static void exceptionLog(Throwable throwable) {
        // Reads the top frame, so the throwable must carry at least one stack frame. The line
        // always goes to the shared static backend, even when called for an instance that has its
        // own mLog.
        StackTraceElement trace = throwable.getStackTrace()[0];
        String msg =
            "{}ERROR:["
                + trace.getFileName()
                + "-"
                + trace.getLineNumber()
                + " ] "
                + throwable.getClass().getSimpleName()
                + " : "
                + throwable.getMessage();
        log.error(msg, throwable);
    }

    private boolean isLoggable() {
        if (mLog == null) {
            return LogSetting.isLoggable();
        }
        return mSubLogSetting.isbLoggable();
    }

    private String getOutputPath() {
        if (mSubLogSetting != null) {
            return mSubLogSetting.getLogFilePath();
        }
        return LogSetting.getOutputPath();
    }

    private String getLogFileName() {
        if (mSubLogSetting != null) {
            return mSubLogSetting.getLogFileName();
        }
        return LogSetting.getLogFileName();
    }

    private String getLogDays() {
        if (mSubLogSetting != null) {
            return mSubLogSetting.getLogDays();
        }
        return LogSetting.getLogDays();
    }

    private LogSetting.LOGLEVEL getLevel() {
        if (mSubLogSetting != null) {
            return mSubLogSetting.getLogLevel();
        }
        return LogSetting.getLevel();
    }

    @Deprecated
    public void writeLog(int level, String file, int line, String func, String msg) {
        synchronized (Log.class) {
            if (msg == null) {
                return;
            }

            if (!this.isLoggable()) {
                return;
            }
            // The path is resolved before any reconfiguration, and nothing is written unless it
            // names an existing directory.
            File path = new File(getOutputPath());
            if (LogSetting.isIsNeedConfigure()) {
                initLog();
            }
            if (!path.isDirectory()) {
                return;
            }

            // Drops any message whose level number is above the ordinal of the configured level.
            if (level > getLevel().ordinal()) {
                return;
            }

            msg = LogUtil.filterLog(msg);
            String temp = "";
            // Always empty, so every line starts with "{}".
            String clientID = "";

            if (level == LogSetting.LOGLEVEL.ERROR.ordinal()) {
                temp = "{" + clientID + "}ERROR:[" + file + "-" + line + " ] " + func + " [ " + Thread.currentThread().getId() +
                    " ] " + "{" + PosLink.getCurrentCom() + "} :" + msg;
                if (mLog != null) {
                    mLog.error(temp);
                } else {
                    log.error(temp);
                }
            }
            if (level == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
                temp = "{" + clientID + "}DEBUG:[" + file + "-" + line + " ] " + func + " [ " + Thread.currentThread().getId() +
                    " ] " + "{" + PosLink.getCurrentCom() + "} :" + msg;
                if (mLog == null) {
                    log.info(temp);
                } else {
                    mLog.info(temp);
                }
            }
            // Expired files are purged after every message that reaches this point.
            if (mLog != null) {
                mLog.deleteExpiredLog();
            } else {
                log.deleteExpiredLog();
            }
        }
    }

    public static String convert2Hex(String orgBuf, int type) {
        String buf = "";

        buf = convert2Hex(orgBuf);

        // Any type other than CONVERT_HEX_SEND gets the receive prefix. The prefix is still
        // returned when logging is off and the dump is empty.
        if (type == CONVERT_HEX_SEND) {
            return "Send Message =" + buf;
        } else {
            return "Receive Message =" + buf;
        }
    }

    public static String convert2Hex(String orgBuf) {
        StringBuilder buf = new StringBuilder();
        // Depends on the global flag even when the caller has its own SubLogSetting.
        if (!LogSetting.isLoggable()) {
            return "";
        }

        for (int i = 0; i < orgBuf.length(); i++) {
            // from 20 to 7f, print ASCII
            char ret = orgBuf.charAt(i);
            // Characters 0x20 to 0x7f are kept as they are. Any other character prints its low 8
            // bits as two lowercase hex digits in brackets, so '\n' (0x0A) becomes "[0a]". orgBuf
            // must be non-null.
            if ((ret >= 0x20) && (ret <= 0x7f)) {
                buf.append(orgBuf.charAt(i));
            } else {
                buf.append("[");
                buf.append(Integer.toHexString((orgBuf.charAt(i) >> 4) & 0x0F));
                buf.append(Integer.toHexString(orgBuf.charAt(i) & 0x0F));
                buf.append("]");
            }
        }

        return buf.toString();
    }

    public static String convert2Hex(byte[] arr, int offset, int length, int type) {
        return convert2Hex("", arr, offset, length, type);
    }

    public static String convert2Hex(String prefix, byte[] arr, int offset, int length, int type) {
        try {
            // ISO-8859-1 maps each byte to one char in the range 0 to 255, so bytes {0x02, 'A'}
            // appear as "[02]A". The prefix is joined before conversion, so it is filtered the
            // same way.
            return convert2Hex(prefix + new String(arr, offset, length, "iso-8859-1"), type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 獲取檔名
    public static String _FILE_() {
        // Frame 0 is this helper and frame 1 is its direct caller, so the result describes the
        // code that called _FILE_. _LINE_ and _FUNC_ use the same frame.
        StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
        return stackTraces[1].getFileName();
    }

    // 獲取行號
    public static int _LINE_() {
        StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
        return stackTraces[1].getLineNumber();
    }

    // 獲取方法
    public static String _FUNC_() {
        StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
        return stackTraces[1].getMethodName();
    }
}
