package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provide function setting like home, recent, power key, navigation and status bar.
 */
public class MiscSettings {

    /**
     * Screen timeout values in milliseconds; NEVER uses Integer.MAX_VALUE as the "no timeout"
     * value.
     */
    public enum ScreenOffTime {
        FIFTEEN_SECONDS(15 * 1000),
        THIRTY_SECONDS(30 * 1000),
        ONE_MINUTES(60 * 1000),
        TWO_MINUTES(2 * 60 * 1000),
        FIVE_MINUTES(5 * 60 * 1000),
        TEN_MINUTES(10 * 60 * 1000),
        THIRTY_MINUTES(30 * 60 * 1000),
        ONE_HOUR(60 * 60 * 1000),
        TWO_HOUR(2 * 60 * 60 * 1000),
        FOUR_HOUR(4 * 60 * 60 * 1000),
        EIGHT_HOUR(8 * 60 * 60 * 1000),
        TWELVE_HOUR(12 * 60 * 60 * 1000),
        SIXTEEN_HOUR(16 * 60 * 60 * 1000),
        TWENTY_FOUR_HOUR(24 * 60 * 60 * 1000),
        NEVER(Integer.MAX_VALUE);

        private int value;

        ScreenOffTime(int value) {
            this.value = value;
        }

        /**
         * Returns null when the value matches no constant, e.g. a timeout set outside this enum.
         */
        public static String getName(int value) {
            for (ScreenOffTime info : values()) {
                if (info.getValue() == value) {
                    return info.name();
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Enable or disable home key
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   enable or disable successfully
     * false  enable or disable fail, maybe not support this function
     */
    public static boolean setHomeKeyEnable(Context context, boolean enable) {
        try {
            // Every call in this class goes through getApiClass, so all of them fail the same way
            // when the peripheries class cannot be loaded.
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setHomeKeyDisable", boolean.class);
            // The device API takes the opposite flag (disable), so the argument is inverted.
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            // Any failure, including a missing method on this device, is logged and reported as
            // false.
            logException(e);
            return false;
        }
    }

    /**
     * Load the com.pax.api.MiscSettings class through the peripheries class loader
     *
     * @param context
     * @return the loaded class
     * @throws Exception
     */
    private static Class<?> getApiClass(Context context) throws Exception {
        // A null context with no cached loader makes loadDex return null, which throws here and is
        // caught by callers as a failure.
        ClassLoader classLoader = NeptuneBase.loadDex(context);
        return classLoader.loadClass("com.pax.api.MiscSettings");
    }

    /**
     * Enable or disable recent key
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   enable or disable successfully
     * false  enable or disable fail, maybe not support this function
     */
    public static boolean setRecentKeyEnable(Context context, boolean enable) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setRecentKeyDisable", boolean.class);
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set the status bar visible or invisible
     *
     * @param context
     * @param visible true   visible false   invisible
     * @return true   set successfully
     * false  set fail
     */
    public static boolean setStatusBarVisible(Context context, boolean visible) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setStatusBarInvisible", boolean.class);
            m.invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set navigation bar whether to enable
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   set success
     * false  set fail
     */
    public static boolean setNavigationBarEnable(Context context, boolean enable) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setNavigationBarDisable", boolean.class);
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set navigation bar visible or invisible
     *
     * @param context
     * @param visible true   visible false   invisible
     * @return true   set success
     * false  set fail
     */
    public static boolean setNavigationBarVisible(Context context, boolean visible) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setNavigationBarInvisible", boolean.class);
            m.invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set status bar whether to enable
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   set success
     * false  set fail
     */
    public static boolean setStatusBarEnable(Context context, boolean enable) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setStatusBarDisable", boolean.class);
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable or disable power key
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   enable or disable successfully
     * false  enable or disable fail, maybe not support this function
     */
    public static boolean setPowerKeyEnable(Context context, boolean enable) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setPowerKeyDisable", boolean.class);
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Whether the power key is enable
     *
     * @param context
     * @return true   power key is enable
     * false  power key is disable
     */
    public static boolean isPowerKeyEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isPowerKeyDisabled");
            Boolean r = (Boolean) m.invoke(null);
            // The device reports "disabled", so the result is inverted; a null result throws and
            // falls to the default below.
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // When the state cannot be read the key is reported as enabled.
        return true;
    }

    /**
     * Whether the home key is enable
     *
     * @param context
     * @return true   home key is enable
     * false  home key is disable
     */
    public static boolean isHomeKeyEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isHomeKeyDisabled");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as enabled.
        return true;
    }

    /**
     * Boolean value of recent key
     *
     * @param context
     * @return true   recent key is enable
     * false  recent key is disable
     */
    public static boolean isRecentKeyEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isRecentKeyDisabled");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as enabled.
        return true;
    }

    /**
     * Whether the navigation bar is visible
     *
     * @param context
     * @return true   nav bar is visible
     * false  nav bar is invisible
     */
    public static boolean isNavigationBarVisible(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isNavigationBarInvisible");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as visible.
        return true;
    }

    /**
     * Whether the navigation bar is enabled
     *
     * @param context
     * @return true   nav bar is enable
     * false  nav bar is disable
     */
    public static boolean isNavigationBarEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isNavigationBarDisabled");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as enabled.
        return true;
    }

    /**
     * Whether the status bar is visible
     *
     * @param context
     * @return true   status bar is visible
     * false  status bar is invisible
     */
    public static boolean isStatusBarVisible(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isStatusBarInvisible");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as visible.
        return true;
    }

    /**
     * Whether the status bar is enabled
     *
     * @param context
     * @return true   status bar is enabled
     * false  status bar is disable
     */
    public static boolean isStatusBarEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isStatusBarDisabled");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as enabled.
        return true;
    }

    /**
     * set wifi hot spot enable or not.
     *
     * @param context context
     * @param enable  whether to enable
     * @return true   set success
     * false  set fail
     */
    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("disableWifiHotspot", boolean.class);
            m.invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * check whether wifi hot spot enable or not.
     *
     * @param context context
     * @return true   wifi hot spot settings are enabled, or the state could not be read
     * false  wifi hot spot settings are disabled
     */
    public static boolean isWifiHotspotSettingsEnable(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("isWifiHotspotDisable");
            Boolean r = (Boolean) m.invoke(null);
            return !r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        // Unreadable state is reported as enabled.
        return true;
    }

    /**
     * switch POS menu enable/disable
     *
     * @param context
     * @param disableMenu POS menu  in the switch Map
     *                    key menu name
     *                    value true/false    disable/enable
     * @return true   success
     * false  fail
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean disablePosMenu(Context context, Map<POSMenu, Boolean> disableMenu) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("disablePosMenu", Map.class);
            // Returns the same cached loader getApiClass used, so the enum and API class come from
            // one loader.
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> enumPosMenu = classLoader.loadClass("com.pax.api.model.PosMenu");
            Method valueOf = enumPosMenu.getMethod("valueOf", String.class);
            Object[] enumConstants = enumPosMenu.getEnumConstants();
            // A null map throws and is reported as false; an empty map is still passed on.
            Iterator it = disableMenu.entrySet().iterator();
            Map map = new HashMap();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                POSMenu posMenu = (POSMenu) pairs.getKey();
                // Constants are matched by name, so each POSMenu name must exist in the device
                // enum or valueOf throws and the whole call fails; valueOf is static, so the
                // target object is ignored.
                map.put(valueOf.invoke(enumConstants, posMenu.name()),
                        (Boolean) pairs.getValue());
            }
            m.invoke(null, map);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * enable or disable the physical keys
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true   success
     * false  fail
     */
    public static boolean setPhysicalKeyEnable(Context context, boolean enable) {
        // Unlike the other setters, the result is the device's own boolean rather than true on any
        // non-throwing call.
        String method = enable ? "enableKeyEvent" : "disableKeyEvent";
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod(method);
            Boolean r = (Boolean) m.invoke(null);
            return r.booleanValue();
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * set screen off time
     *
     * @param context application context
     * @param time    ScreenOffTime enum value
     * @return true: success, false: failed
     */
    public static boolean setScreenOffTime(Context context, ScreenOffTime time) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("setScreenOffTime", int.class);
            // A null time throws NullPointerException, which is caught and reported as false.
            m.invoke(null, time.getValue());
            return true;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * retrieve the screen off time set by application
     *
     * @param context application context
     * @return the screen off time, -1 if it could not be read
     */
    public static int getScreenOffTime(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("getScreenOffTime");
            // Returns the device value as stored, which need not match a ScreenOffTime constant;
            // -1 signals a failed read.
            return (Integer) m.invoke(null);
        } catch (Exception e) {
            logException(e);
            return -1;
        }
    }


    /**
     * Sets the APN
     *
     * @param context
     * @param data    (byte[]) the apns xml data
     */
    public static boolean addApns(Context context, byte[] data) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("addApns", new Class[]{byte[].class});
            // A null Boolean result throws on unboxing and is reported as false.
            return (Boolean) m.invoke(null, new Object[]{data});
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * get APN list
     *
     * @param context
     * @return the ApnInfo object list of APN list
     */
    @SuppressWarnings("unchecked")
    public static List<ApnInfo> getApnList(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("getApnList");
            List<Object> r = (List<Object>) m.invoke(null);
            // Null from the device stays null rather than becoming an empty list.
            if (r == null) {
                return null;
            }
            List<ApnInfo> list = new ArrayList<>();
            for (Object apn : r) {
                // An element that cannot be converted is added as null, not skipped.
                list.add(convertToApnInfo(apn));
            }
            return list;
        } catch (Exception e) {
            logException(e);
        }
        return null;
    }


    /**
     * Get current APN.
     *
     * @param context
     * @return the  ApnInfo object of current Apn, null will be returned when exception occur
     */
    public static ApnInfo getCurrentApn(Context context) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("getCurrentApn");
            Object r = m.invoke(null);
            // A null device result also gives null.
            return convertToApnInfo(r);
        } catch (Exception e) {
            logException(e);
        }
        return null;
    }

    /**
     * Remove an assigned APN
     *
     * @param context
     * @param apnId   apn id
     * @return true: succeeded
     */
    public static boolean removeApn(Context context, String apnId) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("removeApn", new Class[]{String.class});
            return (Boolean) m.invoke(null, new Object[]{apnId});
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Switch to the newAPN
     *
     * @param context
     * @param newAPN   the APN
     * @param userName the user name
     * @param passwd   the password
     * @return true: succeeded false: failed
     */
    public static boolean switchAPN(Context context, String newAPN, String userName, String passwd) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("switchAPN", new Class[]{String.class, String.class, String.class});
            int r = (Integer) m.invoke(null, new Object[]{newAPN, userName, passwd});
            // The device returns an int status; only 1 counts as success.
            return r == 1;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Switch to the newAPN
     *
     * @param context
     * @param name     the APN name
     * @param newAPN   the APN
     * @param userName the user name
     * @param passwd   the password
     * @param authType the authentication type
     * @return true: succeeded false: failed
     */
    public static boolean switchAPN(Context context, String name, String newAPN, String userName, String passwd, int authType) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("switchAPN", new Class[]{String.class, String.class, String.class, String.class, int.class});
            int r = (Integer) m.invoke(null, new Object[]{name, newAPN, userName, passwd, authType});
            // Only status 1 counts as success, as in the three-argument overload.
            return r == 1;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Copies the public fields of the device APN object by name; if any field is missing or has a
     * different type, the error is logged and null is returned.
     */
    private static ApnInfo convertToApnInfo(Object r) {
        if (r == null) {
            return null;
        }
        ApnInfo apnInfo = null;
        try {
            Field fApn = r.getClass().getField("apn");
            Field fAuthtype = r.getClass().getField("authtype");
            Field fBearer = r.getClass().getField("bearer");
            Field fCarrierEnabled = r.getClass().getField("carrier_enabled");
            Field fCurrent = r.getClass().getField("current");
            Field fId = r.getClass().getField("id");
            Field fMcc = r.getClass().getField("mcc");
            Field fMmsc = r.getClass().getField("mmsc");
            Field fMmsport = r.getClass().getField("mmsport");
            Field fMmsproxy = r.getClass().getField("mmsproxy");
            Field fMnc = r.getClass().getField("mnc");
            Field fMvnoMatchData = r.getClass().getField("mvno_match_data");
            Field fMvnoType = r.getClass().getField("mvno_type");
            Field fName = r.getClass().getField("name");
            Field fNumeric = r.getClass().getField("numeric");
            Field fPassword = r.getClass().getField("password");
            Field fPort = r.getClass().getField("port");
            Field fProtocol = r.getClass().getField("protocol");
            Field fProxy = r.getClass().getField("proxy");
            Field fRoamingProtocol = r.getClass().getField("roaming_protocol");
            Field fServer = r.getClass().getField("server");
            Field fType = r.getClass().getField("type");
            Field fUser = r.getClass().getField("user");
            apnInfo = new ApnInfo(
                    (String) fApn.get(r),
                    (Integer) fAuthtype.get(r),
                    (Integer) fBearer.get(r),
                    (Boolean) fCarrierEnabled.get(r),
                    (Integer) fCurrent.get(r),
                    (Integer) fId.get(r),
                    (String) fMcc.get(r),
                    (String) fMmsc.get(r),
                    (String) fMmsport.get(r),
                    (String) fMmsproxy.get(r),
                    (String) fMnc.get(r),
                    (String) fMvnoMatchData.get(r),
                    (String) fMvnoType.get(r),
                    (String) fName.get(r),
                    (String) fNumeric.get(r),
                    (String) fPassword.get(r),
                    (String) fPort.get(r),
                    (String) fProtocol.get(r),
                    (String) fProxy.get(r),
                    (String) fRoamingProtocol.get(r),
                    (String) fServer.get(r),
                    (String) fType.get(r),
                    (String) fUser.get(r));
        } catch (Exception e) {
            // Logged without a stack trace print, unlike logException.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return apnInfo;
    }

    /**
     * Enable or disable mobile data
     *
     * @param context
     * @param enable  true   enable false   disable
     * @return true: succeeded false: failed
     */
    public static boolean setMobileDataEnable(Context context, boolean enable) {
        String method = enable ? "enableMobileData" : "disableMobileData";
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod(method);
            // A null result throws on unboxing and is reported as false.
            return (Boolean) m.invoke(null);
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Switch sim card
     *
     * @param context
     * @param num     sim card slot
     * @return true: succeeded false: failed
     */
    public static boolean switchSimCard(Context context, int num) {
        try {
            Class<?> apiClass = getApiClass(context);
            Method m = apiClass.getMethod("switchSimCard", new Class[]{int.class});
            return (Boolean) m.invoke(null, new Object[]{num});
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Prints to standard error and to the library log.
     */
    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }
}
