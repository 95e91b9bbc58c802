/*
 * Drives a device settings class that is loaded at runtime through NeptuneBase.loadDex, calling
 * its static methods by reflection to switch keys, the navigation and status bars, hotspot
 * settings and POS menus on or off, and to read their state. The device methods speak in terms of
 * "disable" and "invisible", so every public flag and every returned Boolean is negated on the way
 * through. No exception escapes: each failure goes to logException, then setters report false
 * while getters report true.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MiscSettings {
    /**
     * Each public call runs this lookup again. A missing class or a failure inside loadDex
     * surfaces as an Exception in the caller's catch block.
     */
    private static Class<?> loadSettingsClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.MiscSettings");
    }

    public static boolean setHomeKeyEnable(Context context, boolean enable) {
        try {
            // The device method takes a disable flag, so enable=true is sent as false.
            // invoke(null, ...) only works for a static method. True means the call returned
            // without throwing; it does not confirm that the setting changed.
            loadSettingsClass(context).getMethod("setHomeKeyDisable", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable) {
        try {
            loadSettingsClass(context).getMethod("disableWifiHotspot", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setPowerKeyEnable(Context context, boolean enable) {
        try {
            loadSettingsClass(context).getMethod("setPowerKeyDisable", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setRecentKeyEnable(Context context, boolean enable) {
        try {
            loadSettingsClass(context).getMethod("setRecentKeyDisable", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setNavigationBarEnable(Context context, boolean enable) {
        try {
            loadSettingsClass(context).getMethod("setNavigationBarDisable", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setNavigationBarVisible(Context context, boolean visible) {
        try {
            // The visible flag is negated into the invisible flag the device method expects, so
            // visible=false is sent as true.
            loadSettingsClass(context).getMethod("setNavigationBarInvisible", Boolean.TYPE).invoke(null, Boolean.valueOf(!visible));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setStatusBarEnable(Context context, boolean enable) {
        try {
            loadSettingsClass(context).getMethod("setStatusBarDisable", Boolean.TYPE).invoke(null, Boolean.valueOf(!enable));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setStatusBarVisible(Context context, boolean visible) {
        try {
            loadSettingsClass(context).getMethod("setStatusBarInvisible", Boolean.TYPE).invoke(null, Boolean.valueOf(!visible));
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean disablePosMenu(Context context, Map<POSMenu, Boolean> disableMenu) {
        try {
            // Resolving the target method before the map is built means a missing method fails
            // fast, before any keys are converted.
            Method method = loadSettingsClass(context).getMethod("disablePosMenu", Map.class);
            // POSMenu is a local enum, but the device expects its own PosMenu constants. Each key
            // is therefore converted by name through that class.
            Class<?> loadClass = NeptuneBase.loadDex(context).loadClass("com.pax.api.model.PosMenu");
            Method valueOfMethod = loadClass.getMethod("valueOf", String.class);
            Object[] enumConstants = loadClass.getEnumConstants();
            // A raw map is used because the key type is only known at runtime.
            HashMap hashMap = new HashMap();
            for (Map.Entry<POSMenu, Boolean> entry : disableMenu.entrySet()) {
                POSMenu key = entry.getKey();
                hashMap.put(valueOfMethod.invoke(enumConstants, key.name()), entry.getValue());
            }
            // The whole converted map goes to the device in a single call.
            method.invoke(null, hashMap);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setPhysicalKeyEnable(Context context, boolean enable) {
        try {
            // Unlike the other setters, this returns the Boolean produced by the device. False can
            // therefore mean a refusal or an exception. A null result fails on unboxing and also
            // yields false.
            String str = enable ? "enableKeyEvent" : "disableKeyEvent";
            return ((Boolean) loadSettingsClass(context).getMethod(str, new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean isHomeKeyEnable(Context context) {
        try {
            // Negates isHomeKeyDisabled. On any failure it returns true, so an unreachable
            // settings class reads as "enabled". Callers cannot tell that apart from a real
            // enabled state.
            return !((Boolean) loadSettingsClass(context).getMethod("isHomeKeyDisabled", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isWifiHotspotSettingsEnable(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isWifiHotspotDisable", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isPowerKeyEnable(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isPowerKeyDisabled", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isRecentKeyEnable(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isRecentKeyDisabled", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isNavigationBarEnable(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isNavigationBarDisabled", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * Visibility is read from the inverse "invisible" query. The same true-on-failure default
     * applies.
     */
    public static boolean isNavigationBarVisible(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isNavigationBarInvisible", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isStatusBarEnable(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isStatusBarDisabled", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean isStatusBarVisible(Context context) {
        try {
            return !((Boolean) loadSettingsClass(context).getMethod("isStatusBarInvisible", new Class[0]).invoke(null, new Object[0])).booleanValue();
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * Writes the stack trace to standard error and also passes the exception to the shared log.
     */
    private static void logException(Exception exc) {
        exc.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(exc);
    }
}
