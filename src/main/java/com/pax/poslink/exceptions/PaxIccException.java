/*
 * Message joins the constant's code and text with ": "; there is no code getter.
 */
package com.pax.poslink.exceptions;

public class PaxIccException extends Exception {

    public PaxIccException(EIccPaxException error) {
        super(error.getErrCode() + ": " + error.getErrMsgEn());
    }
}
