/*
 * One static instance owns a cached thread pool that reuses idle threads and starts a new one
 * whenever none is free. execute hands the task over and returns at once, without waiting for it
 * to run.
 */
package com.pax.poslink.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide executor that runs library work off the caller's thread.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "POSLinkTask");
            // Daemon threads do not keep the JVM alive, so a task still running when the process
            // exits can be cut off.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
