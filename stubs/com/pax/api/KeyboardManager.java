// Stand-in for the maker's keypad API (com.pax.api.KeyboardManager): kbflush drops pending key presses.
package com.pax.api;

public class KeyboardManager {
    private static KeyboardManager instance;

    public int flushes;

    public static synchronized KeyboardManager getInstance() {
        if (instance == null) {
            instance = new KeyboardManager();
        }
        return instance;
    }

    public void kbflush() {
        flushes++;
    }
}
