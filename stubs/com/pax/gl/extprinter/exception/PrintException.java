// Stand-in for the maker's external printer library: a print job the printer refuses (error code).
package com.pax.gl.extprinter.exception;

public class PrintException extends Exception {
    private final int errCode;

    public PrintException(int errCode) {
        super("print error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
