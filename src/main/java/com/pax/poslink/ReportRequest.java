/*
 * Carries the inputs for a report request: numeric selectors for transaction, EDC, card and
 * payment type, text filters, and a nested multi-merchant entity, plus helpers that turn names
 * into those numeric selectors. Its pack override returns the instance itself.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

/**
 * report request message
 */
public class ReportRequest extends BaseRequest<ReportRequest> {
    /**
     * -1 marks the value as unset; ReportPacker rejects any TransType of 0 or below before
     * building a message.
     */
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
    public String LastTransaction = "";
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();
    public String ECRTransID = "";
    public String HRefNum = "";

    @Override
    protected ReportRequest pack(){
       return this;
    }
    //解析EDCType
    public int ParseEDCType(String type) {
        int i = 0;
        // Compares the trimmed name with each trimmed slTrend_x entry and returns the zero-based
        // index of the first match, or -1 if none match; a null type throws, because trim is
        // called on it.
        for (i = 0; i < POSLinkCommon.slTrend_x.length; i++) {
            if (type.trim().compareTo(POSLinkCommon.slTrend_x[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    //解析CardType
    public int ParseCardType(String type) {
        return POSLinkCommon.parseCardType(type);
    }

    public int ParsePaymentType(String type) {
        return POSLinkCommon.parsePaymentTransType(type, POSLinkCommon.slTrans);
    }

    //解析TranType
    public int ParseTransType(String type) {
        int i = 0;
        for (i = 0; i < POSLinkCommon.slReportTrans.length; i++) {
            if (type.trim().compareTo(POSLinkCommon.slReportTrans[i].trim()) == 0) {
                // Returns a one-based value, so the first slReportTrans entry yields 1, which
                // passes ReportPacker's check that TransType is above 0.
                return i + 1;
            }
        }
        return -1;
    }



}
