/*
 * Shared constants for the AIDL message layer: a success code string, a user-cancel error number,
 * the JSON key names used to build or read message objects, and a version string. Every field is
 * public static final, so callers read them directly and the class holds no state. Key names mix
 * camelCase and snake_case, so each must be used exactly as written when matched against JSON.
 */
package com.pax.poslink.aidl.util;

public class MessageConstant {
    //Transaction success code
    public static final String CODE_OK = "000000";
    //Error code of user cancel.
    public static final int ERR_USER_CANCEL = -3;
    //json data key
    public static final String JSON_KEY_CODE = "code";
    /**
     * "msg" and "message" are two distinct keys, so a value stored under one is not found by a
     * lookup under the other.
     */
    public static final String JSON_KEY_MSG = "msg";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_PUBLIC_KEY = "public_key";
    /**
     * "value" and "value2" are separate keys; the second does not replace the first.
     */
    public static final String JSON_KEY_VALUE = "value";
    public static final String JSON_KEY_VALUE2 = "value2";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_APP_UNIQUE = "app_unique";
    public static final String JSON_KEY_LIST = "list";
    public static final String JSON_KEY_STATE = "state";
    public static final String JSON_KEY_CAN_SEND_BACK = "can_send_back";
    public static final String JSON_KEY_SUPPORT_AREA = "support_area";
    public static final String JSON_KEY_OFFSETX = "offsetX";
    public static final String JSON_KEY_OFFSETY = "offsetY";
    public static final String JSON_KEY_WIDTH = "width";
    public static final String JSON_KEY_HEIGHT = "height";
    public static final String JSON_KEY_HINT = "hint";
    public static final String JSON_KEY_STROKE_COLOR = "strokeColor";
    public static final String JSON_KEY_STROKE_WIDTH = "strokeWidth";
    public static final String JSON_KEY_CORNER_RADIUS = "cornerRadius";
    public static final String JSON_KEY_PADDING_LEFT = "paddingLeft";
    public static final String JSON_KEY_PADDING_RIGHT = "paddingRight";
    public static final String JSON_KEY_PADDING_TOP = "paddingTop";
    public static final String JSON_KEY_PADDING_BOTTOM = "paddingBottom";
    public static final String JSON_KEY_LEFT_IMG = "leftImg";
    public static final String JSON_KEY_IMG_WIDTH = "imgWidth";
    public static final String JSON_KEY_IMG_HEIGHT = "imgHeight";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_VERSION_NAME = "version_name";
    public static final String JSON_KEY_SEND_STATE = "sendState";
    public static final String JSON_KEY_CARD_STATUS = "cardStatus";
    public static final String JSON_KEY_RECEIVER_ID = "receiver_id";
    /**
     * The key text is just "package", not a name built from the constant's name.
     */
    public static final String JSON_KEY_RECV_PACKAGE = "package";

    /**
     * Held as the string "2", so it must be compared as a string, not as an int.
     */
    public static final String POSLINK_VERSION = "2";

}
