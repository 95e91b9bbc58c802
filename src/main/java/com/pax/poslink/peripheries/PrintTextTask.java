/*
 * Runs one text print while holding POSLinkPrinter.printLock, passing the comm setting and the
 * Handler through to printText, so it cannot overlap another task that uses the same lock.
 */
package com.pax.poslink.peripheries;

import android.os.Handler;

import com.pax.poslink.CommSetting;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.CountDownLatch;

class PrintTextTask implements Runnable {

    final POSLinkPrinter printer;
    final String text;
    final int cutMode;
    final CommSetting commSetting;
    final POSLinkPrinter.PrintListener listener;
    final Handler handler;

    PrintTextTask(POSLinkPrinter p, String text, int cutMode, CommSetting setting,
                  POSLinkPrinter.PrintListener l, Handler handler) {
        printer = p;
        this.text = text;
        this.cutMode = cutMode;
        commSetting = setting;
        listener = l;
        this.handler = handler;
    }

    @Override
    public void run() {
        LogStaticWrapper.getLog().v("pre lock: " + this);
        synchronized (POSLinkPrinter.printLock) {
            LogStaticWrapper.getLog().v("acquire lock: " + this);
            final CountDownLatch latch = new CountDownLatch(1);
            printer.printText(text, cutMode, commSetting, new LatchPrintTextListener(this, latch), handler);
            try {
                // Waiting here with the lock held means the next print starts only after the
                // callback counts the latch down on success or error.
                latch.await();
            } catch (InterruptedException e) {
                // If the thread is interrupted, the wait ends early and finishPrint runs before
                // the callback arrives.
                LogStaticWrapper.getLog().exceptionLog(e);
                // restore interrupted status
                Thread.currentThread().interrupt();
            }
            printer.finishPrint();
            // Wakes any thread waiting on printLock before the lock is released.
            POSLinkPrinter.printLock.notifyAll();
        }
    }
}
