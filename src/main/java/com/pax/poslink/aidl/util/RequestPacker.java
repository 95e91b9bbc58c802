/*
 * Static helpers that serialize values into JSON strings: a TransResult as code, value and value2,
 * an input area's geometry and styling, and a string list stored under "list". ResponseUnpacker
 * reads back the code/value and list shapes. A JSONException is only printed, so the caller still
 * gets a string, holding whatever keys were put before the failure.
 */
package com.pax.poslink.aidl.util;

import com.pax.poslink.fullIntegration.InputAccount;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPacker {
    public static String packCodeValueJson(TransResult<?> transResult) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", transResult.getCode());
            // org.json drops a key whose value is null, so nulls are replaced with an empty string
            // to keep "value" and "value2" always present.
            jsonObject.put("value", transResult.getValue() == null ? "" : transResult.getValue());
            jsonObject.put("value2", transResult.getValue2() == null ? "" : transResult.getValue2());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }



    public static String packInputAreaJson(int offsetX, int offsetY, int width, int height, String sendState){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("offsetX", offsetX);
            jsonObject.put("offsetY", offsetY);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("height", height);
            jsonObject.put("sendState", sendState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String packInputAreaJson(InputAccount.InputAreaParams inputAreaParams, String sendState){
        JSONObject jsonObject = new JSONObject();
        String leftImg = null;
        // An image is embedded only when it is non-null and at most 100 * 1024 = 102400 bytes;
        // otherwise leftImg stays null and the "leftImg" key is left out of the object. ISO-8859-1
        // maps each byte to one character from 0 to 255, so the bytes can be recovered exactly
        // from the string.
        if(inputAreaParams.leftImg != null && inputAreaParams.leftImg.length <= 100 * 1024){
            try {
                leftImg = new String(inputAreaParams.leftImg,"iso-8859-1");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonObject.put("offsetX",         inputAreaParams.offsetX);
            jsonObject.put("offsetY",         inputAreaParams.offsetY);
            jsonObject.put("width",           inputAreaParams.width);
            jsonObject.put("height",          inputAreaParams.height);
            jsonObject.put("hint",            inputAreaParams.hint);
            jsonObject.put("strokeColor",     inputAreaParams.strokeColor);
            jsonObject.put("strokeWidth",     inputAreaParams.strokeWidth);
            jsonObject.put("cornerRadius",    inputAreaParams.cornerRadius);
            jsonObject.put("paddingLeft",     inputAreaParams.paddingLeft);
            jsonObject.put("paddingRight",    inputAreaParams.paddingRight);
            jsonObject.put("paddingTop",      inputAreaParams.paddingTop);
            jsonObject.put("paddingBottom",   inputAreaParams.paddingBottom);
            jsonObject.put("leftImg",         leftImg);
            jsonObject.put("imgWidth",        inputAreaParams.imgWidth);
            jsonObject.put("imgHeight",       inputAreaParams.imgHeight);
            jsonObject.put("sendState", sendState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String packList(List<String> list) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray ja = new JSONArray();

            // A null list is not checked here and throws a NullPointerException, which the
            // JSONException handler does not catch.
            for(String value : list) {
                ja.put(value);
            }

            jsonObject.put("list", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Pairs a status code (SUCC 0 or ERROR -1 by convention) with up to two values; the
     * two-argument constructor leaves value2 null, which packCodeValueJson writes as an empty
     * string.
     */
    public static class TransResult<T> {
        public static final int ERROR = -1;
        public static final int SUCC = 0;
        private int code;
        private T value;
        private T value2;

        public TransResult(int code, T value) {
            this.code = code;
            this.value = value;
        }

        public TransResult(int code, T value, T value2) {
            this.code = code;
            this.value = value;
            this.value2 = value2;
        }

        public int getCode() {
            return this.code;
        }

        public T getValue() {
            return this.value;
        }

        public T getValue2() {
            return this.value2;
        }
    }
}
