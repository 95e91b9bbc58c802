/*
 * Runs one bitmap print while holding POSLinkPrinter.printLock, so it cannot overlap another print
 * task that uses the same lock.
 */
package com.pax.poslink.peripheries;

import android.graphics.Bitmap;

import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.CountDownLatch;

class PrintBitmapTask implements Runnable {

    final POSLinkPrinter printer;
    final Bitmap bitmap;
    final int cutMode;
    final POSLinkPrinter.PrintListener listener;

    PrintBitmapTask(POSLinkPrinter p, Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener listener) {
        printer = p;
        this.bitmap = bitmap;
        this.cutMode = cutMode;
        this.listener = listener;
    }

    @Override
    public void run() {
        LogStaticWrapper.getLog().v("pre bitmap lock: " + this);
        synchronized (POSLinkPrinter.printLock) {
            LogStaticWrapper.getLog().v("acquire bitmap lock: " + this);
            final CountDownLatch latch = new CountDownLatch(1);
            printer.printBitmap(bitmap, cutMode, new LatchPrintBitmapListener(this, latch));
            try {
                // The lock stays held until the callback counts down the latch, so the next task
                // starts only after this print has reported success or error.
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early, and finishPrint still runs without the
                // callback having arrived.
                LogStaticWrapper.getLog().exceptionLog(e);
                // restore interrupted status
                Thread.currentThread().interrupt();
            }
            printer.finishPrint();
            POSLinkPrinter.printLock.notifyAll();
        }
    }
}
