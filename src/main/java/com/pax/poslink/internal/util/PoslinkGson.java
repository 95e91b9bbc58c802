package com.pax.poslink.internal.util;

import com.google.gson.Gson;

/**
 * The one Gson instance the library parses PJ (JSON protocol) replies with.
 */
public class PoslinkGson {

    /**
     * Gson instances are thread-safe, so one shared instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
