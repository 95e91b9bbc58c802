/*
 * Message joins code and English text with ": "; getErrCode returns the bare code, e.g. "200504".
 */
package com.pax.poslink.exceptions;

public class PaxScannerHwException extends Exception {
    private final String errCode;

    public PaxScannerHwException(EScannerHwException error) {
        super(error.getErrCode() + ": " + error.getErrMsgEn());
        this.errCode = error.getErrCode();
    }

    public String getErrCode() {
        return errCode;
    }
}
