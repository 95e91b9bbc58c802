/*
 * A mutable payment request whose public fields start unset (-1 for the two type codes, empty
 * strings otherwise), plus two helpers that turn a tender or transaction name into its index in
 * shared name tables.
 */
package com.pax.poslink;

public class PaymentRequest {

    public int TenderType = -1;
    public int TransType = -1;
    public String Amount = "";
    public String CashBackAmt = ""; // PAX_TRANSDATA_TRANSINFO_CASHBACK_AMOUNT
    public String ClerkID = ""; // PAX_TRANSDATA_TRANSINFO_CLERK_ID
    public String Zip = "";
    public String TipAmt = ""; // PAX_TRANSDATA_TRANSINFO_TIP_AMOUNT
    public String TaxAmt = "";  // PAX_TRANSDATA_TRANSINFO_TAX_AMOUNT
    public String Street = "";
    public String Street2 = "";
    public String SurchargeAmt = ""; // PAX_TRANSDATA_TRANSINFO_SURCHARGE_AMOUNT
    public String ServerID = "";  // PAX_TRANSDATA_TRANSINFO_SERVER_ID
    public String AutoSubmit = ""; // PAX_TRANSDATA_TRANSINFO_AUTOSUBMIT_YES_NO
    public String PONum = "";  // PAX_TRANSDATA_TRANSINFO_PO_NO
    public String OrigRefNum = "";
    public String Misc3Amt = ""; //PAX_TRANSDATA_TRANSINFO_MISC3_AMOUNT
    public String Misc2Amt = ""; //PAX_TRANSDATA_TRANSINFO_MISC2_AMOUNT
    public String Misc1Amt = ""; //PAX_TRANSDATA_TRANSINFO_MISC1_AMOUNT
    public String MerchantKey = "";
    public String InvNum = ""; //PAX_TRANSDATA_TRANSINFO_INVOICE_NO
    public String ECRRefNum = "";  // PAX_TRANSDATA_TRANSINFO_ECR_REF_NUM
    public String ECRTransID = ""; // PAX_TRANSDATA_TRANSINFO_ECR_TRANS_NUM
    public String OrigECRRefNum = "";
    public String AuthCode = "";
    public String ExtData = ""; //PAX_TRANSDATA_TRANSINFO_EXTDATA
    public String FuelAmt = "";

    /**
     * Linear, case-sensitive search of the tender names after trimming both sides; returns the
     * index or -1, e.g. " CREDIT " gives 1, "EBT" gives 9 and "credit" gives -1. A null name
     * throws NullPointerException.
     */
    public int ParseTenderType(String strTenderType) {
        for (int i = 0; i < POSLinkCommon.tenderTypeNames.length; i++) {
            if (strTenderType.trim().compareTo(POSLinkCommon.tenderTypeNames[i].trim()) == 0) {
                return i;
            }
        }

        return -1;
    }

    public int ParseTransType(String strTransType) {
        // Same trimmed, case-sensitive match against the payment transaction names, e.g. "AUTH"
        // gives 1 and "SALE" gives 2.
        return POSLinkCommon.parsePaymentTransType(strTransType, POSLinkCommon.paymentTransTypeNames);
    }
}
