/*
 * Message reads code, colon, English text, e.g. "200201: Clock chip error"; getErrCode returns
 * just the code.
 */
package com.pax.poslink.exceptions;

public class BaseSystemException extends Exception {
    private final String errCode;

    public BaseSystemException(EBaseSystemException error) {
        super(error.getErrCode() + ": " + error.getErrMsgEn());
        this.errCode = error.getErrCode();
    }

    public String getErrCode() {
        return errCode;
    }
}
