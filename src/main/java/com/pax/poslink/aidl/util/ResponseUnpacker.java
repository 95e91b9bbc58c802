/*
 * Parses the JSON strings built by RequestPacker back into a two-element value array or into a
 * caller-supplied list. Malformed input is logged or printed instead of thrown.
 */
package com.pax.poslink.aidl.util;

import android.text.TextUtils;

import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUnpacker {
    public static String[] unpackValueJson(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            // The result always has two elements; value2 is returned as "" when it is missing or
            // empty, and {"", ""} is returned when the string is not valid JSON.
            if (jsonObject.has("value2") && !TextUtils.isEmpty(jsonObject.optString("value2"))) {
                return new String[]{jsonObject.optString("value"), jsonObject.optString("value2")};
            }
            return new String[]{jsonObject.optString("value"), ""};
        } catch (JSONException e) {
            LogStaticWrapper.getLog().e("Unpack JSON Error, error string: " + value);
            e.printStackTrace();
        }
        return new String[]{"", ""};
    }

    public static <T> void unpackList(String value, List<T> list) {
        try {
            JSONArray ja = new JSONObject(value).getJSONArray("list");

            for(int i=0; i<ja.length(); i++) {
                // The cast is unchecked and erased, so a wrong element type only shows up when the
                // caller reads the list; elements added before a JSONException stay in the list.
                list.add((T)ja.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
