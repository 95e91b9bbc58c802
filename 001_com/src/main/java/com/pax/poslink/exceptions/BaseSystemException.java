package com.pax.poslink.exceptions;

public class BaseSystemException extends Exception {
    private final String errCode;
    private final String errMsg;

    public BaseSystemException(EBaseSystemException error) {
        this(error.getErrCode(), error.getErrMsgEn());
    }

    public BaseSystemException(String errCode, String errMsg) {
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
