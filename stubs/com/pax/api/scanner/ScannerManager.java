// Stand-in for the maker's camera scanner (com.pax.api.scanner.ScannerManager). The "camera" sees what a
// test holds in front of it (present): a started scan reads that code once and completes; stopping a scan
// that has read nothing cancels it.
package com.pax.api.scanner;

import android.content.Context;

public class ScannerManager {
    private static ScannerManager instance;

    public boolean opened;
    public boolean frontCcd;
    private ScanResult inView;
    private ScannerListener listener;

    public static synchronized ScannerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScannerManager();
        }
        return instance;
    }

    /** Puts a bar code in front of the camera. */
    public synchronized void present(String format, String content) {
        inView = new ScanResult(format, content);
        deliver();
    }

    public synchronized boolean scanOpen() {
        opened = true;
        return true;
    }

    public void setUseFrontCcd(boolean front) {
        frontCcd = front;
    }

    public synchronized void scanStart(ScannerListener listener) {
        if (!opened) {
            listener.scanOnCancel();
            return;
        }
        this.listener = listener;
        deliver();
    }

    private void deliver() {
        if (listener != null && inView != null) {
            ScannerListener l = listener;
            ScanResult result = inView;
            listener = null;
            inView = null;
            l.scanOnRead(result);
            l.scanOnComplete();
        }
    }

    public synchronized void scanStop() {
        if (listener != null) {
            ScannerListener l = listener;
            listener = null;
            l.scanOnCancel();
        }
    }

    public synchronized void scanClose() {
        opened = false;
    }
}
