// Stand-in for the maker's keypad API (com.pax.api.KeyboardManager): kbflush drops pending key presses (none are
// pending: nobody presses its keys).
package com.pax.api;

public class KeyboardManager {
    private static KeyboardManager instance;

    public static synchronized KeyboardManager getInstance() {
        if (instance == null) {
            instance = new KeyboardManager();
        }
        return instance;
    }

    public void kbflush() {
    }
}
