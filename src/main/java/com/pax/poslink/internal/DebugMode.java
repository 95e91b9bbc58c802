package com.pax.poslink.internal;

/**
 * This class is used to set the debug mode for this library.
 */
@SuppressWarnings("unused")
public class DebugMode {
    private static boolean enabled = false;

    /**
     * check if debug mode is enabled
     * @return true if debug mode is enabled, false otherwise.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * enable debug mode
     * @param enable set to false to disable debug mode or set to true to enable debug mode
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
