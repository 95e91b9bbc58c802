/*
 * Pairs each base-system error with a six-digit code string and English text, which
 * BaseSystemException joins into its message.
 */
package com.pax.poslink.exceptions;

/**
 * Error codes of the base system (LED, beeper, clock) of the device (code, English message).
 */
public enum EBaseSystemException {
    ERROR_CLOCK_CHIP("200201", "Clock chip error"),
    ERROR_YEAR("200202", "Year error"),
    ERROR_MONTH("200203", "Month error"),
    ERROR_DAY("200204", "Day error"),
    ERROR_HOUR("200205", "Hour error"),
    ERROR_MIN("200206", "Minute error"),
    ERROR_SECOND("200207", "Second error"),
    ERROR_TIME_LENGTH("200208", "Time length error"),
    /**
     * 200216 follows 200208 here; the codes between them have no constant in this enum.
     */
    ERROR_WRITE_CSN("200216", "Write CSN error"),
    /**
     * Codes 200097 to 200102 recur with the same text in EIccPaxException and EPiccException, so
     * such a code alone does not tell which module failed.
     */
    DEVICES_ERR_UNEXPECTED("200097", "Unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT("200098", "Invalid argument error"),
    DEVICES_ERR_CONNECT("200099", "Connect error"),
    DEVICES_ERR_NO_SUPPORT("200100", "Not support error"),
    DEVICES_ERR_NO_PERMISSION("200101", "No permission error"),
    ERROR_DISABLED("200102", "Module disabled");

    private final String errCode;
    private final String errMsgEn;

    EBaseSystemException(String errCode, String errMsgEn) {
        this.errCode = errCode;
        this.errMsgEn = errMsgEn;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsgEn() {
        return errMsgEn;
    }
}
