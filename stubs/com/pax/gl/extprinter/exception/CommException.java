// Stand-in for the maker's external printer library: a failure of the link to the printer (error code).
package com.pax.gl.extprinter.exception;

public class CommException extends Exception {
    private final int errCode;

    public CommException(int errCode) {
        super("comm error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
