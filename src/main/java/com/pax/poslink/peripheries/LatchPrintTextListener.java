/*
 * Forwards the printer's success or error callback to the owning PrintTextTask's listener, if it
 * has one, then counts down the latch so that the task waiting on it can go on.
 */
package com.pax.poslink.peripheries;

import java.util.concurrent.CountDownLatch;

class LatchPrintTextListener implements POSLinkPrinter.PrintListener {

    final CountDownLatch latch;
    final PrintTextTask owner;

    LatchPrintTextListener(PrintTextTask owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void onSuccess() {
        if (owner.listener != null) {
            owner.listener.onSuccess();
        }
        latch.countDown();
    }

    @Override
    public void onError(ProcessResult result) {
        if (owner.listener != null) {
            owner.listener.onError(result);
        }
        latch.countDown();
    }
}
