/*
 * Defines model-name constants and reads the terminal serial number from the terminal info that
 * NeptuneDiamondUser's DAL system interface returns.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.dal.entity.ETermInfoKey;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.log.FileLogger;

import java.util.Arrays;
import java.util.List;

public class DeviceModel{
    public static final String E500 = "E500";
    public static final String A920 = "A920";
    public static final List<String> RECOMMEND_PROXY_LIST = Arrays.asList(E500);
    public static String getSN(Context context){
        try {
            return (String) NeptuneDiamondUser.getInstance().getDal(context).getSys().getTermInfo().get(ETermInfoKey.SN);
        }catch (Exception e){
            e.printStackTrace();
            FileLogger.exception(e);
        }
        // Any exception from the DAL lookup or the cast is logged, and the caller gets an empty
        // string instead.
        return "";
    }
}
