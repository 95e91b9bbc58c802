// Stand-in for the maker's system settings API (com.pax.api.MiscSettings, static): keeps which keys, bars
// and settings are disabled or hidden, the disabled POS menus and the scan result mode.
package com.pax.api;

import java.util.HashMap;
import java.util.Map;

public class MiscSettings {
    /** Setting name ("HomeKey", "StatusBar", "StatusBarInvisible", ...) -> disabled. */
    public static final Map<String, Boolean> disabled = new HashMap<>();
    public static final Map<Object, Boolean> disabledMenus = new HashMap<>();
    public static boolean keyEventsEnabled = true;
    public static int scanResultMode;

    private static boolean is(String name) {
        return Boolean.TRUE.equals(disabled.get(name));
    }

    public static void setHomeKeyDisable(boolean disable) {
        disabled.put("HomeKey", disable);
    }

    public static void setRecentKeyDisable(boolean disable) {
        disabled.put("RecentKey", disable);
    }

    public static void setPowerKeyDisable(boolean disable) {
        disabled.put("PowerKey", disable);
    }

    public static void disableWifiHotspot(boolean disable) {
        disabled.put("WifiHotspot", disable);
    }

    public static void setNavigationBarDisable(boolean disable) {
        disabled.put("NavigationBar", disable);
    }

    public static void setNavigationBarInvisible(boolean invisible) {
        disabled.put("NavigationBarInvisible", invisible);
    }

    public static void setStatusBarDisable(boolean disable) {
        disabled.put("StatusBar", disable);
    }

    public static void setStatusBarInvisible(boolean invisible) {
        disabled.put("StatusBarInvisible", invisible);
    }

    public static boolean isHomeKeyDisabled() {
        return is("HomeKey");
    }

    public static boolean isRecentKeyDisabled() {
        return is("RecentKey");
    }

    public static boolean isPowerKeyDisabled() {
        return is("PowerKey");
    }

    public static boolean isWifiHotspotDisable() {
        return is("WifiHotspot");
    }

    public static boolean isNavigationBarDisabled() {
        return is("NavigationBar");
    }

    public static boolean isNavigationBarInvisible() {
        return is("NavigationBarInvisible");
    }

    public static boolean isStatusBarDisabled() {
        return is("StatusBar");
    }

    public static boolean isStatusBarInvisible() {
        return is("StatusBarInvisible");
    }

    public static void disablePosMenu(Map<Object, Boolean> menus) {
        disabledMenus.putAll(menus);
    }

    public static boolean enableKeyEvent() {
        keyEventsEnabled = true;
        return true;
    }

    public static boolean disableKeyEvent() {
        keyEventsEnabled = false;
        return true;
    }

    public static void setScanResultMode(int mode) {
        scanResultMode = mode;
    }
}
