/*
 * Plain holder of a response's timeout reversal details; every field is a public string that
 * starts empty, so an absent value reads as "" and never as null.
 */
package com.pax.poslink;

/**
 * Timeout reversal (TOR) information of a response.
 */
public class TORResponseInfo {
    public String RecordType = "";
    public String BatchNo = "";
    public String HostResponseCode = "";
    public String HostResponseMessage = "";
    public String HostReferenceNumber = "";
    public String GatewayTransactionID = "";
    public String MaskedPAN = "";
    public String OrigAmount = "";
    public String OrigTransType = "";
    public String OrigTransDateTime = "";
    public String OrigTransAuthCode = "";
    public String ReversalAuthCode = "";
    public String ReversalTimeStamp = "";
}
