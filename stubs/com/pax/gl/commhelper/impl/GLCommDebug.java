// Stand-in for the device maker's GL comm-helper library: its debug-output switch (the stand-in prints nothing).
package com.pax.gl.commhelper.impl;

public class GLCommDebug {
    public enum EDebugLevel { DEBUG_LEVEL_NONE }

    public static void setDebugLevel(EDebugLevel debugLevel) {
    }
}
