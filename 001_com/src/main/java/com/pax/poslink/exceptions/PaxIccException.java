package com.pax.poslink.exceptions;

public class PaxIccException extends Exception {
    private final String errCode;
    private final String errMsg;

    public PaxIccException(EIccPaxException error) {
        this(error.getErrCode(), error.getErrMsgEn());
    }

    public PaxIccException(String errCode, String errMsg) {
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
