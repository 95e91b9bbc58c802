package com.pax.poslink.entity;

/**
 * Menus of the device's POS settings that MiscSettings.disablePosMenu can disable (passed to the
 * device by name).
 */
public enum POSMenu {
    /**
     * Passed to the device by constant name, so renaming a constant changes what is sent.
     */
    WIFI, BLUETOOTH, MOBILE_NETWORK, ETHERNET, DATE_TIME, LANGUAGE, DISPLAY, SECURITY
}
