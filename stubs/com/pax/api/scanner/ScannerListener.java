// Stand-in for the maker's camera scanner callback (com.pax.api.scanner.ScannerListener).
package com.pax.api.scanner;

public interface ScannerListener {
    void scanOnRead(ScanResult result);

    void scanOnComplete();

    void scanOnCancel();
}
