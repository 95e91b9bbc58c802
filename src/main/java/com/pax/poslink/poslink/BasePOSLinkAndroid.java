package com.pax.poslink.poslink;

import android.os.Build;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * The part of the Android start shared by every POSLinkAndroid.init: it runs once logging is set
 * up and records which library runs on which device.
 */
public class BasePOSLinkAndroid {
    public static void baseInit() {
        // The Build fields are read from the running device, so this line identifies the hardware
        // and OS that produced the log.
        LogStaticWrapper.getLog().v("POSLink " + AbstractPosLink.getVersion() + " init on " + Build.MANUFACTURER
                + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
    }
}
