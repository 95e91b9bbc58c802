/*
 * Shared constants: JSON field names, a version string, an integer user-cancel code and a string
 * success code. Keeping one spelling of each key here means a writer and a reader of the same JSON
 * agree on names.
 */
package com.pax.poslink.aidl.util;

public class MessageConstant
{

    public final static String JSON_KEY_CODE = "code";
    public final static String JSON_KEY_PUBLIC_KEY = "public_key";
    public final static String JSON_KEY_MSG = "msg";
    public final static String JSON_KEY_MESSAGE = "message";
    public final static String JSON_KEY_DATA = "data";
    public final static String JSON_KEY_VALUE = "value";
    public final static String JSON_KEY_VALUE2 = "value2";

    public final static String JSON_KEY_VERSION = "version";

    public final static String JSON_KEY_APP_UNIQUE = "app_unique";

    public final static String JSON_KEY_LIST = "list";

    public final static String JSON_KEY_STATE = "state";
    public final static String JSON_KEY_CAN_SEND_BACK = "can_send_back";
    public final static String POSLINK_VERSION = "1";
    public static final String JSON_KEY_CARD_STATUS = "cardStatus";

    /**
     * A negative int, while success below is a six-character string, so the two are checked in
     * different ways.
     */
    public static final int ERR_USER_CANCEL = -3;
    public final static String CODE_OK = "000000";
}
