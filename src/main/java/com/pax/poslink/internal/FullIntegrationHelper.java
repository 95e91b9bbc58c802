package com.pax.poslink.internal;

/**
 * The "full-integration command in progress" flag; PosLink clears it after each transaction.
 */
public class FullIntegrationHelper {

    /**
     * Volatile, so a value set on one thread is seen by the others without locking.
     */
    private static volatile boolean fullIntegrationCmd = false;

    public static void setFullIntegrationCmd(boolean value) {
        fullIntegrationCmd = value;
    }
}
