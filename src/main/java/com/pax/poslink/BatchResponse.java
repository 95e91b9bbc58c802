/*
 * Holds the result of a batch operation as string fields that default to empty. It covers the
 * result code and text, per-tender counts and amounts, and per-tender tip amounts and counts. It
 * also holds host identifiers and messages, SAF counts and amounts, and host-settled totals.
 * Nested TORResponseInfo, MultiMerchant, TotalTax and MerchantTotals objects are created with the
 * response, so none of them starts as null.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;

public class BatchResponse extends BaseResponse<BatchResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    /**
     * Each tender category has a count and an amount pair; the same categories repeat in the tip
     * fields below and in MerchantTotals.
     */
    public String CreditCount = "";
    public String CreditAmount = "";
    public String DebitCount = "";
    public String DebitAmount = "";
    public String EBTCount = "";
    public String EBTAmount = "";
    public String GiftCount = "";
    public String GiftAmount = "";
    public String LoyaltyCount = "";
    public String LoyaltyAmount = "";
    public String CashCount = "";
    public String CashAmount = "";
    public String CHECKCount = "";
    public String CHECKAmount = "";
    public String QRCodeCount = "";
    public String QRCodeAmount = "";

    public String Timestamp = "";
    public String TID = "";
    public String MID = "";
    public String HostTraceNum = "";
    public String BatchNum = "";
    public String AuthCode = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";
    public String ExtData = "";

    /**
     * SAF figures are split into total, uploaded, failed and deleted values, each kept as text.
     */
    public String SAFTotalCount = "";
    public String SAFTotalAmount = "";
    public String SAFUploadedCount = "";
    public String SAFUploadedAmount = "";
    public String SAFFailedCount = "";
    public String SAFFailedTotal = "";
    public String SAFDeletedCount = "";
    public String BatchFailedRefNum = "";
    public String BatchFailedCount = "";

    public TORResponseInfo TORResponseInfo = new TORResponseInfo();

    public MultiMerchant MultiMerchant = new MultiMerchant();

    public String HostSettledAmount = "";
    public String HostSettledCount = "";
    public String HostSettledReturnAmount = "";
    public String HostSettledReturnCount = "";

    /**
     * Uses the same TotalTax class that TotalTax.unpack builds. The default here is an empty
     * instance, although unpack itself returns null on malformed input.
     */
    public com.pax.poslink.TotalTax TotalTax = new com.pax.poslink.TotalTax();
    public String CreditTipAmount = "";
    public String DebitTipAmount = "";
    public String GiftTipAmount = "";
    public String LoyaltyTipAmount = "";
    public String CashTipAmount = "";
    public String QRCodeTipAmount = "";

    public String CreditTipCount = "";
    public String DebitTipCount = "";
    public String GiftTipCount = "";
    public String LoyaltyTipCount = "";
    public String CashTipCount = "";
    public String QRCodeTipCount = "";

    /**
     * Created empty with the response, so callers can read its fields without a null check.
     */
    public MerchantTotals MerchantTotals = new MerchantTotals();

    @Override
    protected void unpack(BatchResponse srcResponse) {
        // nothing is copied from the source response
    }
}
