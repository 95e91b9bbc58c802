// Stand-in for the maker's list of POS settings menus (com.pax.api.model.PosMenu).
package com.pax.api.model;

public enum PosMenu {
    WIFI, BLUETOOTH, MOBILE_NETWORK, ETHERNET, DATE_TIME, LANGUAGE, DISPLAY, SECURITY
}
