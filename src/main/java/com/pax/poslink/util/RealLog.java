package com.pax.poslink.util;

/**
 * The backend that {@link com.pax.poslink.Log} writes through: plain Java files by default,
 * {@link com.pax.poslink.log.AndroidRealLog} once an Android caller sets it.
 */
public interface RealLog {
    void configure();

    void info(String msg);

    void error(String msg);

    /**
     * Takes the throwable along with the message, unlike error(String).
     */
    void error(String msg, Throwable e);

    void deleteExpiredLog();
}
