/*
 * Appends timestamped lines to one log file per day under a configured directory. The level
 * methods capture the caller's stack frame and thread id on the calling thread. They then hand the
 * write to a single worker thread, so lines reach the file in call order without blocking the
 * caller. init must set the directory and enable logging. writeLog checks these settings when it
 * runs, so queued lines are dropped if logging is off or no path is set at that point.
 */
package com.pax.poslink.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {
    public final static String FILE_NAME_SUFFIX = ".log";
    /**
     * Once the day's file is larger than this, later lines for that day are dropped rather than
     * written to a new file.
     */
    public final static int MAX_SIZE = 20971520; //20 * 1024 * 1024
    private static String TAG = "FileLogger";

    private static boolean enabled;
    private static String logPath;
    private static String filenamePrefix = "";
    /**
     * A single worker thread means writes never overlap and follow submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * init method must be called before logging
     */
    public static void init(boolean isEnable, String logPath, String filenamePrefix) {
        // writeLog reads these fields when it runs, not when log is called, so a change here also
        // affects lines still waiting in the queue.
        FileLogger.enabled = isEnable;
        FileLogger.logPath = logPath;
        FileLogger.filenamePrefix = filenamePrefix;
    }

    /**
     * A new formatter is created on each call, so no formatter state is shared between calls.
     */
    private static SimpleDateFormat fileNameDateFormat() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    private static SimpleDateFormat timeStampFormat() {
        return new SimpleDateFormat("MM-dd-HH-mm-ss.SSS", Locale.US);
    }

    public static void v(String tag, String message) {
        log("V", tag, message);
    }

    public static void d(String tag, String message) {
        log("D", tag, message);
    }

    public static void i(String tag, String message) {
        log("I", tag, message);
    }

    public static void w(String tag, String message) {
        log("W", tag, message);
    }

    public static void e(String tag, String message) {
        log("E", tag, message);
    }

    public static void exception(Throwable error) {
        log("E", "Exception:", Log.getStackTraceString(error));
    }

    private static void log(final String level, final String tag, final String msg) {
        // Index 0 is this method, 1 is the level wrapper such as d or exception, and 2 is the code
        // that called the wrapper. log must therefore only be reached through one of those
        // one-level wrappers. The frame is captured here because on the worker thread the stack
        // would belong to the executor.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        final String callerFile = elements[2].getFileName();
        final int callerLine = elements[2].getLineNumber();
        final String callerMethod = elements[2].getMethodName();
        final long threadId = Thread.currentThread().getId();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                writeLog(level, tag, msg, callerFile, callerLine, callerMethod, threadId);
            }
        });
    }

    private static void writeLog(String level, String tag, String msg, String callerFile, int callerLine, String callerMethod, long threadId) {
        // Lines are dropped without any notice while logging is disabled.
        if (!enabled) {
            return;
        }

        if (logPath == null) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }

        // The file name is the prefix, then the day as yyyyMMdd in the default time zone, then
        // .log, so each day starts a new file.
        String fileName = filenamePrefix + fileNameDateFormat().format(new Date()) + FILE_NAME_SUFFIX;

        String log = String.format(
                Locale.ENGLISH,
                "%s %s\n",
                timeStampFormat().format(new Date()),
                msg
        );

        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
        }


        String logFilePath = logPath + File.separator + fileName;
        File logFileCheck = new File(logFilePath);
        // File.length returns 0 for a file that does not exist yet, so the first line of a new day
        // always passes the size check.
        long logFileSize = logFileCheck.length();
        if (logFileSize > MAX_SIZE){
            return;
        }

        FileOutputStream fos = null;
        BufferedWriter bw = null;

        try {
            // Opening in append mode keeps earlier lines of the same day.
            fos = new FileOutputStream(logFilePath, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer also closes the stream beneath it. fos is still closed separately
            // for the case where the writer was never built.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
