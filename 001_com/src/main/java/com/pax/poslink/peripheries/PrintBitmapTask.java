/*
 * Runs one bitmap print as a queued job that holds POSLinkPrinter.LOCK for the whole job. It
 * starts the print, waits until CountDownPrintListener releases the latch on success or error,
 * then calls finishPrint and wakes the threads waiting on the lock.
 */
package com.pax.poslink.peripheries;

import android.graphics.Bitmap;

import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.CountDownLatch;

class PrintBitmapTask implements Runnable {
    final POSLinkPrinter printer;

    final Bitmap bitmap;
    final int mode;
    final POSLinkPrinter.PrintListener listener;

    PrintBitmapTask(POSLinkPrinter printer, Bitmap bitmap, final int mode, POSLinkPrinter.PrintListener listener) {
        this.printer = printer;
        this.bitmap = bitmap;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void run() {
        LogStaticWrapper.getLog().v("pre bitmap lock: " + this);

        synchronized (POSLinkPrinter.LOCK) {
            LogStaticWrapper.getLog().v("acquire bitmap lock: " + this);

            final CountDownLatch latch = new CountDownLatch(1);
            printer.printBitmapInternal(bitmap, mode, new CountDownPrintListener(this, latch));

            // If interrupted, the flag is restored and the task goes on to finishPrint without
            // waiting for the callback.
            try {
                latch.await();
            } catch (InterruptedException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                Thread.currentThread().interrupt();
            }
            printer.finishPrint();

            POSLinkPrinter.LOCK.notifyAll();
        }
    }
}
