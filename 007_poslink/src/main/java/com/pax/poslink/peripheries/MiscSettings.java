/*
 * Controls terminal settings through the Neptune API, whose classes are loaded by name at runtime
 * and whose methods are called by reflection. Each public method looks up a class, invokes one
 * method, and turns any exception into a logged failure value instead of throwing. Setters pass
 * the inverse of their flag because the called methods take a disable or invisible flag, and
 * getters invert the returned flag for the same reason. APN records are copied field by field into
 * ApnInfo, and Ethernet setup goes through an EthernetManager instance rather than static calls.
 * The class keeps no fields, so calls share no state.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.LanParam;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.entity.WifiParam;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiscSettings {

    /**
     * Returns true only when the reflective call completes; false means the class or method was
     * not found or the call threw. Example: enable = true becomes setHomeKeyDisable(false).
     */
    public static boolean setHomeKeyEnable(Context context, boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setHomeKeyDisable", boolean.class).invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    // The Neptune API classes are loaded from the dex provided by NeptuneBase
    private static Class<?> loadMiscSettingsClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.MiscSettings");
    }

    private static Class<?> loadEthernetManagerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.EthernetManager");
    }

    private static Class<?> loadEthernetParaClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.model.ETHERNET_PARA");
    }


    /**
     * Same pattern as setHomeKeyEnable: enable = false becomes setRecentKeyDisable(true), and the
     * result only reports whether the call completed.
     */
    public static boolean setRecentKeyEnable(Context context, boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setRecentKeyDisable", boolean.class).invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * visible = true is passed on as setStatusBarInvisible(false).
     */
    public static boolean setStatusBarVisible(Context context, boolean visible){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setStatusBarInvisible", boolean.class).invoke(null, !visible);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    public static boolean setNavigationBarEnable(Context context,boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setNavigationBarDisable", boolean.class).invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    public static boolean setNavigationBarVisible(Context context,boolean visible){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setNavigationBarInvisible", boolean.class).invoke(null, !visible);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    public static boolean setStatusBarEnable(Context context, boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setStatusBarDisable", boolean.class).invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * enable = false becomes setPowerKeyDisable(true); false is returned only when loading or
     * invoking fails.
     */
    public static boolean setPowerKeyEnable(Context context, boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("setPowerKeyDisable",boolean.class).invoke(null,!enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * The result is the inverse of isPowerKeyDisabled, so a reported true gives false. On any
     * failure it returns true, the same value as an enabled key.
     */
    public static boolean isPowerKeyEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            // invoke returns a boxed Boolean, and the cast unboxes it; a null result would throw
            // here and take the failure path.
            result = (boolean) miscSettings.getMethod("isPowerKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * Same inversion and failure value as isPowerKeyEnable, using isHomeKeyDisabled.
     */
    public static boolean isHomeKeyEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("isHomeKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * Prints the stack trace and writes the exception to the shared log; toApnInfo only does the
     * second step.
     */
    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Returns the inverse of isRecentKeyDisabled, or true if the query fails.
     */
    public static boolean isRecentKeyEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("isRecentKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * Returns the inverse of isNavigationBarInvisible, or true if the query fails.
     */
    public static boolean isNavigationBarVisible(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) (miscSettings.getMethod("isNavigationBarInvisible").invoke(null));
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    public static boolean isNavigationBarEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("isNavigationBarDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * Returns the inverse of isStatusBarInvisible; a failed query also yields true.
     */
    public static boolean isStatusBarVisible(Context context){

        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) (miscSettings.getMethod("isStatusBarInvisible").invoke(null));
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    public static boolean isStatusBarEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("isStatusBarDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * enable = true becomes disableWifiHotspot(false).
     */
    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            miscSettings.getMethod("disableWifiHotspot",boolean.class).invoke(null,!enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * Returns the inverse of isWifiHotspotDisable, or true if the query fails.
     */
    public static boolean isWifiHotspotSettingsEnable(Context context){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("isWifiHotspotDisable").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
        return !result;
    }

    /**
     * Translates the caller's menu map into one keyed by Neptune PosMenu constants and applies it
     * in a single call. A null map throws inside the try and yields false.
     */
    public static boolean disablePosMenu(Context context, Map<POSMenu , Boolean> disableMenu){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            Method disablePosMenu = miscSettings.getMethod("disablePosMenu", Map.class);

            Class posMenu = NeptuneBase.loadDex(context).loadClass("com.pax.api.model.PosMenu");
            // valueOf is a static method, so the enum-constant array passed below as the receiver
            // is ignored by invoke.
            Method valueOf = posMenu.getMethod("valueOf", String.class);
            Object[] enumConstants = posMenu.getEnumConstants();
            Map<Object, Boolean> menuMap = new HashMap<>();

            // Map each POSMenu to the Neptune PosMenu constant of the same name
            for (Map.Entry<POSMenu, Boolean> posMenuBooleanEntry : disableMenu.entrySet()) {
                // A POSMenu whose name has no Neptune counterpart makes valueOf throw; the catch
                // returns false before disablePosMenu runs, so no entry from the map is applied.
                menuMap.put(valueOf.invoke(enumConstants, posMenuBooleanEntry.getKey().name()), posMenuBooleanEntry.getValue());
            }

            disablePosMenu.invoke(null, menuMap);

        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    public static boolean setPhysicalKeyEnable(Context context,boolean enable){

        // The flag picks which no-argument method to call, and the result is that method's own
        // boolean, not just call success.
        String methodName = "disableKeyEvent";
        if (enable)
            methodName = "enableKeyEvent";
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod(methodName).invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return result;

    }

    /**
     * A null time throws inside the try and returns false; otherwise its millisecond value is
     * passed, e.g. TWO_MINUTES sends 120000.
     */
    public static boolean setScreenOffTime(Context context,ScreenOffTime time){
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            int value = time.getValue();
            miscSettings.getMethod("setScreenOffTime", int.class).invoke(null, value);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * Returns -1 on failure, otherwise the value the API reports; ScreenOffTime.getName can map it
     * back to a constant name.
     */
    public static int getScreenOffTime(Context context){
        int result = -1;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (int) miscSettings.getMethod("getScreenOffTime").invoke(null);
        } catch (Exception e) {
            logException(e);
            return result;
        }

        return result;

    }

    /**
     * The byte array is passed unchanged, and the API's boolean is returned; any failure gives
     * false.
     */
    public static boolean addApns(Context context, byte[] data){
        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod("addApns",byte[].class).invoke(null,data);
        } catch (Exception e) {
            logException(e);
            return result;
        }

        return result;

    }

    /**
     * Returns null when the API returns null or any step throws, and an empty list when the API
     * returns an empty list.
     */
    public static List<ApnInfo> getApnList(Context context){

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            List<ApnInfo> apnInfoList = null;
            List<?> apnList = (List<?>) miscSettings.getMethod("getApnList").invoke(null);
            if (apnList != null) {
                apnInfoList = new ArrayList<>();
                for (Object apn : apnList) {
                    // toApnInfo returns null on a failed conversion, so the list can hold null
                    // entries.
                    apnInfoList.add(toApnInfo(apn));
                }
                return apnInfoList;
            }
        } catch (Exception e) {
            logException(e);
            return null;
        }

        return null;

    }

    /**
     * Returns null both when the API reports no current APN and when the call or conversion fails.
     */
    public static ApnInfo getCurrentApn(Context context) {

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            Object apn = miscSettings.getMethod("getCurrentApn").invoke(null);
            return toApnInfo(apn);

        } catch (Exception e) {
            logException(e);
            return null;
        }

    }

    public static boolean removeApn(Context context, String apnId){

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            // A null result would make the cast below throw, which is caught and reported as
            // false.
            Object result = miscSettings.getMethod("removeApn",String.class).invoke(null,apnId);
            return (boolean)result;
        } catch (Exception e) {
            logException(e);
            return false;
        }

    }

    /**
     * The API reports an int status and only 1 counts as success; for example, a returned 0 gives
     * false.
     */
    public static boolean switchAPN(Context context, String newAPN, String userName, String passwd){

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            Object result = miscSettings.getMethod("switchAPN",String.class,String.class,String.class).invoke(null,newAPN,userName,passwd);
            return ((int)result) == 1;
        } catch (Exception e) {
            logException(e);
            return false;
        }

    }

    /**
     * Overload that also passes a profile name and an authType int, with the same rule that only a
     * status of 1 means success.
     */
    public static boolean switchAPN(Context context,String name, String newAPN, String userName, String passwd,int authType){

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            Object result = miscSettings.getMethod("switchAPN",String.class,String.class,String.class,String.class,int.class).invoke(null,name,newAPN,userName,passwd,authType);
            return ((int)result) == 1;
        } catch (Exception e) {
            logException(e);
            return false;
        }

    }

    /**
     * Copies a Neptune APN object into ApnInfo by reading its public fields by exact name; null
     * input returns null.
     */
    private static ApnInfo toApnInfo(Object apn) {
        if (apn == null) {
            return null;
        }
        try {
            // getField finds only public fields, so a missing or renamed field throws
            // NoSuchFieldException and the method returns null.
            Field apnField = apn.getClass().getField("apn");
            Field authTypeField = apn.getClass().getField("authtype");
            Field bearerField = apn.getClass().getField("bearer");
            Field carrierEnabledField = apn.getClass().getField("carrier_enabled");
            Field currentField = apn.getClass().getField("current");
            Field idField = apn.getClass().getField("id");
            Field mccField = apn.getClass().getField("mcc");
            Field mmscField = apn.getClass().getField("mmsc");
            Field mmsPortField = apn.getClass().getField("mmsport");
            Field mmsProxyField = apn.getClass().getField("mmsproxy");
            Field mncField = apn.getClass().getField("mnc");
            Field mvnoMatchDataField = apn.getClass().getField("mvno_match_data");
            Field mvnoTypeField = apn.getClass().getField("mvno_type");
            Field nameField = apn.getClass().getField("name");
            Field numericField = apn.getClass().getField("numeric");
            Field passwordField = apn.getClass().getField("password");
            Field portField = apn.getClass().getField("port");
            Field protocolField = apn.getClass().getField("protocol");
            Field proxyField = apn.getClass().getField("proxy");
            Field roamingProtocolField = apn.getClass().getField("roaming_protocol");
            Field serverField = apn.getClass().getField("server");
            Field typeField = apn.getClass().getField("type");
            Field userField = apn.getClass().getField("user");


            // Argument order must match the ApnInfo constructor. Field.get boxes primitive values,
            // so int fields arrive as Integer and the wrapper casts hold; a field of any other
            // type throws ClassCastException and leads to null.
            return new ApnInfo(
                    (String)apnField.get(apn),
                    (Integer)authTypeField.get(apn),
                    (Integer)bearerField.get(apn),
                    (Boolean)carrierEnabledField.get(apn),
                    (Integer)currentField.get(apn),
                    (Integer)idField.get(apn),
                    (String)mccField.get(apn),
                    (String)mmscField.get(apn),
                    (String)mmsPortField.get(apn),
                    (String)mmsProxyField.get(apn),
                    (String)mncField.get(apn),
                    (String)mvnoMatchDataField.get(apn),
                    (String)mvnoTypeField.get(apn),
                    (String)nameField.get(apn),
                    (String)numericField.get(apn),
                    (String)passwordField.get(apn),
                    (String)portField.get(apn),
                    (String)protocolField.get(apn),
                    (String)proxyField.get(apn),
                    (String)roamingProtocolField.get(apn),
                    (String)serverField.get(apn),
                    (String)typeField.get(apn),
                    (String)userField.get(apn)
            );


        } catch (Exception e) {
            // Only logged, not printed, and null is returned to callers such as getApnList.
            LogStaticWrapper.getLog().exceptionLog(e);
            return null;
        }

    }

    /**
     * The flag selects enableMobileData or disableMobileData, and that method's boolean is
     * returned; failure gives false.
     */
    public static boolean setMobileDataEnable(Context context, boolean enable) {
        String methodName = "disableMobileData";
        if (enable)
            methodName = "enableMobileData";

        boolean result = false;
        try {
            Class miscSettings = loadMiscSettingsClass(context);
            result = (boolean) miscSettings.getMethod(methodName).invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        return result;

    }

    /**
     * num is passed unchanged, and the API's boolean result is returned.
     */
    public static boolean switchSimCard(Context context, int num){

        try {
            Class miscSettings = loadMiscSettingsClass(context);
            Object result = miscSettings.getMethod("switchSimCard",int.class).invoke(null,num);
            return (boolean) result;
        } catch (Exception e) {
            logException(e);
            return false;
        }

    }

    /**
     * Reading the fields is inside the try, so a null wifiParam gives false rather than an
     * exception.
     */
    public static boolean setWifiStaticIp(Context context,WifiParam wifiParam){

        try {
            String ip = wifiParam.getLocalIp();
            String gateway = wifiParam.getGateway();
            // The prefix length is a bit count, e.g. 24 for 255.255.255.0.
            int subnetMaskBit = wifiParam.getNetworkPrefixLength();
            String primaryDNS = wifiParam.getDns1();
            String secondaryDNS = wifiParam.getDns2();
            // isReconnect feeds the final boolean argument of setWifiStaticIPConfig.
            boolean immediately = wifiParam.isReconnect();
            Class miscSettings = loadMiscSettingsClass(context);
            Object result = miscSettings.getMethod("setWifiStaticIPConfig",String.class,String.class,int.class,String.class,String.class,boolean.class)
                    .invoke(null,ip,gateway,subnetMaskBit,primaryDNS,secondaryDNS,immediately);
            return (boolean) result;
        } catch (Exception e) {
            logException(e);
            return false;
        }

    }

    public static boolean setLanParam(Context context, LanParam param){
        // A null param returns false before any class is loaded.
        if (param == null)
            return false;

        try {
            Class ethernetManagerClass = loadEthernetManagerClass(context);
            // EthernetManager is used through an instance from getInstance(context), unlike the
            // static MiscSettings calls.
            Object ethernetManager = ethernetManagerClass.getMethod("getInstance",Context.class).invoke(null,context);
            // ethOpen runs before both the DHCP and the static branch.
            ethernetManager.getClass().getMethod("ethOpen").invoke(ethernetManager);
            if (param.isDhcp()){
                ethernetManager.getClass().getMethod("openDhcp").invoke(ethernetManager);
            } else {
                Class etherNetParaClass = loadEthernetParaClass(context);
                // newInstance needs an accessible no-argument constructor on ETHERNET_PARA, or it
                // throws and the method returns false.
                Object etherNetPara = etherNetParaClass.newInstance();
                etherNetParaClass.getField("host_ip").set(etherNetPara,param.getLocalIp());
                etherNetParaClass.getField("host_mask").set(etherNetPara,param.getSubnetMask());
                etherNetParaClass.getField("gw_ip").set(etherNetPara,param.getGateway());
                etherNetParaClass.getField("dns_ip1").set(etherNetPara,param.getDns1());
                etherNetParaClass.getField("dns_ip2").set(etherNetPara,param.getDns2());

                // ethSet is looked up with the loaded parameter class as its argument type.
                ethernetManager.getClass().getMethod("ethSet",etherNetParaClass).invoke(ethernetManager,etherNetPara);
            }
        } catch (Exception e) {
            logException(e);
            return false;
        }
        // The return values of ethOpen, openDhcp and ethSet are not read, so true means only that
        // no call threw.
        return true;

    }

    /**
     * Each constant holds a screen timeout in milliseconds as an int.
     */
    public enum ScreenOffTime{

        FIFTEEN_SECONDS(15*1000),
        THIRTY_SECONDS(30*1000),
        ONE_MINUTES(1*60*1000),
        TWO_MINUTES(2*60*1000),
        FIVE_MINUTES(5*60*1000),
        TEN_MINUTES(10*60*1000),
        THIRTY_MINUTES(30*60*1000),
        ONE_HOUR(1*60*60*1000),
        TWO_HOUR(2*60*60*1000),
        FOUR_HOUR(4*60*60*1000),
        EIGHT_HOUR(8*60*60*1000),
        TWELVE_HOUR(12*60*60*1000),
        SIXTEEN_HOUR(16*60*60*1000),
        /**
         * 24*60*60*1000 = 86400000, which still fits in an int.
         */
        TWENTY_FOUR_HOUR(24*60*60*1000),
        /**
         * NEVER uses Integer.MAX_VALUE (2147483647) instead of a computed duration.
         */
        NEVER(Integer.MAX_VALUE);

        private int value;
        ScreenOffTime(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; returns null when no constant has that value, e.g. the
         * -1 that getScreenOffTime returns on failure.
         */
        public static String getName(int value){
            for (ScreenOffTime time : ScreenOffTime.values()) {
                if (time.getValue() == value){
                    return time.name();
                }
            }
            return null;
        }
    }

}
