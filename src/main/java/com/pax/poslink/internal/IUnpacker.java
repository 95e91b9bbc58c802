package com.pax.poslink.internal;

/**
 * Reads the fields of one response command into its response object.
 */
public interface IUnpacker<T> {
    /**
     * Fills response in place from items, the fields of responseMsg.
     */
    int unpack(String responseMsg, String[] items, T response);
}
