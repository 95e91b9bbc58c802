/*
 * Writes each message as one timestamped line appended to that day's file, and removes day files
 * older than the retention period. The path, file name and number of days come from the
 * SubLogSetting given at construction, or from the global LogSetting when it is null. They are
 * read again on every call, so a change takes effect on the next line. write does not create the
 * directory, so configure must run first; otherwise the file cannot be opened and the line is
 * silently dropped.
 */
package com.pax.poslink.util;

import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plain Java log backend: appends lines to {@code <path>/<fileName>yyyyMMdd.log} and removes the
 * files older than the configured number of days.
 */
public class JavaRealLogImpl implements RealLog {

    private final SubLogSetting logSetting;

    public JavaRealLogImpl() {
        this(null);
    }

    public JavaRealLogImpl(SubLogSetting logSetting) {
        this.logSetting = logSetting;
    }

    private String path() {
        return logSetting != null ? logSetting.getLogFilePath() : LogSetting.getOutputPath();
    }

    private String fileName() {
        return logSetting != null ? logSetting.getLogFileName() : LogSetting.getLogFileName();
    }

    private String days() {
        return logSetting != null ? logSetting.getLogDays() : LogSetting.getLogDays();
    }

    /**
     * Counts whole days between the dates, truncated toward zero. For example, 36 hours gives 1, a
     * start after the end gives a negative count, and a null date gives 0.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0;
        }
        long day = 24L * 60 * 60 * 1000;
        return (int) ((endDate.getTime() - startDate.getTime()) / day);
    }

    @Override
    public void configure() {
        File dir = new File(path());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void info(String msg) {
        write(msg);
    }

    @Override
    public void error(String msg) {
        write(msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        write(msg + "\n" + sw);
    }

    /**
     * synchronized stops lines from concurrent callers on this instance from mixing. Separate
     * instances writing to the same file are not coordinated.
     */
    private synchronized void write(String msg) {
        Date now = new Date();
        // The file name is the configured name followed by the eight-digit day and .log, so a new
        // file starts at each local midnight.
        String name = fileName() + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(path(), name), true), "UTF-8")) {
            w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
        } catch (IOException ignored) {
            // a log line that cannot be written is dropped
        }
    }

    @Override
    public void deleteExpiredLog() {
        // days() must parse as an int, or NumberFormatException is thrown to the caller. A value
        // of 0 turns deletion off.
        int logDays = Integer.parseInt(days());
        File[] files = new File(path()).listFiles();
        if (logDays == 0 || files == null) {
            return;
        }
        Date now = new Date();
        for (File f : files) {
            String n = f.getName();
            // A length of at least 12 leaves room for eight digits plus .log. The characters from
            // length-12 to length-4 hold the day.
            if (f.isFile() && n.startsWith(fileName()) && n.endsWith(".log") && n.length() >= 12) {
                try {
                    Date fileTime = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(n.substring(n.length() - 12, n.length() - 4));
                    // The parsed day is taken at midnight. With logDays 7, a file dated 8 days
                    // before today has a gap of 8 and is deleted, while one dated 7 days before is
                    // kept.
                    if (getGapCount(fileTime, now) > logDays) {
                        f.delete();
                    }
                } catch (ParseException ignored) {
                    // not one of ours
                }
            }
        }
    }
}
