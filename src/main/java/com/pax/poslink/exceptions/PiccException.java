/*
 * Carries a contactless reader error as code and message, taken from an EPiccException or given as
 * two strings; the exception message joins them as "code: message".
 */
package com.pax.poslink.exceptions;

public class PiccException extends Exception {
    private final String errCode;
    private final String errMsg;

    public PiccException(EPiccException error) {
        this(error.getErrCode(), error.getErrMsgEn());
    }

    public PiccException(String errCode, String errMsg) {
        super(errCode + ": " + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
