package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Logging front end with two modes: when no SubLogSetting was given, realLog stays null and every
 * call goes to the shared static defaultRealLog and the global LogSetting; otherwise it goes to a
 * per-instance JavaRealLogImpl and its SubLogSetting.
 */
public class Log {
    public static final int CONVERT_HEX_SEND = 0; //hex convert as send string
    public static final int CONVERT_HEX_RECV = 1; //hex convert as receive string
    private static volatile RealLog defaultRealLog = new JavaRealLogImpl(); //default real log object
    private RealLog realLog; //when null, defaultRealLog is used
    private SubLogSetting subLogSetting;

    /**
     * Replaces the shared logger for every instance built without a SubLogSetting. The field is
     * written before the lock is taken, so a concurrent writeLog may already see the new object
     * before configure() has finished.
     */
    public static void setRealLogImpl(RealLog realLog) {
        defaultRealLog= realLog;
        synchronized (Log.class) {
            defaultRealLog.configure();
        }
    }

    public Log() {
        this.initLog();
    }

    public Log(SubLogSetting subLogSetting) {
        this.subLogSetting = subLogSetting;
        this.realLog = new JavaRealLogImpl(subLogSetting);
        this.initLog();
    }

    /**
     * write exception log
     */
    public static void exceptionLog(Throwable t) {
        // Only the top stack frame is reported. A throwable with an empty stack trace throws
        // ArrayIndexOutOfBoundsException here.
        StackTraceElement localStackTraceElement = t.getStackTrace()[0];
        String msg = "{" + "}";
        msg += "ERROR:[" + localStackTraceElement.getFileName()
                + "-" + localStackTraceElement.getLineNumber() + " ] "
                + t.getClass().getSimpleName() + " : "
                + t.getMessage();
        defaultRealLog.error(msg, t);
    }

    private boolean isLogEnabled() {
        // Keyed on realLog while the path and level helpers key on subLogSetting. Both are set
        // together only by the SubLogSetting constructor, so a null SubLogSetting passed there
        // makes this throw NullPointerException.
        return realLog == null ? LogSetting.isLoggable() : subLogSetting.isbLoggable();
    }

    private String getLogFilePath() {
        return subLogSetting != null ? subLogSetting.getLogFilePath() : LogSetting.getOutputPath();
    }

    private LogSetting.LOGLEVEL getLogLevel() {
        return subLogSetting != null ? subLogSetting.getLogLevel() : LogSetting.getLevel();
    }

    /**
     * Convert the input to hex and prefix it by type
     *
     * @param type - 0: prefix the message with "Send Message ="
     *             - otherwise: prefix the message with "Receive Message ="
     * @param buf  - the original data that is to convert
     * @return hex format
     */
    public static String convert2Hex(String buf, int type) {
        String tmp = convert2Hex(buf);
        // Only 0 (CONVERT_HEX_SEND) selects the send prefix; any other value, not just
        // CONVERT_HEX_RECV, gets the receive prefix.
        if (type == 0)
            tmp = "Send Message =" + tmp;
        else
            tmp = "Receive Message =" + tmp;
        return tmp;
    }

    /**
     * convert input to hex String, printable characters (0x20-0x7F) are kept, others become '[hex value]'
     *
     * @param buf original data
     * @return hex format string, or empty when logging is disabled
     */
    public static String convert2Hex(String buf) {
        StringBuilder sb = new StringBuilder();
        // Checks the global LogSetting even when the caller logs through a SubLogSetting, so hex
        // dumps come back empty whenever global logging is off.
        if (!LogSetting.isLoggable())
            return "";
        for (int i = 0; i < buf.length(); i++) {
            //printable character
            if (buf.charAt(i) >= 0x20 && buf.charAt(i) <= 0x7F)
                sb.append(buf.charAt(i));
            else {
                sb.append("[");
                // Only the low byte is shown, as two hex digits; a char above 0xFF loses its high
                // bits. Example: 0x0A becomes "[0a]", 0x1B becomes "[1b]".
                sb.append(Integer.toHexString((buf.charAt(i) >> 4) & 0x0F));
                sb.append(Integer.toHexString(buf.charAt(i) & 0x0F));
                sb.append("]");
            }

        }
        return sb.toString();
    }

    /**
     * convert to hex for printing log
     *
     * @param buf    source buffer
     * @param offset start offset in the buffer
     * @param length number of bytes to convert
     * @param type   Log source type, 0-transmit; otherwise receive
     * @return string value
     */
    public static String convert2Hex(byte[] buf, int offset, int length, int type) {
        return convert2Hex("", buf, offset, length, type);
    }

    /**
     * convert to hex for printing log
     *
     * @param prefix message prefix
     * @param buf    source buffer
     * @param offset start offset in the buffer
     * @param length number of bytes to convert
     * @param type   Log source type, 0-transmit; otherwise receive
     * @return string value
     */
    public static String convert2Hex(String prefix, byte[] buf, int offset, int length, int type) {
        String ret = "";
        try {
            // ISO-8859-1 maps each byte to the char with the same value, so the hex step sees the
            // original bytes. The prefix is joined before conversion, which means its own control
            // characters are bracketed too.
            ret = prefix + new String(buf, offset, length, "iso-8859-1");
            ret = convert2Hex(ret, type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String _FILE_() {
        // Index 1 is the caller's frame, because index 0 is this method. Wrapping these helpers in
        // another method would report the wrapper instead.
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    public static String _FUNC_() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * Configures either the shared logger or this instance's own. Only the shared path clears the
     * global needs-configure flag.
     */
    public void initLog() {
        try {
            synchronized (Log.class) {
                if (realLog == null) {
                    defaultRealLog.configure();
                    LogSetting.setIsNeedConfigure(false);
                    return;
                }
                realLog.configure();
            }
        } catch (Exception e) {
            exceptionLog(e);
        }
    }

    /**
     * basic write log function
     */
    @Deprecated
    public void writeLog(int logType, String file, int line, String function, String msg) {
        synchronized (Log.class) {
            if (msg == null)
                return;
            if (!isLogEnabled())
                return;
            // Skips writing when the configured output path is not an existing directory; the
            // directory is never created here.
            if (!new File(getLogFilePath()).isDirectory())
                return;
            // Messages are kept when their type's ordinal is at or below the configured level's
            // ordinal, so a lower ordinal means a more severe level.
            if (logType > getLogLevel().ordinal())
                return; // need not to log

            // Runs inside the Log.class lock and takes the same lock again, which is allowed
            // because Java monitors are reentrant.
            if (LogSetting.isIsNeedConfigure())
                initLog();
            msg = LogUtil.filterLog(msg);
            String role = "";
            if (logType == LogSetting.LOGLEVEL.ERROR.ordinal()) {
                msg = "{" + role + "}ERROR:[" + file + "-" + line + " ] " + function + " [ " + Thread.currentThread().getId()+" ] {"+ AbstractPosLink.getCurrentCom()+"} :" + msg;
                if (null != realLog) {
                    realLog.error(msg);
                } else {
                    defaultRealLog.error(msg);
                }


            }
            if (logType == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
                msg = "{" + role + "}DEBUG:[" + file + "-" + line + " ] " + function + " [ " +Thread.currentThread().getId() + " ] {"+ AbstractPosLink.getCurrentCom()+"} :" + msg;

                if (null == realLog) {
                    defaultRealLog.info(msg);
                } else {
                    realLog.info(msg);
                }
            }
            // Expired-log cleanup runs after every accepted write, whatever its type.
            if (realLog != null) {
                realLog.deleteExpiredLog();
            } else {
                defaultRealLog.deleteExpiredLog();
            }
        }
    }
}
