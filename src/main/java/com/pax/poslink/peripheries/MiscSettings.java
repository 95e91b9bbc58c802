/*
 * Calls device settings classes that are loaded at run time through NeptuneBase.loadDex, so none
 * of those classes are referenced at compile time here. Each public static method resolves a class
 * by name, looks up a method by name and parameter types with reflection, and invokes it, usually
 * statically with a null receiver. Most setters report true when the call returned without
 * throwing. Getters invert the device's "disabled" or "invisible" flags into "enabled" or
 * "visible". Every failure is caught, logged, and turned into a fixed fallback value rather than
 * an exception, so callers must check return values; no state is kept between calls.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.LanParam;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.entity.WifiParam;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MiscSettings {
    /**
     * Screen timeouts in milliseconds, sent by setScreenOffTime. Each value is a product of
     * seconds, e.g. TWO_MINUTES = 1000*60*2 = 120000. The largest finite one, TWENTY_FOUR_HOUR =
     * 86400000, still fits in an int; NEVER uses Integer.MAX_VALUE.
     */
    public enum ScreenOffTime {
		FIFTEEN_SECONDS(1000 * 15),
        THIRTY_SECONDS(1000 * 30),
        ONE_MINUTES(1000 * 60),
        TWO_MINUTES(1000 * 60 * 2),
        FIVE_MINUTES(1000 * 60 * 5),
        TEN_MINUTES(1000 * 60 * 10),
        THIRTY_MINUTES(1000 * 60 * 30),
        ONE_HOUR(1000 * 60 * 60),
        TWO_HOUR(1000 * 60 * 60 * 2),
        FOUR_HOUR(1000 * 60 * 60 * 4),
        EIGHT_HOUR(1000 * 60 * 60 * 8),
        TWELVE_HOUR(1000 * 60 * 60 * 12),
        SIXTEEN_HOUR(1000 * 60 * 60 * 16),
        TWENTY_FOUR_HOUR(1000 * 60 * 60 * 24),
        NEVER(Integer.MAX_VALUE);

        private int milliseconds;
        ScreenOffTime(int milliseconds) {
            this.milliseconds = milliseconds;
        }

        public int getValue() {
            return milliseconds;
        }

        /**
         * Reverse lookup by a linear scan over values(); it returns a name only on an exact
         * millisecond match, otherwise null. For example, getName(30000) gives "THIRTY_SECONDS",
         * while getName(45000), or the -1 that getScreenOffTime returns on failure, gives null.
         */
        public static String getName(int val){
            for (ScreenOffTime v : values()) {
                if (v.getValue() == val) {
                    return v.name();
                }
            }
            return null;
        }
    }

	/**
	 * The device method takes a disable flag, so the argument is negated: enable=true invokes
	 * setHomeKeyDisable(false). Returns true only if the reflective call completed; a missing
	 * class or method, or an exception thrown inside the call, yields false after logging. The key
	 * and bar setters below repeat this negation pattern.
	 */
	public static boolean setHomeKeyEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setHomeKeyDisable", boolean.class);
            // A null receiver works only because the target is invoked as a static method; an
            // instance method would throw NullPointerException here and end in the catch.
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Resolves the class by fully qualified name from what NeptuneBase.loadDex returns; any
     * loading error propagates to the calling method's catch block. The three helpers below follow
     * the same pattern.
     */
    private static Class<?> getMiscSettingsClass(Context context) throws Exception{
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.MiscSettings");
    }

    private static Class<?> getEthernetManagerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.EthernetManager");
    }

    /**
     * Parameter type of ethSet, which setLanParam fills field by field.
     */
    private static Class<?> getEthernetParaClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.model.ETHERNET_PARA");
    }

    /**
     * Used only by the fallback path in switchSimCard.
     */
    private static Class<?> getPaxPhoneManagerClass(Context context) throws Exception{
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.network.PaxPhoneManager");
    }

    /**
     * enable is negated into setRecentKeyDisable's flag.
     */
    public static boolean setRecentKeyEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setRecentKeyDisable", boolean.class);
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * visible is negated into the invisible flag: visible=false calls setStatusBarInvisible(true).
     */
    public static boolean setStatusBarVisible(Context context, boolean visible) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setStatusBarInvisible", boolean.class);
            method.invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Drives the disable flag; setNavigationBarVisible below drives the separate invisible flag.
     */
    public static boolean setNavigationBarEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setNavigationBarDisable", boolean.class);
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * visible=false calls setNavigationBarInvisible(true).
     */
    public static boolean setNavigationBarVisible(Context context, boolean visible) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setNavigationBarInvisible", boolean.class);
            method.invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Drives the status bar disable flag, separate from setStatusBarVisible's invisible flag.
     */
    public static boolean setStatusBarEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setStatusBarDisable", boolean.class);
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * enable is negated into setPowerKeyDisable's flag.
     */
    public static boolean setPowerKeyEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setPowerKeyDisable", boolean.class);
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Inverts isPowerKeyDisabled. On any failure it returns true, so a device without the API
     * reports the key as enabled, and callers cannot tell that fallback apart from a real answer.
     * The is...Enable and is...Visible getters below share this true fallback.
     */
    public static boolean isPowerKeyEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isPowerKeyDisabled");
            // The cast unboxes the result; a null return would throw NullPointerException, which
            // is caught and reported as true.
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isHomeKeyEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isHomeKeyDisabled");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * Sends the stack trace to standard error and the exception to the library log. toApnInfo
     * skips this helper and logs only to the library log.
     */
    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    public static boolean isRecentKeyEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isRecentKeyDisabled");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

	/**
	 * Inverts isNavigationBarInvisible; returns true if the lookup or call fails.
	 */
	public static boolean isNavigationBarVisible(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isNavigationBarInvisible");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isNavigationBarEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isNavigationBarDisabled");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * Inverts isStatusBarInvisible; returns true if the lookup or call fails.
     */
    public static boolean isStatusBarVisible(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isStatusBarInvisible");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isStatusBarEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isStatusBarDisabled");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * disableWifiHotspot takes a disable flag, so enable is negated.
     */
    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("disableWifiHotspot", boolean.class);
            method.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Inverts isWifiHotspotDisable and falls back to true on failure, like the other getters.
     */
    public static boolean isWifiHotspotSettingsEnable(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("isWifiHotspotDisable");
            return !(boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * Translates each POSMenu key into the same-named constant of the runtime-loaded PosMenu enum
     * with valueOf(name), keeps its Boolean value, and passes the translated map to
     * disablePosMenu. If any key has no same-named counterpart, valueOf throws, the whole call
     * returns false, and nothing is applied. An empty map is forwarded as an empty map; a null map
     * throws in entrySet and gives false.
     */
    public static boolean disablePosMenu(Context context, Map<POSMenu, Boolean> disableMenu) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("disablePosMenu", Map.class);

            Class<?> posMenu = NeptuneBase.loadDex(context).loadClass("com.pax.api.model.PosMenu");
            Method posMenuValueOf = posMenu.getMethod("valueOf", String.class);
            Object[] menuKeys = posMenu.getEnumConstants();

            Iterator<Map.Entry<POSMenu, Boolean>> entries = disableMenu.entrySet().iterator();
            HashMap<Object, Boolean> map = new HashMap<>();
            while (entries.hasNext()) {
                Map.Entry<POSMenu, Boolean> entry = entries.next();
                // The new map is keyed by loaded enum constants because the device method cannot
                // accept this library's POSMenu type.
                map.put(posMenuValueOf.invoke(menuKeys, entry.getKey().name()), entry.getValue());
            }

            method.invoke(null, map);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Chooses between two no-argument methods by name and returns their own boolean result. Most
     * other setters here report only that the call did not throw.
     */
    public static boolean setPhysicalKeyEnable(Context context, boolean enable) {
        String action = "disableKeyEvent";
        if (enable) {
            action = "enableKeyEvent";
        }

        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod(action);
            return (boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Sends the enum's milliseconds, so ONE_MINUTES sends 60000. A null screenOffTime throws
     * NullPointerException inside the try and returns false.
     */
    public static boolean setScreenOffTime(Context context, ScreenOffTime screenOffTime) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setScreenOffTime", int.class);
            method.invoke(null, screenOffTime.getValue());
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Returns the device's raw millisecond value, or -1 on failure. ScreenOffTime.getName maps it
     * back and gives null for values outside the enum.
     */
    public static int getScreenOffTime(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("getScreenOffTime");
            return (int)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return -1;
        }
    }

    /**
     * Forwards the bytes unchanged and returns the device's boolean result, or false on failure.
     */
    public static boolean addApns(Context context, byte[] data) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("addApns", byte[].class);
            return (boolean)method.invoke(null, data);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Converts each returned element through toApnInfo. An element that fails conversion becomes a
     * null entry instead of aborting the list. Returns null both when the device returns null and
     * on failure, and an empty list when the device returns an empty one.
     */
    public static List<ApnInfo> getApnList(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("getApnList");
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>)method.invoke(null);
            if (list != null) {
                List<ApnInfo> apnInfoList = new ArrayList<>();
                for (Object object : list) {
                    apnInfoList.add(toApnInfo(object));
                }
                return apnInfoList;
            }
            return null;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * toApnInfo maps a null result to null, so null here means no current APN, a failed
     * conversion, or a failed call.
     */
    public static ApnInfo getCurrentApn(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("getCurrentApn");
            return toApnInfo(method.invoke(null));
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * Returns the device's own boolean result; false also covers a failed lookup or call.
     */
    public static boolean removeApn(Context context, String apnId) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("removeApn", String.class);
            return (boolean)method.invoke(null, apnId);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Success means exactly the int result 1; any other code, such as 0 or a negative value, is
     * reduced to false and the code is lost.
     */
    public static boolean switchAPN(Context context, String newAPN, String userName, String passwd) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("switchAPN", String.class, String.class, String.class);
            int ret = (int)method.invoke(null, newAPN, userName, passwd);
            return ret == 1;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Overload that also sends name and authType, with the same ret == 1 rule.
     */
    public static boolean switchAPN(Context context, String name, String newAPN, String userName, String passwd, int authType) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("switchAPN", String.class, String.class, String.class, String.class, int.class);
            int ret = (int)method.invoke(null, name, newAPN, userName, passwd, authType);
            return ret == 1;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Copies 23 public fields of the loaded APN object, looked up by name, into an ApnInfo. The
     * argument order must match the ApnInfo constructor, because most arguments are Strings and a
     * swap would still compile. A missing field or a value of an incompatible type throws, is
     * logged to the library log, and gives null. Field.get boxes primitive fields, so the Integer
     * and Boolean casts also accept int and boolean fields.
     */
    private static ApnInfo toApnInfo(Object apn) {
        if (apn == null) {
            return null;
        }
        try {
            Class<?> APN = apn.getClass();
            Field apnField           = APN.getField("apn");
            Field authtypeField      = APN.getField("authtype");
            Field bearerField        = APN.getField("bearer");
            Field carrier_enabledField = APN.getField("carrier_enabled");
            Field currentFiled       = APN.getField("current");
            Field idField            = APN.getField("id");
            Field mccField           = APN.getField("mcc");
            Field mmscField          = APN.getField("mmsc");
            Field mmsportField       = APN.getField("mmsport");
            Field mmsproxyField      = APN.getField("mmsproxy");
            Field mncField           = APN.getField("mnc");
            Field mvno_match_dataField = APN.getField("mvno_match_data");
            Field mvno_typeField       = APN.getField("mvno_type");
            Field nameField            = APN.getField("name");
            Field numericField         = APN.getField("numeric");
            Field passwordField        = APN.getField("password");
            Field portField            = APN.getField("port");
            Field protocolField        = APN.getField("protocol");
            Field proxyField           = APN.getField("proxy");
            Field roaming_protocolField= APN.getField("roaming_protocol");
            Field serverField          = APN.getField("server");
            Field typeField            = APN.getField("type");
            Field userField            = APN.getField("user");

            return new ApnInfo((String)apnField.get(apn),
                    (Integer)authtypeField.get(apn),
                    (Integer)bearerField.get(apn),
                    (Boolean)carrier_enabledField.get(apn),
                    (Integer)currentFiled.get(apn),
                    (Integer)idField.get(apn),
                    (String)mccField.get(apn),
                    (String)mmscField.get(apn),
                    (String)mmsportField.get(apn),
                    (String)mmsproxyField.get(apn),
                    (String)mncField.get(apn),
                    (String)mvno_match_dataField.get(apn),
                    (String)mvno_typeField.get(apn),
                    (String)nameField.get(apn),
                    (String)numericField.get(apn),
                    (String)passwordField.get(apn),
                    (String)portField.get(apn),
                    (String)protocolField.get(apn),
                    (String)proxyField.get(apn),
                    (String)roaming_protocolField.get(apn),
                    (String)serverField.get(apn),
                    (String)typeField.get(apn),
                    (String)userField.get(apn));

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }
    }

    /**
     * Chooses enableMobileData or disableMobileData by name and returns that method's own boolean
     * result.
     */
    public static boolean setMobileDataEnable(Context context, boolean enable) {
        String action = "disableMobileData";
        if (enable) {
            action = "enableMobileData";
        }
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod(action);
            return (boolean)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * First tries switchSimCard(num) and returns its result. If that throws for any reason, it
     * falls back to the phone manager singleton. getSubId(num - 1) treats num as one-based, so num
     * 1 queries slot 0. The fallback needs exactly one subscription id for that slot; null or any
     * other length returns false. Otherwise that id becomes the default data subscription and the
     * method returns true.
     */
    public static boolean switchSimCard(Context context, int num) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("switchSimCard", int.class);
            return (boolean)method.invoke(null, num);
        } catch (Exception e) {
            LogStaticWrapper.getLog().d("PhoneManager switch sim");
            try{
                Class<?> clazz = getPaxPhoneManagerClass(context);
                Method method = clazz.getMethod("getInstance");
                Object phoneManager = method.invoke(null);
                method = clazz.getMethod("getSubId", int.class);
                int[] idArray = (int[])method.invoke(phoneManager, num - 1);
                if(idArray == null) return false;
                if(idArray.length != 1) return false;
                method = clazz.getMethod("setDefaultDataSubId", int.class);
                method.invoke(phoneManager, idArray[0]);
                return true;
            }catch (Exception ex){
                // Both exceptions are logged only when the fallback also fails; if the fallback
                // succeeds, the first failure leaves only the debug message above.
                logException(e);
                logException(ex);
            }
            return false;
        }
    }

    /**
     * Reads every field from wifiParam before the reflective lookup, so a null wifiParam throws
     * NullPointerException and returns false. Returns setWifiStaticIPConfig's own boolean result.
     */
    public static boolean setWifiStaticIp(Context context, WifiParam wifiParam) {
        try {
            String ipAddr = wifiParam.getLocalIp();
            String gateway = wifiParam.getGateway();
            int networkPrefixLength = wifiParam.getNetworkPrefixLength();
            String dns1 = wifiParam.getDns1();
            String dns2 = wifiParam.getDns2();
            boolean reconnect = wifiParam.isReconnect();

            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setWifiStaticIPConfig", String.class, String.class, int.class, String.class, String.class, boolean.class);
            return (boolean)method.invoke(null, ipAddr, gateway, networkPrefixLength, dns1, dns2, reconnect);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Gets the Ethernet manager instance for this context and calls ethOpen before either branch.
     * With DHCP it only calls openDhcp. Otherwise it builds an ETHERNET_PARA through its
     * no-argument constructor, sets five public fields from param, and passes that object to
     * ethSet. Returns true if no step threw. A null param returns false before any device call.
     */
    public static boolean setLanParam(Context context, LanParam param) {
        if (param == null) {
            return false;
        }
        try {
            Class<?> ethernetManager = getEthernetManagerClass(context);
            Method method = ethernetManager.getMethod("getInstance", Context.class);
            Object instance = method.invoke(null, context);

            // Methods are looked up on the instance's runtime class rather than on the loaded
            // EthernetManager class.
            method = instance.getClass().getMethod("ethOpen");
            method.invoke(instance);

            if (param.isDhcp()) {
                method = instance.getClass().getMethod("openDhcp");
                method.invoke(instance);
            } else {
                Class<?> ethernetPara = getEthernetParaClass(context);
                Object paraObject = ethernetPara.newInstance();

                Field hostIp = ethernetPara.getField("host_ip");
                hostIp.set(paraObject, param.getLocalIp());

                Field mask = ethernetPara.getField("host_mask");
                mask.set(paraObject, param.getSubnetMask());

                Field gwIp = ethernetPara.getField("gw_ip");
                gwIp.set(paraObject, param.getGateway());

                Field dnsIp1 = ethernetPara.getField("dns_ip1");
                dnsIp1.set(paraObject, param.getDns1());

                Field dnsIp2 = ethernetPara.getField("dns_ip2");
                dnsIp2.set(paraObject, param.getDns2());

                // ethSet is looked up with the loaded ETHERNET_PARA class as its exact parameter
                // type.
                method = instance.getClass().getMethod("ethSet", ethernetPara);
                method.invoke(instance, paraObject);
            }
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Sends the context together with the package and class of the screen saver component.
     */
    public static boolean setScreenSaver(Context context, String dreamPackage, String dreamClass) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setScreenSaver", Context.class, String.class, String.class);
            method.invoke(null, context, dreamPackage, dreamClass);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Returns only the package name. On failure it returns an empty string rather than null.
     */
    public static String getScreenSaver(Context context) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("getScreenSaverPackageName");
            return (String)method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    /**
     * Unlike the key and bar setters, the flag is passed through as-is, not negated.
     */
    public static boolean enabledScreenSaver(Context context, boolean enabled) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setScreenSaverEnabled", boolean.class);
            method.invoke(null, enabled);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * val is forwarded without any range check.
     */
    public static boolean setScreenSaverActivateType(Context context, int val) {
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setScreenSaverActivateType", int.class);
            method.invoke(null, val);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Only 0 and 1 pass; for example, mode 2 or -1 returns false without calling the device.
     */
    public static boolean setUsbMode(Context context, int mode) {
        if (mode < 0 || mode > 1) {
            return false;
        }
        try {
            Class<?> clazz = getMiscSettingsClass(context);
            Method method = clazz.getMethod("setUsbMode", int.class);
            method.invoke(null, mode);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }
}
