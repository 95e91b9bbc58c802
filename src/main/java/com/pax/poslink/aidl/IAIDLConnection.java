package com.pax.poslink.aidl;

import java.util.Arrays;
import java.util.List;

/**
 * Every method reports its result as a string, never as an exception; callers compare it with the
 * constants below.
 */
public interface IAIDLConnection {
    String ERROR_BROADPOS_NOT_FOUND = "ERROR:BROADPOS NOT FOUND";
    String ERROR_JSON_ERROR = "ERROR:JSON ERROR";
    String ERROR_MULTIPLE_BROADPOS_FOUND = "ERROR:Multiple BroadPOS Found. Please specify host.";
    String ERROR_SERVICE_CONNECT_EXCEPTION = "ERROR: SERVICE CONNECT EXCEPTION";
    /**
     * Responses that match one of these are treated as failures by ProcessAIDL; the connect
     * results are not in this list.
     */
    List<String> ERROR_MSGS =
            Arrays.asList(ERROR_BROADPOS_NOT_FOUND, ERROR_JSON_ERROR, ERROR_SERVICE_CONNECT_EXCEPTION,
                    ERROR_MULTIPLE_BROADPOS_FOUND);
    /**
     * Failures that come from the BroadPOS side (app missing a service, unsupported mode, more
     * than one app); the detect-anytime listener reports them as 103.
     */
    List<String> SERVER_ERROR_MSGS =
            Arrays.asList("ERROR:BROADPOS NOT SUPPORT.", "ERROR:BroadPOS does not support this Detect mode.",
                    "ERROR:MULTIPLE BROADPOS NOT ALLOWED");
    public static final String CONNECT_SUCC = "SUCC";
    public static final String CONNECT_TIMOUT = "CONNECT TIMEOUT";

    String connect(int timeout);

    String doCommunication(String request);

    void disconnect();
}
