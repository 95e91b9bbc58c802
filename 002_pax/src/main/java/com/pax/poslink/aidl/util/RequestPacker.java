/*
 * Builds JSON strings that are sent to the POS: a code with up to two values, an input-area
 * layout, or a list of strings. Each packer creates a fresh JSONObject, fills it using
 * MessageConstant keys and returns its text. A JSONException is only printed, so the caller still
 * gets a string holding the keys that were added before the failure. TransResult is the carrier
 * for packCodeValueJson: an int code plus two values of one type.
 */
package com.pax.poslink.aidl.util;

import com.pax.poslink.fullIntegration.InputAccount;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包装数据用于发送给POS
 */

public class RequestPacker {

    /**
     * Null values become "" because org.json drops a key whose value is null, so value and value2
     * are always present. For example, new TransResult<>(-3, null) packs to an object with code -3
     * and empty value and value2.
     */
    public static String packCodeValueJson(TransResult<?> result) {
        JSONObject json = new JSONObject();
        try {
            json.put(MessageConstant.JSON_KEY_CODE, result.getCode());
            json.put(MessageConstant.JSON_KEY_VALUE, result.getValue() == null ? "" : result.getValue());
            json.put(MessageConstant.JSON_KEY_VALUE2, result.getValue2() == null ? "" : result.getValue2());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    public static String packInputAreaJson(int offsetX, int offsetY, int width, int height, String sendState) {
        JSONObject json = new JSONObject();
        try {
            json.put(MessageConstant.JSON_KEY_OFFSETX, offsetX);
            json.put(MessageConstant.JSON_KEY_OFFSETY, offsetY);
            json.put(MessageConstant.JSON_KEY_WIDTH, width);
            json.put(MessageConstant.JSON_KEY_HEIGHT, height);
            json.put(MessageConstant.JSON_KEY_HEIGHT, height);
            json.put(MessageConstant.JSON_KEY_SEND_STATE, sendState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The image bytes are decoded as ISO-8859-1, which maps each byte 0–255 to exactly one char,
     * so the raw bytes can travel inside a JSON string and be re-encoded the same way.
     */
    public static String packInputAreaJson(InputAccount.InputAreaParams inputAreaParams, String sendState) {
        JSONObject json = new JSONObject();
        String strImg = null;
        // A null image or one over 102400 bytes leaves strImg null, and putting null leaves no
        // leftImg key in the JSON.
        if (inputAreaParams.leftImg != null && inputAreaParams.leftImg.length <= 102400) {
            try {
                strImg = new String(inputAreaParams.leftImg, "iso-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        try {
            json.put(MessageConstant.JSON_KEY_OFFSETX, inputAreaParams.offsetX);
            json.put(MessageConstant.JSON_KEY_OFFSETY, inputAreaParams.offsetY);
            json.put(MessageConstant.JSON_KEY_WIDTH, inputAreaParams.width);
            json.put(MessageConstant.JSON_KEY_HEIGHT, inputAreaParams.height);
            json.put(MessageConstant.JSON_KEY_HINT, inputAreaParams.hint);
            json.put(MessageConstant.JSON_KEY_STROKE_COLOR, inputAreaParams.strokeColor);
            json.put(MessageConstant.JSON_KEY_STROKE_WIDTH, inputAreaParams.strokeWidth);
            json.put(MessageConstant.JSON_KEY_CORNER_RADIUS, inputAreaParams.cornerRadius);
            json.put(MessageConstant.JSON_KEY_PADDING_LEFT, inputAreaParams.paddingLeft);
            json.put(MessageConstant.JSON_KEY_PADDING_RIGHT, inputAreaParams.paddingRight);
            json.put(MessageConstant.JSON_KEY_PADDING_TOP, inputAreaParams.paddingTop);
            json.put(MessageConstant.JSON_KEY_PADDING_BOTTOM, inputAreaParams.paddingBottom);
            json.put(MessageConstant.JSON_KEY_LEFT_IMG, strImg);
            json.put(MessageConstant.JSON_KEY_IMG_WIDTH, inputAreaParams.imgWidth);
            json.put(MessageConstant.JSON_KEY_IMG_HEIGHT, inputAreaParams.imgHeight);
            json.put(MessageConstant.JSON_KEY_SEND_STATE, sendState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Elements keep the list's order inside the "list" array. A null list throws
     * NullPointerException from the loop, which the JSONException handler does not catch.
     */
    public static String packList(List<String> list) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (String s : list) {
                jsonArray.put(s);
            }
            json.put(MessageConstant.JSON_KEY_LIST, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The value type T is shared by value and value2, so both must be of the same type.
     */
    public static class TransResult<T> {
        public static final int ERROR = -1;
        public static final int SUCC = 0;

        private int code;
        private T value;
        private T value2;


        /**
         * value2 stays null here, which packCodeValueJson writes as "".
         */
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
            return code;
        }

        public T getValue() {
            return value;
        }

        public T getValue2() {
            return value2;
        }
    }
}
