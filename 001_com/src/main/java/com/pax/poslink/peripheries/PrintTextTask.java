/*
 * Runs one text print under POSLinkPrinter.LOCK, the same lock bitmap jobs take, so text and
 * bitmap jobs never overlap. It starts printTextInternal with a wrapping listener and blocks until
 * that listener fires. It then calls finishPrint and notifies threads waiting on the lock;
 * cbHandler is passed to printTextInternal unchanged.
 */
package com.pax.poslink.peripheries;

import com.pax.poslink.CommSetting;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.CountDownLatch;

class PrintTextTask implements Runnable {
    final POSLinkPrinter printer;

    final String text;
    final int style;
    final CommSetting commSetting;
    final POSLinkPrinter.PrintListener listener;
    final android.os.Handler cbHandler;

    PrintTextTask(POSLinkPrinter printer, final String text, final int style, CommSetting commSetting, POSLinkPrinter.PrintListener listener, android.os.Handler cbHandler) {
        this.printer = printer;
        this.text = text;
        this.style = style;
        this.commSetting = commSetting;
        this.listener = listener;
        this.cbHandler = cbHandler;
    }

    @Override
    public void run() {
        LogStaticWrapper.getLog().v("pre lock: " + this);

        synchronized (POSLinkPrinter.LOCK) {
            LogStaticWrapper.getLog().v("acquire lock: " + this);

            final CountDownLatch latch = new CountDownLatch(1);
            // The wrapper forwards to the caller's listener, when one is set, before counting
            // down, so the caller sees the outcome before finishPrint runs.
            printer.printTextInternal(text, style, commSetting, new POSLinkPrinter.PrintListener() {
                @Override
                public void onSuccess() {
                    if (listener != null) {
                        listener.onSuccess();
                    }

                    latch.countDown();
                }

                @Override
                public void onError(ProcessResult result) {
                    if (listener != null) {
                        listener.onError(result);
                    }

                    latch.countDown();
                }
            }, cbHandler);

            // The thread stays here, still holding the lock, until a callback arrives; an
            // interrupt restores the flag and proceeds to finishPrint.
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
