/*
 * Implements RealLog on Android by writing through FileLogger and pruning old log files. The
 * directory, file name prefix and retention days come from the SubLogSetting passed to the
 * constructor or, when none was given, from the static LogSetting values. configure creates the
 * directory and initialises FileLogger; deleteExpiredLog removes log files older than the
 * retention period. info and error forward to FileLogger with an empty tag.
 */
package com.pax.poslink.log;

import android.text.TextUtils;

import com.pax.poslink.LogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidRealLog implements RealLog {

    /**
     * Null when built with the no-argument constructor, which makes each resolve method below fall
     * back to LogSetting.
     */
    private SubLogSetting logSetting;

    public AndroidRealLog() {

    }

    public AndroidRealLog(SubLogSetting logSetting) {
        this.logSetting = logSetting;
    }

    private String resolveLogFilePath() {
        if (logSetting != null) {
            return logSetting.getLogFilePath();
        } else {
            return LogSetting.getOutputPath();
        }
    }

    private String resolveLogDays() {
        if (logSetting != null) {
            return logSetting.getLogDays();
        } else {
            return LogSetting.getLogDays();
        }
    }

    private String resolveLogFileName() {
        if (logSetting != null) {
            return logSetting.getLogFileName();
        } else {
            return LogSetting.getLogFileName();
        }
    }

    /**
     * Deletes files directly inside path whose names start with the configured prefix, end in
     * ".log" and carry a yyyyMMdd date just before the extension. With 30 retention days, a file
     * dated 31 days back is deleted and one dated 30 days back is kept.
     */
    private void deleteExpiredFiles(File path) {
        String filePath = new String("");

        if (!path.isDirectory()) {
            return;
        }
        Date now = new Date();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
        Date fileTime;
        File[] files = null;
        String fileName = resolveLogFileName();
        // Throws NumberFormatException if the days setting is not a decimal integer; the check for
        // 0 happens only after parsing.
        int logDays = Integer.parseInt(resolveLogDays());
        if (logDays == 0) {
            //do not delete files
            return;
        }
        files = path.listFiles();
        // listFiles returns null on an I/O error, which the loop condition treats as an empty
        // directory.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            }
            if (files[i].getName().startsWith(fileName) && files[i].getName().endsWith(".log")) {
                // Takes the eight characters before the four-character ".log" suffix; a matching
                // name shorter than 12 characters makes substring throw
                // StringIndexOutOfBoundsException.
                filePath = files[i].getName().substring(files[i].getName().length() - 8 - 4, files[i].getName().length() - 4);
                try {
                    fileTime = dateformat.parse(filePath);
                } catch (ParseException e) {
                    fileTime = null;
                    e.printStackTrace();
                }
                int gapDays = JavaRealLogImpl.getGapCount(fileTime, now);
                // Strictly greater, so a file exactly logDays days old is kept.
                if (gapDays > logDays) {
                    files[i].delete();
                }
            }
        }
    }

    @Override
    public void configure() {
        String path = resolveLogFilePath();
        // Paths of length 0 or 1, such as the default "." in SubLogSetting, return early, so
        // FileLogger is not initialised and the directory is not created.
        if (TextUtils.isEmpty(path) || path.length() <= 1) {
            return;
        }
        File pathFile = new File(resolveLogFilePath());
        if(!pathFile.exists()){
            // mkdirs also creates any missing parent directories.
            pathFile.mkdirs();
        }
        FileLogger.init(true, path, resolveLogFileName());
    }

    @Override
    public void info(String msg) {
        FileLogger.i("", msg);
    }

    @Override
    public void error(String msg) {
        FileLogger.e("", msg);
    }

    @Override
    public void error(String s, Throwable e) {
        // Writes only the throwable; the message s is not passed to FileLogger.
        FileLogger.exception(e);
    }

    @Override
    public void deleteExpiredLog() {
        deleteExpiredFiles(new File(resolveLogFilePath()));
    }

}
