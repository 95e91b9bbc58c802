// Stand-in for the device maker's GL comm-helper library: the error of a link operation.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }
}
