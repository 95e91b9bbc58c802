/*
 * Stubs for converting signature data or a signature file to a picture; both methods always throw
 * UnsupportedOperationException instead of returning an int code.
 */
package com.pax.poslink;

class SignatureConverter {
    public static int convertSignatureToPicture(String sigData, String type, String outFilepath) {
        throw new UnsupportedOperationException("Android does not support this");
    }

    public static int convert(String sigPath, String type, String outFilepath) {
        throw new UnsupportedOperationException("Android does not support this");
    }
}
