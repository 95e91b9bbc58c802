package com.pax.poslink.entity;

/**
 * Address verification (AVS) fields of a reported transaction.
 */
public class AVSInformation {
    /**
     * Every field starts as "", never null.
     */
    public String AVSApprovalCode = "";
    public String AVSMessage = "";
    public String ZipCode = "";
    public String Address = "";
    public String Address2 = "";
}
