package com.pax.poslink.broadpos;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the "code" extra of a BroadPOS broadcast to the code reported in {@link ReceiverResult};
 * a code not in the map is reported as -1. The project holds no list of BroadPOS broadcast codes,
 * so the map starts empty.
 */
class ReceiverResultCode {
    /**
     * Static and mutable: an entry added at run time affects every later lookup.
     */
    static final Map<Integer, Integer> codeMap = new HashMap<>();
}
