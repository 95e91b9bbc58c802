package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

/**
 * Makes the PosLink the library's own helpers use on Android.
 */
public class POSLinkCreator {
    public static PosLink createPoslink(Context context) {
        // Returns a new PosLink on each call. Nothing is cached or shared.
        return new PosLink(context);
    }
}
