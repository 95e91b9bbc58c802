package com.pax.poslink.aidl;

/**
 * Thrown when more than one BroadPOS app answers an action and none can be picked.
 */
public class MultipleBroadPosException extends Exception {
    /**
     * The message is fixed and does not name the apps that were found.
     */
    public MultipleBroadPosException() {
        super("Multiple BroadPOS found");
    }
}
