package com.pax.poslink.exceptions;

public class PaxScannerHwException extends Exception {
    private final String errCode;
    private final String errMsg;

    public PaxScannerHwException(EScannerHwException error) {
        this(error.getErrCode(), error.getErrMsgEn());
    }

    public PaxScannerHwException(String errCode, String errMsg) {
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
