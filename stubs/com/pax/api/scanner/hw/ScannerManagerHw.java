// Stand-in for the maker's hardware (laser) scanner (com.pax.api.scanner.hw.ScannerManagerHw). It reads
// the codes a test holds in front of it (present), in order, and keeps the settings it is given.
package com.pax.api.scanner.hw;

import com.pax.api.DeviceException;
import com.pax.api.scanner.ScanResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ScannerManagerHw {
    private static ScannerManagerHw instance;

    private final LinkedList<ScanResult> inView = new LinkedList<>();
    private Map<String, Integer> barcodeMap = new HashMap<>();
    private Map<String, String> settings = new HashMap<>();
    public boolean opened;

    public static synchronized ScannerManagerHw getInstance() {
        if (instance == null) {
            instance = new ScannerManagerHw();
        }
        return instance;
    }

    public synchronized void present(String format, String content) {
        inView.add(new ScanResult(format, content));
        notifyAll();
    }

    public synchronized void scanOpen() {
        opened = true;
    }

    public synchronized void scanClose() {
        opened = false;
        notifyAll();
    }

    public synchronized void scanStop() {
        inView.clear();
        notifyAll();
    }

    /** Waits up to timeout ms for a code; -3 when the scanner is not open, -4 on timeout. */
    public synchronized ScanResult scanRead(int timeout) throws DeviceException {
        long end = System.currentTimeMillis() + timeout;
        while (opened && inView.isEmpty() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!opened) {
            throw new DeviceException(-3, "scanner not open");
        }
        if (inView.isEmpty()) {
            throw new DeviceException(-4, "timeout");
        }
        return inView.removeFirst();
    }

    public synchronized Map<String, Integer> getBarcodeMap() {
        return new HashMap<>(barcodeMap);
    }

    public synchronized void setBarcodeMap(Map<String, Integer> map) {
        barcodeMap.putAll(map);
    }

    public synchronized Map<String, String> getScannerSettings() {
        return new HashMap<>(settings);
    }

    public synchronized void setScannerSettings(Map<String, String> map) {
        settings.putAll(map);
    }
}
