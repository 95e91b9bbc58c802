/*
 * Adds a subnet prefix length and a reconnect flag to the LAN settings; with no initializers they
 * default to 0 and false, and setters store values unchecked.
 */
package com.pax.poslink.entity;

public class WifiParam extends LanParam {
    /**
     * subnet mask digit count
     */
    private int networkPrefixLength;
    /**
     * reconnect after setting wifi parameters
     */
    private boolean reconnect;

    public int getNetworkPrefixLength() {
        return networkPrefixLength;
    }

    public void setNetworkPrefixLength(int networkPrefixLength) {
        this.networkPrefixLength = networkPrefixLength;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }
}
