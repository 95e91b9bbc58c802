/*
 * Carries a report request as public fields, where -1 or an empty string marks a value as not set,
 * along with helpers that map names to the codes the int fields hold.
 */
package com.pax.poslink;

public class ReportRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public int CardType = -1;
    public int PaymentType = -1;
    public String RecordNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ECRRefNum = "";
    public String SAFIndicator = "";
    public String ExtData = "";


    /**
     * Returns the 0-based index of the first simpleTenderTypeNames entry equal to the name once
     * both are trimmed, or -1.
     */
    public int ParseEDCType(String inputName) {
        int retVal = 0;
        for (int i = 0; i < POSLinkCommon.simpleTenderTypeNames.length; i++) {
            if (0 == inputName.trim().compareTo(POSLinkCommon.simpleTenderTypeNames[i].trim())) {
                return i;
            }
        }
        return -1;
    }
    public int ParseCardType(String inputName) {
        return POSLinkCommon.parseCardType(inputName);
    }
    public int ParsePaymentType(String inputName) {
        return POSLinkCommon.parsePaymentTransType(inputName, POSLinkCommon.paymentTransTypeNames);
    }
    /**
     * Unlike ParseEDCType this is 1-based: matching the first reportNames entry gives 1, and no
     * match gives -1.
     */
    public int ParseTransType(String inputName) {

        int i;
        for (i = 0; i < POSLinkCommon.reportNames.length; i++) {
            if (0 == inputName.trim().compareTo(POSLinkCommon.reportNames[i].trim())) {
                return i + 1;
            }
        }

        return -1;
    }

}
