// Stand-in for the maker's system settings API (com.pax.api.MiscSettings, static): keeps which keys, bars
// and settings are disabled or hidden, the disabled POS menus, the screen-off time,
// the APNs and the Wi-Fi static IP settings.
package com.pax.api;

import com.pax.api.model.APN;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps every setting in static fields instead of acting on a device, so a test reads back what
 * was set: each toggle is stored by name in disabled and reads false until set. addApns maps each
 * XML attribute onto the APN field of the same name ("carrier" onto name), so one unknown
 * attribute makes it add nothing and return false. Parsed APNs are numbered from 1 only after the
 * whole document parses, and switchAPN clears every current flag and marks at most one APN
 * current.
 */
public class MiscSettings {
    /** Setting name ("HomeKey", "StatusBar", "StatusBarInvisible", ...) -> disabled. */
    public static final Map<String, Boolean> disabled = new HashMap<>();
    public static final Map<Object, Boolean> disabledMenus = new HashMap<>();
    public static int screenOffTime = 60000;
    public static final List<APN> apns = new ArrayList<>();
    private static int nextApnId = 1;
    /** ip, gateway, prefix length, dns1, dns2, reconnect as last set. */
    public static List<Object> wifiStaticIPConfig;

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
        return true;
    }

    public static boolean disableKeyEvent() {
        return true;
    }

    public static void setScanResultMode(int mode) {
    }

    public static void setScreenOffTime(int milliseconds) {
        screenOffTime = milliseconds;
    }

    public static int getScreenOffTime() {
        return screenOffTime;
    }

    /** data: APNs in Android's apns-conf.xml form, {@code <apns><apn carrier="…" apn="…" mcc="…" …/></apns>}. */
    public static boolean addApns(byte[] data) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data)).getElementsByTagName("apn");
            List<APN> added = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                APN apn = new APN();
                for (int j = 0; j < attributes.getLength(); j++) {
                    String key = attributes.item(j).getNodeName();
                    String value = attributes.item(j).getNodeValue();
                    Field field = APN.class.getField("carrier".equals(key) ? "name" : key);
                    field.set(apn, field.getType() == int.class ? (Object) Integer.valueOf(value)
                            : field.getType() == boolean.class ? (Object) Boolean.valueOf(value) : value);
                }
                added.add(apn);
            }
            for (APN apn : added) {
                apn.id = nextApnId++;
                apns.add(apn);
            }
            return !added.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static List<APN> getApnList() {
        return new ArrayList<>(apns);
    }

    public static APN getCurrentApn() {
        for (APN apn : apns) {
            if (apn.current == 1) {
                return apn;
            }
        }
        return null;
    }

    public static boolean removeApn(String id) {
        return apns.removeIf(apn -> String.valueOf(apn.id).equals(id));
    }

    public static int switchAPN(String newApn, String user, String password) {
        return switchAPN(null, newApn, user, password, 0);
    }

    /** Makes the APN named newApn (and name, if given) the current one: 1 if it is listed, else 0. */
    public static int switchAPN(String name, String newApn, String user, String password, int authType) {
        int result = 0;
        for (APN apn : apns) {
            apn.current = 0;
            if (result == 0 && newApn.equals(apn.apn) && (name == null || name.equals(apn.name))) {
                apn.current = 1;
                apn.user = user;
                apn.password = password;
                apn.authtype = authType;
                result = 1;
            }
        }
        return result;
    }

    public static boolean setWifiStaticIPConfig(String ip, String gateway, int prefixLength, String dns1, String dns2,
                                                boolean reconnect) {
        wifiStaticIPConfig = Arrays.asList(ip, gateway, prefixLength, dns1, dns2, reconnect);
        return true;
    }
}
