/*
 * Shared integer and string constants for the JSON messages that RequestPacker builds and
 * AuthorizeCard reads or sends. The key strings are the field names on the wire, so renaming a
 * value changes the message format for every sender and reader at once.
 */
package com.pax.poslink.aidl.util;

public class MessageConstant {

    /**
     * AuthorizeCard.abort sends this as the code of the reply to the active step, so a step sees
     * -3 when the user cancels.
     */
    public static final int ERR_USER_CANCEL = -3;

    //常用字符
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_PUBLIC_KEY = "public_key";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_MSG = "msg";
    public static final String JSON_KEY_MESSAGE = "message";
    /**
     * JSON_KEY_VALUE and JSON_KEY_VALUE2 are the two payload fields of packCodeValueJson, and
     * AuthorizeCard reads JSON_KEY_VALUE back from the ENTER_PIN step result.
     */
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_VALUE = "value";
    public static final String JSON_KEY_VALUE2 = "value2";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_VERSION_NAME = "version_name";
    public static final String JSON_KEY_APP_UNIQUE = "app_unique";
    public static final String JSON_KEY_LIST = "list";
    public static final String JSON_KEY_STATE = "state";
    public static final String JSON_KEY_CAN_SEND_BACK = "can_send_back";
    public static final String JSON_KEY_SUPPORT_AREA = "support_area";

    //接口版本1
    public static final String POSLINK_VERSION = "1";
    /**
     * These layout keys name the fields written by both packInputAreaJson overloads, one key per
     * InputAreaParams field.
     */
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
    /**
     * Set from the sendState argument of packInputAreaJson, not from InputAreaParams.
     */
    public static final String JSON_KEY_SEND_STATE = "sendState";
    public static final String JSON_KEY_CARD_STATUS = "cardStatus";

    public static final String JSON_KEY_RECEIVER_ID = "receiver_id";
    public static final String JSON_KEY_RECV_PACKAGE = "package";

    /**
     * Kept as a string, while packCodeValueJson writes its code as an int.
     */
    public static final String CODE_OK = "000000";
}
