package com.pax.poslink;

/**
 * Value added service (VAS) data of a response.
 */
public class VASResponseInfo {
    public String VASCode = "";
    /**
     * Starts as an empty array, not null.
     */
    public String[] VASData = new String[0];
    public String NDEFData = "";
}
