/*
 * Listener used by PrintBitmapTask. It forwards each outcome to the task's own listener, if one is
 * set, and then counts down the latch the task is blocked on.
 */
package com.pax.poslink.peripheries;

import java.util.concurrent.CountDownLatch;

class CountDownPrintListener implements POSLinkPrinter.PrintListener {
    final PrintBitmapTask task;
    final CountDownLatch latch;

    CountDownPrintListener(PrintBitmapTask task, CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
        }

        latch.countDown();
    }

    @Override
    public void onError(ProcessResult result) {
        if (task.listener != null) {
            task.listener.onError(result);
        }

        latch.countDown();
    }
}
