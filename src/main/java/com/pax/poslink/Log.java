/*
 * Sends library log output to a RealLog backend: the static shared one by default, or a
 * per-instance one when built with a SubLogSetting. Static helpers render text with non-printable
 * characters as bracketed hex and report exceptions by their top stack frame. writeLog checks the
 * loggable flag, the directory and the level, reconfigures when LogSetting flags a change, then
 * writes and purges expired logs, all under the Log.class lock that initLog and setRealLogImpl
 * also take.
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

    /**
     * Shared by every instance without its own backend; volatile so a backend swapped by
     * setRealLogImpl is seen on other threads.
     */
    private static volatile RealLog realLog = new JavaRealLogImpl();
    // set only by Log(SubLogSetting): this instance then writes to that setting's own files
    private RealLog ownLog;
    private SubLogSetting subLogSetting;


    public static void setRealLogImpl(RealLog realLog) {
        Log.realLog = realLog;
        // Configuring under the class lock keeps it from overlapping initLog or writeLog on
        // another thread.
        synchronized (Log.class) {
            Log.realLog.configure();
        }
    }

    public Log() {
        initLog();
    }

    public Log(SubLogSetting subLogSetting) {
        this.subLogSetting = subLogSetting;
        this.ownLog = new JavaRealLogImpl(subLogSetting);
        initLog();
    }

    public static void exceptionLog(Throwable throwable) {
        String logExcpltion;
        // Only the top frame is reported, giving a line like {}ERROR:[Foo.java-42 ] IOException :
        // msg, and the throwable itself also goes to the backend.
        StackTraceElement element = throwable.getStackTrace()[0];
        logExcpltion = "{}ERROR:[" + element.getFileName() + "-" + element.getLineNumber() + " ] " + throwable.getClass().getSimpleName() + " : " + throwable.getMessage();
        realLog.error(logExcpltion, throwable);
    }

    public static String convert2Hex(String orgBuf, int convertType) {
        String strLog = convert2Hex(orgBuf);
        String convertedBuf;
        switch (convertType) {
            case CONVERT_HEX_SEND:
                convertedBuf = "Send Message =" + strLog;
                break;
            case CONVERT_HEX_RECV:
            // Any type other than CONVERT_HEX_SEND, including unknown values, is labeled as
            // received.
            default:
                convertedBuf = "Receive Message =" + strLog;
                break;
        }

        return convertedBuf;
    }

    public static String Convert2Hex(String orgBuf, int convertType) {
        return convert2Hex(orgBuf, convertType);
    }

    /**
     * 
     * Description: Convert the ascii code to hexadecimal characters
     * 
     * @param dataString
     *            The string to be converted
     * @return The converted string
     */
    public static String convert2Hex(String dataString) {
    	StringBuilder outBuf = new StringBuilder();
        // When logging is off, the conversion is skipped and an empty string comes back, so
        // callers of the labeled overload get the label alone.
        if(!LogSetting.isLoggable()) {
            return "";
        }
        for (int i = 0; i < dataString.length(); i++) {
            char temp = dataString.charAt(i);
            // Characters 0x20 to 0x7f are copied as they are. Anything else becomes two lowercase
            // hex digits of its low byte, so a carriage return (0x0D) prints as [0d] and char
            // 0x0141 prints as [41].
            if (temp >= 0x20 && temp <= 0x7f) {
                outBuf.append(dataString.charAt(i));
            } else {
                outBuf.append("[");
                outBuf.append(Integer.toHexString((dataString.charAt(i) >> 4) & 0x0f));
                outBuf.append(Integer.toHexString(dataString.charAt(i) & 0x0f));
                outBuf.append("]");
            }
        }
        return outBuf.toString();

    }

    /**
     * 
     * Description: Convert the ascii code to hexadecimal characters
     * 
     * @param buf
     *            The cache that is to be converted
     * @param start
     *            The start position of cache
     * @param lenth
     *            The converted data's length
     * @param convertType
     *            The type of conversion
     * @return The converted string
     */
    public static String convert2Hex(byte[] buf, int start, int lenth, int convertType) {
        return convert2Hex("", buf, start, lenth, convertType);
    }

    /**
     * 
     * Description: Convert the ascii code to hexadecimal characters
     * 
     * @param preStr
     *            The prefix String
     * @param buf
     *            The cache that is to be converted
     * @param start
     *            The start position of cache
     * @param length
     *            The converted data's length
     * @param convertType
     *            The type of conversion
     * @return The converted string
     */
    public static String convert2Hex(String preStr, byte[] buf, int start, int length, int convertType) {
        String strLog;
        try {
            // ISO-8859-1 maps each byte to the char of the same value, 0 to 255, so the escapes
            // show the original bytes. The prefix is joined first and is escaped the same way.
            strLog = preStr + new String(buf, start, length, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return convert2Hex(strLog, convertType);
    }

    public static String _FILE_() {
        // Frame 0 is this helper itself, so frame 1 is the method that called it.
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    public static String _FUNC_() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    public void initLog() {
        try {
            synchronized (Log.class) {
                // A sub-log instance configures only its own backend and leaves the shared backend
                // and the LogSetting reconfigure flag untouched.
                if (ownLog != null) {
                    ownLog.configure();
                    return;
                }
                realLog.configure();
                LogSetting.setIsNeedConfigure(false);
            }
        } catch (Exception e) {
            exceptionLog(e);
        }
    }

    @Deprecated
    public void writeLog(int logType, String filename, int linenumber, String FunctionName, String buf) {
        synchronized (Log.class) {
            String logBuf;
            String msgType = "";
            String strException;
            // Instances built with a SubLogSetting take their loggable flag, directory and level
            // from it instead of LogSetting.
            RealLog out = ownLog != null ? ownLog : realLog;
            if (buf == null || !(subLogSetting != null ? subLogSetting.isbLoggable() : LogSetting.isLoggable())) {
                return;
            }
            // Nothing is written unless the output path already exists as a directory.
            if (!(new File(subLogSetting != null ? subLogSetting.getLogFilePath() : LogSetting.getOutputPath())).isDirectory())
                return;
            // Types compare by LOGLEVEL ordinal, ERROR 0 and DEBUG 1. With the level at ERROR, a
            // DEBUG message (1 > 0) is dropped; at DEBUG both pass.
            if (logType > (subLogSetting != null ? subLogSetting.getLogLevel() : LogSetting.getLevel()).ordinal())
                return;

            // LogSetting raises this flag when the output path or file name changes, so the
            // backend is reconfigured before writing.
            if (LogSetting.isIsNeedConfigure()) {
                initLog();
            }

            // Filter sensitive information
            logBuf = LogUtil.filterLog(buf);

            // Output log
            if (logType == LogSetting.LOGLEVEL.ERROR.ordinal()) {
                strException = "{" + msgType + "}" + "ERROR:[" + filename + "-" + linenumber + " ] " + FunctionName + " [ " + Thread.currentThread().getId() + " ] " + "{"
                        + AbstractPosLink.getCurrentCom() + "} :" + logBuf;
                out.error(strException);
            }
            if (logType == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
                String strLogOut = "{" + msgType + "}" + "DEBUG:[" + filename + "-" + linenumber + " ] " + FunctionName + " [ " + Thread.currentThread().getId() + " ] " + "{"
                        + AbstractPosLink.getCurrentCom() + "} :" + logBuf;

                out.info(strLogOut);
            }

            // Cleanup runs on each call that passes the checks, even when logType matches neither
            // branch and nothing is written.
            out.deleteExpiredLog();
        }
    }

}
