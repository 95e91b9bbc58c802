/*
 * Pairs each hardware scanner error with a code in the 2005xx range and English text, which
 * PaxScannerHwException joins into its message and exposes through getErrCode.
 */
package com.pax.poslink.exceptions;

/**
 * Error codes of the hardware (laser) scanner (code, English message).
 */
public enum EScannerHwException {
    SERVICE_NOT_AVAILABLE("200501", "Scanner service not available"),
    SCANNER_HW_ERR_NO_MODULE("200502", "No scanner module"),
    SCANNER_HW_ERR_EXECUTE("200503", "Scanner execute error"),
    SCANNER_HW_ERR_OUT_OF_TIME("200504", "Scan timeout"),
    SCANNER_HW_ERR_SEND_SIGNAL("200505", "Scanner send signal error"),
    SCANNER_HW_ERR_COMMUNICATION("200506", "Scanner communication error"),
    SCANNER_HW_ERR_USER_STOP_OP("200507", "Scan stopped by user"),
    /**
     * Of the shared device codes only 200097, 200098 and 200100 appear here; there is no connect,
     * permission or disabled constant.
     */
    DEVICES_ERR_UNEXPECTED("200097", "Unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT("200098", "Invalid argument error"),
    DEVICES_ERR_NO_SUPPORT("200100", "Not support error");

    private final String errCode;
    private final String errMsgEn;

    EScannerHwException(String errCode, String errMsgEn) {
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
