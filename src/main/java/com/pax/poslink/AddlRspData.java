/*
 * Holds the items of a payment reply's ADDLRSPDATA entry as strings that start empty, so an item
 * the reply omits reads as "" and not as null.
 */
package com.pax.poslink;

/**
 * Additional response data (ExtData ADDLRSPDATA, items separated by 0x1E in this order).
 */
public class AddlRspData {
    /**
     * PaymentUnpacker sets each field by reflection under exactly this name, in this order; if a
     * field is renamed, its item is skipped with only a logged exception.
     */
    public String ACI = "";
    public String TransID = "";
    public String CardLevelResult = "";
    public String SourceReasonCode = "";
    public String BankNetData = "";
    public String POSEntryModeChg = "";
    public String TranEditErrCode = "";
    public String DiscProcCode = "";
    public String DiscPOSEntry = "";
    public String DiscRespCode = "";
    public String POSData = "";
    public String DiscTransQualifier = "";
    public String DiscNRID = "";
    public String TrnmsnDateTime = "";
    public String OrigSTAN = "";
    public String CVVErrorCode = "";
    public String XCodeResp = "";
    public String AthNtwkID = "";
    public String TermEntryCapablt = "";
    public String POSEntryMode = "";
    public String ServCode = "";
    public String SpendQInd = "";
    public String WltID = "";
    public String LocalDateTime = "";
    public String EMVTags = "";
}
