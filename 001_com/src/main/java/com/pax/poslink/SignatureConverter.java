package com.pax.poslink;

/**
 * Both methods always throw UnsupportedOperationException, so callers never get a return value.
 */
class SignatureConverter {
    public static int stubCallA(String unePara1, String uneParam, String value) {
        throw new UnsupportedOperationException("Android does not support this");
    }

    public static int stubCallB(String unePara1, String uneParam, String value) {
        throw new UnsupportedOperationException("Android does not support this");
    }
}
