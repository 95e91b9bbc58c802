package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;

/**
 * Fills a PaymentResponse from the items of a T01..T15 reply:
 * [command, version, ResultCode, ResultTxt, HostInformation, TransType, AmountInformation,
 * AccountInformation, TraceInformation, AVSInformation, CommercialInformation, MOTO/eCommerce, AdditionalInformation].
 * The sub-fields of each group are separated by US (0x1F) and sit where ReportUnpacker reads them in a
 * transaction record. Sub-fields without a PaymentResponse field go to ExtData under ReportUnpacker's names.
 */
class PaymentUnpacker {

    private static final String US = "\u001F";

    // ExtData element names by group and sub-field index; null: the sub-field has a PaymentResponse field
    private static final String[] HOST_EXT = {null, null, null, null, "HostTraceNum", "BatchNum"};
    private static final String[] AMOUNT_EXT = {null, "AmountDue", "TipAmount", "CashBackAmount", "MerchantFee", "TaxAmount"};
    private static final String[] ACCOUNT_EXT = {null, "PLEntryMode", "ExpDate", "EBTType", "VoucherNum", "NewAccountNo",
            null, "PLNameOnCard", null, "CVVMessage", "PLCardPresent"};
    private static final String[] TRACE_EXT = {null, "ECRRefNum", null, "InvNum"};

    // order of the 0x1E separated items of ADDLRSPDATA
    private static final String[] ADDL_RSP_DATA = {"ACI", "TransID", "CardLevelResult", "SourceReasonCode", "BankNetData",
            "POSEntryModeChg", "TranEditErrCode", "DiscProcCode", "DiscPOSEntry", "DiscRespCode", "POSData",
            "DiscTransQualifier", "DiscNRID", "TrnmsnDateTime", "OrigSTAN", "CVVErrorCode", "XCodeResp", "AthNtwkID",
            "TermEntryCapablt", "POSEntryMode", "ServCode", "SpendQInd", "WltID", "LocalDateTime", "EMVTags"};

    /**
     * @return 0, or -1 when the reply has no result code and text
     */
    int unpack(int command, String[] items, PaymentResponse response, int tenderType) {
        // A negative result ends here, before items[2] and items[3] are read.
        if (BaseUnpacker.baseUnpack(items, 3) < 0) {
            return -1;
        }
        StringBuilder ext = new StringBuilder();
        response.ResultCode = items[2];
        response.ResultTxt = items[3];

        // Host sub-fields 0 to 3 and 7 to 10 go to fields, and 4 and 5 go to ExtData.
        String[] host = group(items, 4, HOST_EXT, ext);
        response.HostResponse = at(host, 0);
        response.Message = at(host, 1);
        response.AuthCode = at(host, 2);
        response.HostCode = at(host, 3);
        response.GatewayTransactionID = at(host, 7);
        response.HostDetailedMessage = at(host, 8);
        response.TransactionIntegrityClass = at(host, 9);
        response.RetrievalReferenceNumber = at(host, 10);

        // Index 0 goes to ApprovedAmount, 1 to 5 only to ExtData, and 6, 7 and 9 to the balance
        // fields.
        String[] amount = group(items, 6, AMOUNT_EXT, ext);
        response.ApprovedAmount = at(amount, 0);
        response.RemainingBalance = at(amount, 6);
        response.ExtraBalance = at(amount, 7);
        response.TransactionRemainingAmount = at(amount, 9);

        String[] account = group(items, 7, ACCOUNT_EXT, ext);
        response.BogusAccountNum = at(account, 0);
        // A known code becomes its name, and an unknown code stays as it was sent.
        response.CardType = cardTypeName(at(account, 6));
        response.CvResponse = at(account, 8);
        response.GiftCardType = at(account, 11);
        response.DebitAccountType = at(account, 12);

        String[] trace = group(items, 8, TRACE_EXT, ext);
        response.RefNum = at(trace, 0);
        response.Timestamp = at(trace, 2);

        // Only index 0 is read. The empty name array writes nothing to ExtData.
        response.AvsResponse = at(group(items, 9, new String[0], ext), 0);

        // Items are KEY=VALUE pairs split on US, and a pair without '=' is skipped. A missing item
        // 12 gives "", which splits to one empty string and sets nothing.
        for (String tag : at(items, 12).split(US)) {
            int split = tag.indexOf('=');
            if (split < 0) {
                continue;
            }
            String key = tag.substring(0, split);
            String value = tag.substring(split + 1);
            // This runs after the host group, so a TIC pair overrides host index 9.
            if ("TIC".equals(key)) {
                response.TransactionIntegrityClass = value;
            } else if ("ADDLRSPDATA".equals(key)) {
                // Items past the 25 known names are ignored. With fewer items, the later fields
                // keep their values.
                String[] records = value.split("\u001E");
                for (int i = 0; i < records.length && i < ADDL_RSP_DATA.length; i++) {
                    setField(response.AddlRspData, ADDL_RSP_DATA[i], records[i]);
                }
            } else {
                // The chain stops at the first call that returns true, and FleetCard is tried
                // last. Either way, the pair is also written to ExtData.
                if (!BaseUnpacker.setObjectValue(key, value, response.Restaurant)
                        && !BaseUnpacker.setObjectValue(key, value, response.MultiMerchant)
                        && !BaseUnpacker.setObjectValue(key, value, response.CardInfo)
                        && !BaseUnpacker.setObjectValue(key, value, response.PaymentTransInfo)
                        && !BaseUnpacker.setObjectValue(key, value, response.PaymentEmvTag)) {
                    BaseUnpacker.setObjectValue(key, value, response.FleetCard);
                }
                element(ext, key, value);
            }
        }
        // Copied after the loop, so it reflects any EdcType the loop set.
        response.EDCType = response.PaymentTransInfo.EdcType;
        response.ExtData = ext.toString();
        return 0;
    }

    /**
     * Splits items[index] on US and writes the sub-fields named in extNames to ExtData.
     */
    private static String[] group(String[] items, int index, String[] extNames, StringBuilder ext) {
        // The -1 limit keeps trailing empty sub-fields, so indices do not shift. For example, "A"
        // US US splits into 3 items: "A", "" and "".
        String[] sub = at(items, index).split(US, -1);
        for (int i = 0; i < extNames.length && i < sub.length; i++) {
            // Null names and empty values write nothing to ExtData.
            if (extNames[i] != null && sub[i].length() > 0) {
                element(ext, extNames[i], sub[i]);
            }
        }
        return sub;
    }

    private static String at(String[] values, int index) {
        // An index past the end gives "", so short replies leave fields empty instead of throwing.
        return index < values.length ? values[index] : "";
    }

    private static void element(StringBuilder ext, String name, String value) {
        // & is escaped first, so the entities added next are not escaped again. For example,
        // "a<b&c" becomes "a&lt;b&amp;c".
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        ext.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }

    /**
     * The card type code ("01" …) as its name ("VISA" …); an unknown code is kept as it is.
     */
    private static String cardTypeName(String code) {
        // cardTypeCodes and cardTypeNames are read as parallel arrays: name i belongs to code i.
        for (int i = 0; i < POSLinkCommon.cardTypeCodes.length; i++) {
            if (POSLinkCommon.cardTypeCodes[i].equals(code)) {
                return POSLinkCommon.cardTypeNames[i];
            }
        }
        return code;
    }

    /**
     * Sets a public String field by name. Any failure is logged, and unpacking goes on.
     */
    private static void setField(Object target, String name, String value) {
        try {
            target.getClass().getField(name).set(target, value);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }
}
