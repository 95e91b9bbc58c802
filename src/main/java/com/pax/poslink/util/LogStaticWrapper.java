/*
 * Wraps Log behind the small ILog interface and records, for each line, the file, line number and
 * method of the code that logged it. getLog returns one shared wrapper over a Log built with no
 * setting. getLog(SubLogSetting) builds a new Log and wrapper on each call, and returns the shared
 * wrapper when the setting is null.
 */
package com.pax.poslink.util;

import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

/**
 * The logger the library's classes write through: {@link #getLog()} goes to the global
 * {@link Log} ({@link LogSetting}), {@link #getLog(SubLogSetting)} to the files of one PosLink.
 */
public class LogStaticWrapper {

    public interface ILog {
        void v(String msg);

        void d(String msg);

        void e(String msg);

        void exceptionLog(Throwable e);

        void debugExceptionPrint(Throwable e);
    }

    private static class LogWrapper implements ILog {
        private final Log log;
        private final boolean global;

        LogWrapper(Log log, boolean global) {
            this.log = log;
            this.global = global;
        }

        private void write(LogSetting.LOGLEVEL level, String msg) {
            // Index 2 skips write and the v, d, e or exceptionLog method that called it, so the
            // recorded location is their caller. Calling write from any other depth would record
            // the wrong place.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            log.writeLog(level.ordinal(), caller.getFileName(), caller.getLineNumber(), caller.getMethodName(), msg);
        }

        @Override
        public void v(String msg) {
            // v logs at DEBUG, the same level as d.
            write(LogSetting.LOGLEVEL.DEBUG, msg);
        }

        @Override
        public void d(String msg) {
            write(LogSetting.LOGLEVEL.DEBUG, msg);
        }

        @Override
        public void e(String msg) {
            write(LogSetting.LOGLEVEL.ERROR, msg);
        }

        @Override
        public void exceptionLog(Throwable e) {
            // Only the shared wrapper hands the exception to Log.exceptionLog. Per-setting
            // wrappers log just the class name and message, without a stack trace.
            if (global) {
                Log.exceptionLog(e);
            } else {
                write(LogSetting.LOGLEVEL.ERROR, e.getClass().getSimpleName() + " : " + e.getMessage());
            }
        }

        @Override
        public void debugExceptionPrint(Throwable e) {
            if (LogSetting.isLoggable()) {
                e.printStackTrace();
            }
        }
    }

    private static final ILog GLOBAL = new LogWrapper(new Log(), true);

    public static ILog getLog() {
        return GLOBAL;
    }

    public static ILog getLog(SubLogSetting logSetting) {
        return logSetting == null ? GLOBAL : new LogWrapper(new Log(logSetting), false);
    }
}
