// Stand-in for the maker's PIN pad API (com.pax.api.PedManager): keeps the custom keyboard layout
// (16 keys x 16 bytes) it is given and the layout mode.
package com.pax.api;

public class PedManager {
    private static PedManager instance;

    public byte[] layout;
    public byte[] layoutOnce;
    public byte layoutMode = -1;

    public static synchronized PedManager getInstance() {
        if (instance == null) {
            instance = new PedManager();
        }
        return instance;
    }

    public void pedSetCustomKeyBoardLayout(byte[] layout) {
        this.layout = layout;
    }

    public void pedSetCustomKeyBoardLayoutOnce(byte[] layout) {
        this.layoutOnce = layout;
    }

    public void pedSetKeyBoardLayoutMode(byte mode) {
        layoutMode = mode;
    }
}
