// Stand-in for the maker's Ethernet API (com.pax.api.EthernetManager): keeps whether the port is open,
// whether DHCP is on and the static parameters last set.
package com.pax.api;

import android.content.Context;

import com.pax.api.model.ETHERNET_PARA;

public class EthernetManager {
    private static EthernetManager instance;
    public boolean opened;
    public boolean dhcp;
    public ETHERNET_PARA para;

    public static synchronized EthernetManager getInstance(Context context) {
        if (instance == null) {
            instance = new EthernetManager();
        }
        return instance;
    }

    public void ethOpen() {
        opened = true;
    }

    public void openDhcp() {
        dhcp = true;
    }

    public void ethSet(ETHERNET_PARA para) {
        this.para = para;
        dhcp = false;
    }
}
