/*
 * Unpacks a report reply, already split into an array of strings, into a ReportResponse, driven by
 * three static tables. unpackReport first uses one indexMap row to place the input strings into 30
 * numbered slots. It then splits each slot on the 0x1F separator or on '=' and walks fieldSpecs,
 * where each row picks a slot or sub-field, reformats it through a FieldFormat branch, and either
 * sets a named response field or appends an XML element to the ExtData or TransTotal document.
 * Per-type counts and net amounts are summed from the totals, and key=value pairs in slot 17 go to
 * the sub-responses and ExtData. Both documents are then serialized, and their root tags are
 * stripped to give plain strings. The fields member is replaced on every call, so two threads
 * calling unpackReport on one instance would overwrite each other's slots.
 */
package com.pax.poslink;

import static com.pax.poslink.POSLinkCommon.FieldFormat.ACCTNUM;
import static com.pax.poslink.POSLinkCommon.FieldFormat.BALANCE;
import static com.pax.poslink.POSLinkCommon.FieldFormat.CARDTYPE;
import static com.pax.poslink.POSLinkCommon.FieldFormat.COPY;
import static com.pax.poslink.POSLinkCommon.FieldFormat.EDCTYPE;
import static com.pax.poslink.POSLinkCommon.FieldFormat.PAYMENTTYPE;
import static com.pax.poslink.POSLinkCommon.FieldFormat.REPORTTOTAL;
import static com.pax.poslink.POSLinkCommon.FieldFormat.TIMESTAMP;
import static com.pax.poslink.POSLinkCommon.FieldFormat.USS;

import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.util.PaxStringUtil;

/**
 * The only per-instance state is the fields member. The tables are static and shared by every
 * instance, so editing a table changes parsing for all of them.
 */
class ReportParser {
    /**
     * Replaced by a new ReportFields at the start of each unpackReport call and filled with the
     * first 30 slot strings, so it holds only the slots of the latest call. It is null until the
     * first call.
     */
    private ReportFields fields = null;
    /**
     * Maps keys found in the slot 17 key=value list to the element names written into ExtData; for
     * example, TABLE=5 becomes <TableNum>5</TableNum>. TIC and ADDLRSPDATA are listed so that
     * containsKey matches them, but unpackReport routes those two to response fields instead of
     * ExtData. A key that is not in the map is written under its own text.
     */
    private static final Map<String, String> tagNames = MapBuilder.<String, String>create()
            .put("TABLE", "TableNum")
            .put("GUEST", "GuestNum")
            .put("TICKET", "TicketNum")
            .put("DISAMT", "DisamtNum")
            .put("CHGAMT", "ChgamtNum")
            .put("SIGNSTATUS", "SignStatusNum")
            .put("FPS", "FPSOffline")
            .put("FPSSIGN", "FPSSignStatusNum")
            .put("FPSRECEIPT", "FPSReceiptModeNum")
            .put("REPORTSTATUS", "ReportStatusNum")
            .put("TOKEN", "Token")
            .put("ADDLRSPDATA", "AddlRspData")
            .put("MM_NAME", "MM_Name")
            .put("HOSTECHODATA", "HostEchoData")
            .put("VALCODE", "ValCode")
            .put("USERLANGUAGESTATUS", "UserLanguageStatus")
            .put("GLOBALUID", "GlobalUID")
            .put("TIC", "TIC")
            .toMap();

    /**
     * Element names for ExtData and TransTotal, looked up by fieldSpecs target index through
     * getFieldName. Positions 0 to 144 line up with the target numbers, so target 3 is
     * CreditSaleCount and target 144 is Line. Targets above 144 have no name here; every row using
     * them has a 0 in the ExtData column and goes through setFieldByIndex instead. Inserting or
     * removing a name shifts every later element name.
     */
    static String[] fieldNames = { "ResultCode", "ResultTxt", "EDCType", "CreditSaleCount", "CreditSaleAmount",
            "CreditForcedCount", "CreditForcedAmount", "CreditReturnCount", "CreditReturnAmount", "CreditAuthCount",
            "CreditAuthAmount", "CreditPostAuthCount", "CreditPostAuthAmount", "CreditVoidCount", "CreditVoidAmount",
            "DebitSaleCount", "DebitSaleAmount", "DebitReturnCount", "DebitReturnAmount", "EBTSaleCount",
            "EBTSaleAmount", "EBTReturnCount", "EBTReturnAmount", "EBTWithdrawalCount", "EBTWithdrawalAmount",
            "EBTVoidCount", "EBTVoidAmount", "GiftSaleCount", "GiftSaleAmount", "GiftAuthCount", "GiftAuthAmount",
            "GiftPostAuthCount", "GiftPostAuthAmount", "GiftActivateCount", "GiftActivateAmount", "GiftIssueCount",
            "GiftIssueAmount", "GiftReloadCount", "GiftReloadAmount", "GiftReturnCount", "GiftReturnAmount",
            "GiftForcedCount", "GiftForcedAmount", "GiftCashoutCount", "GiftCashoutAmount", "GiftDeactivateCount",
            "GiftDeactivateAmount", "GiftVoidCount", "GiftVoidAmount", "GiftAdjustCount", "GiftAdjustAmount",
            "LoyaltyRedeemCount", "LoyaltyRedeemAmount", "LoyaltyIssueCount", "LoyaltyIssueAmount",
            "LoyaltyReloadCount", "LoyaltyReloadAmount", "LoyaltyReturnCount", "LoyaltyReturnAmount",
            "LoyaltyForcedCount", "LoyaltyForcedAmount", "LoyaltyActivateCount", "LoyaltyActivateAmount",
            "LoyaltyDectivateCount", "LoyaltyDeactivateAmount", "LoyaltyVoidCount", "LoyaltyVoidAmount",
            "CashSaleCount", "CashSaleAmount", "CashReturnCount", "CashReturnAmount", "CashVoidCount", "CashVoidAmount",
            "CheckSaleCount", "CheckSaleAmount", "CheckAdjustCount", "CheckAdjustAmount", "CheckVoidCount",
            "CheckVoidAmount", "TotalRecord", "RecordNumber", "PaymentType", "OrigPaymentType", "HostTraceNum",
            "BatchNum", "AuthCode", "HostCode", "HostResponse", "Message", "ApprovedAmount", "RemainingBalance",
            "ExtraBalance", "BogusAccountNum", "CardType", "CvResponse", "RefNum", "ECRRefNum", "Timestamp", "ClerkID",
            "ShiftID", "ReportType", "CreditCount", "CreditAmount", "DebitCount", "DebitAmount", "EBTCount",
            "EBTAmount", "GiftCount", "GiftAmount", "LoyaltyCount", "LoyaltyAmount", "CashCount", "CashAmount",
            "CHECKCount", "CHECKAmount", "PLEntryMode", "PLNameOnCard", "PLCardPresent", "PLZip", "PLPONumber",
            "PLCustCode", "AmountDue", "TipAmount", "CashBackAmount", "MerchantFee", "TaxAmount", "ExpDate", "EBTType",
            "VoucherNum", "NewAccountNo", "CVVMessage", "CheckSaleType", "CheckRoutingNum", "CheckNum", "CheckType",
            "CheckIDType", "CheckIDValue", "Birth", "PhoneNum", "TaxExempt", "TaxExemptID", "TableNum", "GuestNum",
            "TicketNum", "Line" };

    /**
     * One row per reply layout, chosen by the caller's indexMapRow; entry l gives the slot that
     * readString[l] is copied into. The rows at even positions hold only -1, so every slot stays
     * empty and every decoded value comes out blank. For row 1, readString[0..5] fill slots 0 to 5
     * and readString[6] fills slot 17. Input strings past the row's length are dropped, and slots
     * the row never names stay empty.
     */
    static int[][] indexMap = { { -1 }, { 0, 1, 2, 3, 4, 5, 17 }, { -1 }, { 0, 1, 2, 3, 6, 7, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27 }, { -1 }, { 0, 1, 2, 3, 8, 4, 9, 11, 12, 13 }, { -1 }, { 0, 1, 2, 3, 18, 19, 20, 21 }, { -1 }, { 0, 1, 2, 3, 22, 23, 21, 24 }, { -1 }, { 0, 1, 2, 3, 25, 26 }, { -1 }, { 0, 1, 2, 3, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27, 28, 29 } };

    // Each row: target index, slot, sub index, field type ordinal, goes to ExtData, enabled, extra slot, extra sub index
    static int[][] fieldSpecs = { { 0, 2, -1, COPY.ordinal(), 0, 1, -1, -1 }, // ResultCode
            { 1, 3, -1, COPY.ordinal(), 0, 1, -1, -1 }, // ResultTxt
            { 2, 4, -1, EDCTYPE.ordinal(), 0, 1, -1, -1 }, // EDCType
            { 3, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditSaleCount
            { 4, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditSaleAmount
            { 5, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditForcedCount
            { 6, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditForcedAmount
            { 7, 5, 4, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditReturnCount
            { 8, 5, 5, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditReturnAmount
            { 9, 5, 6, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditAuthCount
            { 10, 5, 7, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditAuthAmount
            { 11, 5, 8, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditPostAuthCount
            { 12, 5, 9, REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // CreditPostAuthAmount
            { 13, 5, 10, REPORTTOTAL.ordinal(), 1, 0, 0, 1 }, // CreditVoidCount
            { 14, 5, 11, REPORTTOTAL.ordinal(), 1, 0, 0, 1 }, // CreditVoidAmount
            { 15, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // DebitSaleCount
            { 16, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // DebitSaleAmount
            { 17, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // DebitReturnCount
            { 18, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // DebitReturnAmount
            { 19, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTSaleCount
            { 20, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTSaleAmount
            { 21, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTReturnCount
            { 22, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTReturnAmount
            { 23, 5, 4, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTWithdrawalCount
            { 24, 5, 5, REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // EBTWithdrawalAmount
            { 25, 5, 6, REPORTTOTAL.ordinal(), 1, 0, 2, 4 }, // EBTVoidCount
            { 26, 5, 7, REPORTTOTAL.ordinal(), 1, 0, 2, 4 }, // EBTVoidAmount
            { 27, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftSaleCount
            { 28, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftSaleAmount
            { 29, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftAuthCount
            { 30, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftAuthAmount
            { 31, 5, 4, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftPostAuthCount
            { 32, 5, 5, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftPostAuthAmount
            { 33, 5, 6, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftActivateCount
            { 34, 5, 7, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftActivateAmount
            { 35, 5, 8, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftIssueCount
            { 36, 5, 9, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftIssueAmount
            { 37, 5, 10, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftReloadCount
            { 38, 5, 11, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftReloadAmount
            { 39, 5, 12, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftReturnCount
            { 40, 5, 13, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftReturnAmount
            { 41, 5, 14, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftForcedCount
            { 42, 5, 15, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftForcedAmount
            { 43, 5, 16, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftCashoutCount
            { 44, 5, 17, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftCashoutAmount
            { 45, 5, 18, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftDeactivateCount
            { 46, 5, 19, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftDeactivateAmount
            { 47, 5, 20, REPORTTOTAL.ordinal(), 1, 0, 3, 5 }, // GiftVoidCount
            { 48, 5, 21, REPORTTOTAL.ordinal(), 1, 0, 3, 5 }, // GiftVoidAmount
            { 49, 5, 20, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftAdjustCount
            { 50, 5, 21, REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // GiftAdjustAmount
            { 51, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyRedeemCount
            { 52, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyRedeemAmount
            { 53, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyIssueCount
            { 54, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyIssueAmount
            { 55, 5, 4, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyReloadCount
            { 56, 5, 5, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyReloadAmount
            { 57, 5, 6, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyReturnCount
            { 58, 5, 7, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyReturnAmount
            { 59, 5, 8, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyForcedCount
            { 60, 5, 9, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyForcedAmount
            { 61, 5, 10, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyActivateCount
            { 62, 5, 11, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyActivateAmount
            { 63, 5, 12, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyDectivateCount
            { 64, 5, 13, REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // LoyaltyDeactivateAmount
            { 65, 5, 14, REPORTTOTAL.ordinal(), 1, 0, 4, 6 }, // LoyaltyVoidCount
            { 66, 5, 15, REPORTTOTAL.ordinal(), 1, 0, 4, 6 }, // LoyaltyVoidAmount
            { 67, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // CashSaleCount
            { 68, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // CashSaleAmount
            { 69, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // CashReturnCount
            { 70, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // CashReturnAmount
            { 71, 5, 4, REPORTTOTAL.ordinal(), 1, 0, 5, 7 }, // CashVoidCount
            { 72, 5, 5, REPORTTOTAL.ordinal(), 1, 0, 5, 7 }, // CashVoidAmount
            { 73, 5, 0, REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // CheckSaleCount
            { 74, 5, 1, REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // CheckSaleAmount
            { 75, 5, 2, REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // CheckAdjustCount
            { 76, 5, 3, REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // CheckAdjustAmount
            { 77, 5, 4, REPORTTOTAL.ordinal(), 1, 0, 6, 3 }, // CheckVoidCount
            { 78, 5, 5, REPORTTOTAL.ordinal(), 1, 0, 6, 3 }, // CheckVoidAmount
            { 79, 6, -1, COPY.ordinal(), 0, 1, -1, -1 }, // TotalRecord
            { 80, 7, -1, COPY.ordinal(), 0, 1, -1, -1 }, // RecordNumber
            { 81, 9, -1, PAYMENTTYPE.ordinal(), 0, 1, -1, -1 }, // PaymentType
            { 82, 10, -1, PAYMENTTYPE.ordinal(), 0, 1, -1, -1 }, // OrigPaymentType
            { 83, 8, 4, COPY.ordinal(), 0, 1, -1, -1 }, // HostTraceNum
            { 84, 24, -1, TIMESTAMP.ordinal(), 0, 1, 8, 5 }, // BatchNum
            { 85, 8, 2, COPY.ordinal(), 0, 1, -1, -1 }, // AuthCode
            { 86, 8, 3, COPY.ordinal(), 0, 1, -1, -1 }, // HostCode
            { 87, 8, 0, COPY.ordinal(), 0, 1, -1, -1 }, // HostResponse
            { 88, 8, 1, COPY.ordinal(), 0, 1, -1, -1 }, // Message
            { 178, 8, 6, COPY.ordinal(), 0, 1, -1, -1 }, // TransactionIdentifier
            { 207, 8, 7, COPY.ordinal(), 0, 1, -1, -1 }, // GatewayTransactionID
            { 208, 8, 8, COPY.ordinal(), 0, 1, -1, -1 }, // HostDetailedMessage
            { 206, 8, 9, COPY.ordinal(), 0, 1, -1, -1 }, // TransactionIntegrityClass
            { 209, 8, 10, COPY.ordinal(), 0, 1, -1, -1 }, // RetrievalReferenceNumber
            { 212, 8, 11, COPY.ordinal(), 0, 1, -1, -1 }, // IssuerResponseCode
            { 89, 11, 0, COPY.ordinal(), 0, 1, -1, -1 }, // ApprovedAmount
            { 90, 11, 6, BALANCE.ordinal(), 0, 1, -1, -1 }, // RemainingBalance
            { 91, 11, 7, BALANCE.ordinal(), 0, 1, -1, -1 }, // ExtraBalance
            { 92, 12, 0, ACCTNUM.ordinal(), 0, 1, 16, 2 }, // BogusAccountNum
            { 93, 12, 6, CARDTYPE.ordinal(), 0, 1, -1, -1 }, // CardType
            { 94, 12, 8, COPY.ordinal(), 0, 1, -1, -1 }, // CvResponse
            { 95, 13, 0, COPY.ordinal(), 0, 1, -1, -1 }, // RefNum
            { 96, 13, 1, COPY.ordinal(), 0, 1, -1, -1 }, // ECRRefNum
            { 177, 13, 3, COPY.ordinal(), 0, 1, -1, -1 }, // InvNum
            { 210, 13, 4, COPY.ordinal(), 0, 1, -1, -1 }, // PaymentService2000
            { 211, 13, 5, COPY.ordinal(), 0, 1, -1, -1 }, // AuthorizationResponse
            { 213, 13, 6, COPY.ordinal(), 0, 1, -1, -1 }, // ECRTransID
            { 97, 21, -1, TIMESTAMP.ordinal(), 0, 1, 13, 2 }, // Timestamp
            { 98, 14, 0, COPY.ordinal(), 0, 1, -1, -1 }, // ClerkID
            { 99, 14, 1, COPY.ordinal(), 0, 1, -1, -1 }, // ShiftID
            { 100, 20, -1, COPY.ordinal(), 0, 1, -1, -1 }, // ReportType
            { 101, 22, 0, COPY.ordinal(), 0, 1, -1, -1 }, // CreditCount
            { 102, 23, 0, COPY.ordinal(), 0, 1, -1, -1 }, // CreditAmount
            { 103, 22, 1, COPY.ordinal(), 0, 1, -1, -1 }, // DebitCount
            { 104, 23, 1, COPY.ordinal(), 0, 1, -1, -1 }, // DebitAmount
            { 105, 22, 2, COPY.ordinal(), 0, 1, -1, -1 }, // EBTCount
            { 106, 23, 2, COPY.ordinal(), 0, 1, -1, -1 }, // EBTAmount
            { 107, 22, 3, COPY.ordinal(), 0, 1, -1, -1 }, // GiftCount
            { 108, 23, 3, COPY.ordinal(), 0, 1, -1, -1 }, // GiftAmount
            { 109, 22, 4, COPY.ordinal(), 0, 1, -1, -1 }, // LoyaltyCount
            { 110, 23, 4, COPY.ordinal(), 0, 1, -1, -1 }, // LoyaltyAmount
            { 111, 22, 5, COPY.ordinal(), 0, 1, -1, -1 }, // CashCount
            { 112, 23, 5, COPY.ordinal(), 0, 1, -1, -1 }, // CashAmount
            { 113, 22, 6, COPY.ordinal(), 0, 1, -1, -1 }, // CHECKCount
            { 114, 23, 6, COPY.ordinal(), 0, 1, -1, -1 }, // CHECKAmount
            { 115, 12, 1, COPY.ordinal(), 1, 1, -1, -1 }, // PLEntryMode
            { 116, 12, 7, COPY.ordinal(), 1, 1, -1, -1 }, // PLNameOnCard
            { 117, 12, 10, COPY.ordinal(), 1, 1, -1, -1 }, // PLCardPresent
            { 193, 12, 11, COPY.ordinal(), 0, 1, -1, -1 }, // GiftCardType
            { 194, 12, 12, COPY.ordinal(), 0, 1, -1, -1 }, // DebitAccountType
            { 118, 16, 9, COPY.ordinal(), 1, 1, -1, -1 }, // PLZip
            { 119, 15, 0, COPY.ordinal(), 1, 1, -1, -1 }, // PLPONumber
            { 120, 15, 1, COPY.ordinal(), 1, 1, -1, -1 }, // PLCustCode
            { 121, 11, 1, COPY.ordinal(), 1, 1, -1, -1 }, // AmountDue
            { 122, 11, 2, COPY.ordinal(), 1, 1, -1, -1 }, // TipAmount
            { 123, 11, 3, COPY.ordinal(), 1, 1, -1, -1 }, // CashBackAmount
            { 124, 11, 4, COPY.ordinal(), 1, 1, -1, -1 }, // MerchantFee
            { 125, 11, 5, COPY.ordinal(), 1, 1, -1, -1 }, // TaxAmount
            { 192, 11, 9, COPY.ordinal(), 0, 1, -1, -1 }, // TransactionRemainingAmount
            { 126, 12, 2, COPY.ordinal(), 1, 1, -1, -1 }, // ExpDate
            { 127, 12, 3, COPY.ordinal(), 1, 1, -1, -1 }, // EBTType
            { 128, 12, 4, COPY.ordinal(), 1, 1, -1, -1 }, // VoucherNum
            { 129, 12, 5, COPY.ordinal(), 1, 1, -1, -1 }, // NewAccountNo
            { 130, 12, 9, COPY.ordinal(), 1, 1, -1, -1 }, // CVVMessage
            { 131, 16, 0, COPY.ordinal(), 1, 1, -1, -1 }, // CheckSaleType
            { 132, 16, 1, COPY.ordinal(), 1, 1, -1, -1 }, // CheckRoutingNum
            { 133, 16, 3, COPY.ordinal(), 1, 1, -1, -1 }, // CheckNum
            { 134, 16, 4, COPY.ordinal(), 1, 1, -1, -1 }, // CheckType
            { 135, 16, 5, COPY.ordinal(), 1, 1, -1, -1 }, // CheckIDType
            { 136, 16, 6, COPY.ordinal(), 1, 1, -1, -1 }, // CheckIDValue
            { 137, 16, 7, COPY.ordinal(), 1, 1, -1, -1 }, // Birth
            { 138, 16, 8, COPY.ordinal(), 1, 1, -1, -1 }, // PhoneNum
            { 139, 15, 2, COPY.ordinal(), 1, 1, -1, -1 }, // TaxExempt
            { 140, 15, 3, COPY.ordinal(), 1, 1, -1, -1 }, // TaxExemptID
            { 144, 19, -1, USS.ordinal(), 1, 1, -1, -1 }, // Line
            { 145, 25, 0, COPY.ordinal(), 0, 1, -1, -1 }, // VisaCount
            { 146, 25, 1, COPY.ordinal(), 0, 1, -1, -1 }, // MasterCardCount
            { 147, 25, 2, COPY.ordinal(), 0, 1, -1, -1 }, // AMEXCount
            { 148, 25, 3, COPY.ordinal(), 0, 1, -1, -1 }, // DinersCount
            { 149, 25, 4, COPY.ordinal(), 0, 1, -1, -1 }, // DiscoverCount
            { 150, 25, 5, COPY.ordinal(), 0, 1, -1, -1 }, // JCBCount
            { 151, 25, 6, COPY.ordinal(), 0, 1, -1, -1 }, // enRouteCount
            { 152, 25, 7, COPY.ordinal(), 0, 1, -1, -1 }, // ExtendedCount
            { 161, 25, 8, COPY.ordinal(), 0, 1, -1, -1 }, // VisaFleetCount
            { 162, 25, 9, COPY.ordinal(), 0, 1, -1, -1 }, // MasterCardFleetCount
            { 163, 25, 10, COPY.ordinal(), 0, 1, -1, -1 }, // FleetOneCount
            { 164, 25, 11, COPY.ordinal(), 0, 1, -1, -1 }, // FleetwideCount
            { 165, 25, 12, COPY.ordinal(), 0, 1, -1, -1 }, // FuelmanCount
            { 166, 25, 13, COPY.ordinal(), 0, 1, -1, -1 }, // GascardCount
            { 167, 25, 14, COPY.ordinal(), 0, 1, -1, -1 }, // VoyagerCount
            { 168, 25, 15, COPY.ordinal(), 0, 1, -1, -1 }, // WrightExpressCount
            { 153, 26, 0, COPY.ordinal(), 0, 1, -1, -1 }, // VisaAmount
            { 154, 26, 1, COPY.ordinal(), 0, 1, -1, -1 }, // MasterCardAmount
            { 155, 26, 2, COPY.ordinal(), 0, 1, -1, -1 }, // AMEXAmount
            { 156, 26, 3, COPY.ordinal(), 0, 1, -1, -1 }, // DinersAmount
            { 157, 26, 4, COPY.ordinal(), 0, 1, -1, -1 }, // DiscoverAmount
            { 158, 26, 5, COPY.ordinal(), 0, 1, -1, -1 }, // JCBAmount
            { 159, 26, 6, COPY.ordinal(), 0, 1, -1, -1 }, // enRouteAmount
            { 160, 26, 7, COPY.ordinal(), 0, 1, -1, -1 }, // ExtendedAmount
            { 169, 26, 8, COPY.ordinal(), 0, 1, -1, -1 }, // VisaFleetAmount
            { 170, 26, 9, COPY.ordinal(), 0, 1, -1, -1 }, // MasterCardFleetAmount
            { 171, 26, 10, COPY.ordinal(), 0, 1, -1, -1 }, // FleetOneAmount
            { 172, 26, 11, COPY.ordinal(), 0, 1, -1, -1 }, // FleetwideAmount
            { 173, 26, 12, COPY.ordinal(), 0, 1, -1, -1 }, // FuelmanAmount
            { 174, 26, 13, COPY.ordinal(), 0, 1, -1, -1 }, // GascardAmount
            { 175, 26, 14, COPY.ordinal(), 0, 1, -1, -1 }, // VoyagerAmount
            { 176, 26, 15, COPY.ordinal(), 0, 1, -1, -1 }, // WrightExpressAmount
            { 179, 27, 0, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.RecordType
            { 180, 27, 1, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.ReversalTimeStamp
            { 181, 27, 2, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.HostResponseCode
            { 182, 27, 3, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.HostResponseMessage
            { 183, 27, 4, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.HostReferenceNumber
            { 184, 27, 5, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.GatewayTransactionID
            { 185, 27, 6, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.OrigAmount
            { 186, 27, 7, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.MaskedPAN
            { 187, 27, 8, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.BatchNo
            { 188, 27, 9, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.ReversalAuthCode
            { 189, 27, 10, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.OrigTransType
            { 190, 27, 11, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.OrigTransDateTime
            { 191, 27, 12, COPY.ordinal(), 0, 1, -1, -1 }, // TORResponseInfo.OrigTransAuthCode
            { 195, 28, 0, COPY.ordinal(), 0, 1, -1, -1 }, // AVSInformation.AVSApprovalCode
            { 196, 28, 1, COPY.ordinal(), 0, 1, -1, -1 }, // AVSInformation.AVSMessage
            { 197, 28, 2, COPY.ordinal(), 0, 1, -1, -1 }, // AVSInformation.ZipCode
            { 198, 28, 3, COPY.ordinal(), 0, 1, -1, -1 }, // AVSInformation.Address
            { 199, 28, 4, COPY.ordinal(), 0, 1, -1, -1 }, // AVSInformation.Address2
            { 200, 29, 0, COPY.ordinal(), 0, 1, -1, -1 }, // MOTOECommerce.MOTOECommerceMode
            { 201, 29, 1, COPY.ordinal(), 0, 1, -1, -1 }, // MOTOECommerce.TransactionType
            { 202, 29, 2, COPY.ordinal(), 0, 1, -1, -1 }, // MOTOECommerce.SecureType
            { 203, 29, 3, COPY.ordinal(), 0, 1, -1, -1 }, // MOTOECommerce.OrderNumber
            { 204, 29, 4, COPY.ordinal(), 0, 1, -1, -1 }, // MOTOECommerce.Installments
            { 205, 29, 5, COPY.ordinal(), 0, 1, -1, -1 } }; // MOTOECommerce.CurrentInstallment

    /**
     * Named holders for the slot strings, filled by unpackReport right after step 1. size()
     * reports 32, two more than the 30 slot fields, and that value sets the length of the working
     * slot array. indexMap never names slot 30 or 31, so those two entries stay empty and are not
     * mirrored here.
     */
    class ReportFields {
        public String slot0;
        public String slot1;
        public String slot2;
        public String slot3;
        public String slot4;
        public String slot5;
        public String slot6;
        public String slot7;
        public String slot8;
        public String slot9;
        public String slot10;
        public String slot11;
        public String slot12;
        public String slot13;
        public String slot14;
        public String slot15;
        public String slot16;
        public String slot17;
        public String slot18;
        public String slot19;
        public String slot20;
        public String slot21;
        public String slot22;
        public String slot23;
        public String slot24;
        public String slot25;
        public String slot26;
        public String slot27;
        public String slot28;
        public String slot29;

        public int size() {
            return 32;
        }
    }

    /**
     * Hands one key=value pair to each sub-response in turn and stops at the first whose setObjectValue
     * returns true. Restaurant therefore wins over MultiMerchant, and so on down to FleetCard, if
     * two of them accept the same key. The pair is still written to ExtData by the caller whatever
     * the result.
     */
    private void applyToSubResponses(String field, String value, ReportResponse response) {
        if (BaseUnpacker.setObjectValue(field, value, response.Restaurant))
            return;
        if (BaseUnpacker.setObjectValue(field, value, response.MultiMerchant))
            return;
        if (BaseUnpacker.setObjectValue(field, value, response.CardInfo))
            return;
        if (BaseUnpacker.setObjectValue(field, value, response.ReportTransInfo))
            return;
        if (BaseUnpacker.setObjectValue(field, value, response.ReportEmvTag))
            return;
        BaseUnpacker.setObjectValue(field, value, response.FleetCard);
    }

    /**
     * Splits the ADDLRSPDATA value on the 0x1E separator and stores the pieces by position into
     * response.AddlRspData: position 0 goes to ACI, position 1 to TransID, and so on up to
     * position 24 as EMVTags. A value with no separator, including the empty string, is taken
     * whole as ACI.
     */
    private void parseAddlRspData(String addlRspData, ReportResponse response) {
        // The separator is a single control character; String.split treats it as a literal because
        // it is not a regex metacharacter.
        String splitTag = "\u001E";
        if (addlRspData.contains(splitTag)) {
            // String.split drops trailing empty pieces. A value of A, separator, B, separator,
            // separator assigns only ACI and TransID, and the later AddlRspData fields keep what
            // they held before. Pieces past position 24 match no case and are ignored.
            String[] strList = addlRspData.split(splitTag);
            for (int i = 0; i < strList.length; i++) {
                switch (i) {
                case 0:
                    response.AddlRspData.ACI = strList[i];
                    break;
                case 1:
                    response.AddlRspData.TransID = strList[i];
                    break;
                case 2:
                    response.AddlRspData.CardLevelResult = strList[i];
                    break;
                case 3:
                    response.AddlRspData.SourceReasonCode = strList[i];
                    break;
                case 4:
                    response.AddlRspData.BankNetData = strList[i];
                    break;
                case 5:
                    response.AddlRspData.POSEntryModeChg = strList[i];
                    break;
                case 6:
                    response.AddlRspData.TranEditErrCode = strList[i];
                    break;
                case 7:
                    response.AddlRspData.DiscProcCode = strList[i];
                    break;
                case 8:
                    response.AddlRspData.DiscPOSEntry = strList[i];
                    break;
                case 9:
                    response.AddlRspData.DiscRespCode = strList[i];
                    break;
                case 10:
                    response.AddlRspData.POSData = strList[i];
                    break;
                case 11:
                    response.AddlRspData.DiscTransQualifier = strList[i];
                    break;
                case 12:
                    response.AddlRspData.DiscNRID = strList[i];
                    break;
                case 13:
                    response.AddlRspData.TrnmsnDateTime = strList[i];
                    break;
                case 14:
                    response.AddlRspData.OrigSTAN = strList[i];
                    break;
                case 15:
                    response.AddlRspData.CVVErrorCode = strList[i];
                    break;
                case 16:
                    response.AddlRspData.XCodeResp = strList[i];
                    break;
                case 17:
                    response.AddlRspData.AthNtwkID = strList[i];
                    break;
                case 18:
                    response.AddlRspData.TermEntryCapablt = strList[i];
                    break;
                case 19:
                    response.AddlRspData.POSEntryMode = strList[i];
                    break;
                case 20:
                    response.AddlRspData.ServCode = strList[i];
                    break;
                case 21:
                    response.AddlRspData.SpendQInd = strList[i];
                    break;
                case 22:
                    response.AddlRspData.WltID = strList[i];
                    break;
                case 23:
                    response.AddlRspData.LocalDateTime = strList[i];
                    break;
                case 24:
                    response.AddlRspData.EMVTags = strList[i];
                    break;
                }
            }
        } else {
            // With no separator, the whole value, for example "Y", becomes ACI, and the other
            // AddlRspData fields are left as they were.
            response.AddlRspData.ACI = addlRspData;
        }
    }

    /**
     * Copies one value into the ReportResponse field numbered by a fieldSpecs target index. Only
     * rows whose ExtData column is 0 call this. Targets 179 to 191, 195 to 199 and 200 to 205
     * write into the TORResponseInfo, AVSInformation and MOTOECommerce objects, so those must be
     * non-null on the response or the assignment throws NullPointerException.
     */
    private void setFieldByIndex(int index, String fieldValue, ReportResponse response) {
        switch (index) {
        case 0:
            response.ResultCode = fieldValue;
            return;
        case 1:
            response.ResultTxt = fieldValue;
            return;
        case 2:
            response.EDCType = fieldValue;
            return;
        case 79:
            response.TotalRecord = fieldValue;
            return;
        case 80:
            response.RecordNumber = fieldValue;
            return;
        case 81:
            response.PaymentType = fieldValue;
            return;
        case 82:
            response.OrigPaymentType = fieldValue;
            return;
        case 83:
            response.HostTraceNum = fieldValue;
            return;
        case 84:
            response.BatchNum = fieldValue;
            return;
        case 85:
            response.AuthCode = fieldValue;
            return;
        case 86:
            response.HostCode = fieldValue;
            return;
        case 87:
            response.HostResponse = fieldValue;
            return;
        case 88:
            response.Message = fieldValue;
            return;
        case 89:
            response.ApprovedAmount = fieldValue;
            return;
        case 90:
            response.RemainingBalance = fieldValue;
            return;
        case 91:
            response.ExtraBalance = fieldValue;
            return;
        case 92:
            response.BogusAccountNum = fieldValue;
            return;
        case 93:
            response.CardType = fieldValue;
            return;
        case 94:
            response.CvResponse = fieldValue;
            return;
        case 95:
            response.RefNum = fieldValue;
            return;
        case 96:
            response.ECRRefNum = fieldValue;
            return;
        case 97:
            response.Timestamp = fieldValue;
            return;
        case 98:
            response.ClerkID = fieldValue;
            return;
        case 99:
            response.ShiftID = fieldValue;
            return;
        case 100:
            response.ReportType = fieldValue;
            return;
        case 101:
            response.CreditCount = fieldValue;
            return;
        case 102:
            response.CreditAmount = fieldValue;
            return;
        case 103:
            response.DebitCount = fieldValue;
            return;
        case 104:
            response.DebitAmount = fieldValue;
            return;
        case 105:
            response.EBTCount = fieldValue;
            return;
        case 106:
            response.EBTAmount = fieldValue;
            return;
        case 107:
            response.GiftCount = fieldValue;
            return;
        case 108:
            response.GiftAmount = fieldValue;
            return;
        case 109:
            response.LoyaltyCount = fieldValue;
            return;
        case 110:
            response.LoyaltyAmount = fieldValue;
            return;
        case 111:
            response.CashCount = fieldValue;
            return;
        case 112:
            response.CashAmount = fieldValue;
            return;
        case 113:
            response.CHECKCount = fieldValue;
            return;
        case 114:
            response.CHECKAmount = fieldValue;
            return;
        case 145:
            response.VisaCount = fieldValue;
            return;
        case 146:
            response.MasterCardCount = fieldValue;
            return;
        case 147:
            response.AMEXCount = fieldValue;
            return;
        case 148:
            response.DinersCount = fieldValue;
            return;
        case 149:
            response.DiscoverCount = fieldValue;
            return;
        case 150:
            response.JCBCount = fieldValue;
            return;
        case 151:
            response.enRouteCount = fieldValue;
            return;
        case 152:
            response.ExtendedCount = fieldValue;
            return;
        case 153:
            response.VisaAmount = fieldValue;
            return;
        case 154:
            response.MasterCardAmount = fieldValue;
            return;
        case 155:
            response.AMEXAmount = fieldValue;
            return;
        case 156:
            response.DinersAmount = fieldValue;
            return;
        case 157:
            response.DiscoverAmount = fieldValue;
            return;
        case 158:
            response.JCBAmount = fieldValue;
            return;
        case 159:
            response.enRouteAmount = fieldValue;
            return;
        case 160:
            response.ExtendedAmount = fieldValue;
            return;
        case 161:
            response.VisaFleetCount = fieldValue;
            return;
        case 162:
            response.MasterCardFleetCount = fieldValue;
            return;
        case 163:
            response.FleetOneCount = fieldValue;
            return;
        case 164:
            response.FleetwideCount = fieldValue;
            return;
        case 165:
            response.FuelmanCount = fieldValue;
            return;
        case 166:
            response.GascardCount = fieldValue;
            return;
        case 167:
            response.VoyagerCount = fieldValue;
            return;
        case 168:
            response.WrightExpressCount = fieldValue;
            return;
        case 169:
            response.VisaFleetAmount = fieldValue;
            return;
        case 170:
            response.MasterCardFleetAmount = fieldValue;
            return;
        case 171:
            response.FleetOneAmount = fieldValue;
            return;
        case 172:
            response.FleetwideAmount = fieldValue;
            return;
        case 173:
            response.FuelmanAmount = fieldValue;
            return;
        case 174:
            response.GascardAmount = fieldValue;
            return;
        case 175:
            response.VoyagerAmount = fieldValue;
            return;
        case 176:
            response.WrightExpressAmount = fieldValue;
            return;
        case 177:
            response.InvNum = fieldValue;
            return;
        case 178:
            response.TransactionIdentifier = fieldValue;
            return;
        case 179:
            response.TORResponseInfo.RecordType = fieldValue;
            return;
        case 180:
            response.TORResponseInfo.ReversalTimeStamp = fieldValue;
            return;
        case 181:
            response.TORResponseInfo.HostResponseCode = fieldValue;
            return;
        case 182:
            response.TORResponseInfo.HostResponseMessage = fieldValue;
            return;
        case 183:
            response.TORResponseInfo.HostReferenceNumber = fieldValue;
            return;
        case 184:
            response.TORResponseInfo.GatewayTransactionID = fieldValue;
            return;
        case 185:
            response.TORResponseInfo.OrigAmount = fieldValue;
            return;
        case 186:
            response.TORResponseInfo.MaskedPAN = fieldValue;
            return;
        case 187:
            response.TORResponseInfo.BatchNo = fieldValue;
            return;
        case 188:
            response.TORResponseInfo.ReversalAuthCode = fieldValue;
            return;
        case 189:
            response.TORResponseInfo.OrigTransType = fieldValue;
            return;
        case 190:
            response.TORResponseInfo.OrigTransDateTime = fieldValue;
            return;
        case 191:
            response.TORResponseInfo.OrigTransAuthCode = fieldValue;
            return;
        case 192:
            response.TransactionRemainingAmount = fieldValue;
            return;
        case 193:
            response.GiftCardType = fieldValue;
            return;
        case 194:
            response.DebitAccountType = fieldValue;
            return;
        case 195:
            response.AVSInformation.AVSApprovalCode = fieldValue;
            return;
        case 196:
            response.AVSInformation.AVSMessage = fieldValue;
            return;
        case 197:
            response.AVSInformation.ZipCode = fieldValue;
            return;
        case 198:
            response.AVSInformation.Address = fieldValue;
            return;
        case 199:
            response.AVSInformation.Address2 = fieldValue;
            return;
        case 200:
            response.MOTOECommerce.MOTOECommerceMode = fieldValue;
            return;
        case 201:
            response.MOTOECommerce.TransactionType = fieldValue;
            return;
        case 202:
            response.MOTOECommerce.SecureType = fieldValue;
            return;
        case 203:
            response.MOTOECommerce.OrderNumber = fieldValue;
            return;
        case 204:
            response.MOTOECommerce.Installments = fieldValue;
            return;
        case 205:
            response.MOTOECommerce.CurrentInstallment = fieldValue;
            return;
        case 206:
            response.TransactionIntegrityClass = fieldValue;
            return;
        case 207:
            response.GatewayTransactionID = fieldValue;
            return;
        case 208:
            response.HostDetailedMessage = fieldValue;
            return;
        case 209:
            response.RetrievalReferenceNumber = fieldValue;
            return;
        case 210:
            response.PaymentService2000 = fieldValue;
            return;
        case 211:
            response.AuthorizationResponse = fieldValue;
            return;
        case 212:
            response.IssuerResponseCode = fieldValue;
            return;
        case 213:
            response.ECRTransID = fieldValue;
            return;
        // An index without a case, such as the totals 3 to 78 or 115 to 144, changes nothing, so a
        // row with an unlisted target drops its value without any log line.
        default:
            break;
        }
    }

    /**
     * Picks the report-total value for one fieldSpecs row. index is the active type from
     * cardTypeIndex, or the caller's paymentType when EDCType is empty. typeTarget is the type the
     * row belongs to (its last column), cellIndex is the group within the '&'-separated ALL line,
     * and modIndex is the position inside that group. Example: with index 0 and line "2=300&1=50",
     * the DebitSaleAmount row (cell 1, mod 1) gets "50".
     */
    private String selectEdcValue(int typeTarget, int index, int cellIndex, String originalString, String line, int modIndex) {
        String retString = "";
        String[] stringArray;
        // Seven groups, one for each type cell 0 to 6. Groups the line does not supply become
        // zero-length arrays, so a short line such as "1=100" yields "" for every cell after 0
        // instead of throwing.
        String[][] strings = new String[7][0];
        int i;

        // Index 0 is ALL, where every type is read from its own group of the raw slot 5 text. For
        // ALL, originalString (taken from slot 5's plain '=' split) is ignored.
        if (index == 0) {
            stringArray = line.split("&");

            for (i = 0; i < 7; i++) {
                if (i < stringArray.length)
                    strings[i] = stringArray[i].split("=");
                else
                    strings[i] = new String[0];
            }

            // Only the upper bounds are tested. A negative cellIndex or modIndex would still
            // throw, but every total row in fieldSpecs supplies values of 0 or more.
            if ((cellIndex < 7) && (modIndex < strings[cellIndex].length))
                retString = strings[cellIndex][modIndex];
        } else if (index == typeTarget)
            retString = originalString;

        // For a single type whose number differs from typeTarget the result is "". unpackReport
        // treats "" as no value, so that total is neither written to TransTotal nor added to the
        // sums.
        return retString;
    }

    /**
     * Returns the trimmed fieldNames entry for a target index, or "" when the index is past the
     * end. A negative index is not guarded and throws ArrayIndexOutOfBoundsException.
     */
    private String getFieldName(int index) {
        String result = "";

        // Every target that unpackReport sends here is at most 144, which lies inside the 145
        // names.
        if (index >= fieldNames.length)
            return result;
        result = fieldNames[index].trim();

        return result;
    }

    /**
     * Maps an EDC type name to the type numbers used by the last fieldSpecs column and by
     * selectEdcValue. The order differs from cardTypeName's codes: here CHECK is 3 and EBT is 4,
     * while cardTypeName gives EBT for 03 and CHECK for 07. Comparison is exact and
     * case-sensitive, so "credit" gives -1, which unpackReport treats as an error.
     */
    private int cardTypeIndex(String str) {
        int result = -1;

        if (str.compareTo("ALL") == 0)
            result = 0;
        else if (str.compareTo("CREDIT") == 0)
            result = 1;
        else if (str.compareTo("DEBIT") == 0)
            result = 2;
        else if (str.compareTo("CHECK") == 0)
            result = 3;
        else if (str.compareTo("EBT") == 0)
            result = 4;
        else if (str.compareTo("GIFT") == 0)
            result = 5;
        else if (str.compareTo("LOYALTY") == 0)
            result = 6;
        else if (str.compareTo("CASH") == 0)
            result = 7;

        return result;
    }

    /**
     * Turns a two-digit EDC code into a type name; for example, "01" gives CREDIT and "07" gives
     * CHECK. Codes must match exactly, so "1" or "08" give "". If such an empty result is stored
     * as EDCType, unpackReport later falls back to the caller's paymentType.
     */
    private String cardTypeName(String str) {
        String result = "";

        if (str.compareTo("00") == 0)
            result = "ALL";
        else if (str.compareTo("01") == 0)
            result = "CREDIT";
        else if (str.compareTo("02") == 0)
            result = "DEBIT";
        else if (str.compareTo("03") == 0)
            result = "EBT";
        else if (str.compareTo("04") == 0)
            result = "GIFT";
        else if (str.compareTo("05") == 0)
            result = "LOYALTY";
        else if (str.compareTo("06") == 0)
            result = "CASH";
        else if (str.compareTo("07") == 0)
            result = "CHECK";

        return result;
    }

    /**
     * Values inside the transTypeNames range are looked up by position, and 99 is REVERSAL. Any
     * other number, negative or too large, gives "". What a non-numeric string produces depends on
     * PaxStringUtil.
     */
    private String getTransTypeName(String str) {
        String result = "";
        int n = PaxStringUtil.parseInt(str);

        if ((n >= 0) && (n < POSLinkCommon.transTypeNames.length))
            result = POSLinkCommon.transTypeNames[n].trim();
        else if (n == 99)
            result = "REVERSAL";

        return result;
    }

    /**
     * Fills response from one report reply and returns 0, or -1 on failure. Failures include an
     * unknown format ordinal, a card-type code outside the table other than 99, an EDCType that
     * cardTypeIndex rejects, a missing EDCType together with a negative paymentType, or a row
     * lacking the extra columns its branch needs. On -1 the response keeps whatever earlier rows
     * stored, and ExtData and TransTotal are not set. indexMapRow must be a valid indexMap row and
     * readString must be non-null.
     */
    public int unpackReport(int indexMapRow, String[] readString, ReportResponse response, int paymentType) {
        int i;
        String fieldValue;
        String[] strArray;
        // Split form of slots 0 to 29, filled in step 3 and indexed by the slot column of a
        // fieldSpecs row.
        String[][] subFields = new String[30][];
        int n;
        int t1;
        String x, y;
        Document ExtDoc = null;
        Document TotalExtDoc = null;
        Element rEmvTag, rTrans;
        String ExtDataStr;
        String TotalExtStr;
        TransformerFactory trEmvTag, trTrans;
        Transformer trans1, trans2;
        // Running count and net amount for each payment type. Each flag stays -1 until a non-empty
        // total of that type is seen, and only then are the sums written back to the response.
        int creditCount = 0;
        int creditAmount = 0;
        int creditFlag = -1;
        int debitCount = 0;
        int debitAmount = 0;
        int debitFlag = -1;
        int ebtCount = 0;
        int ebtAmount = 0;
        int ebtFlag = -1;
        int giftCount = 0;
        int giftAmount = 0;
        int giftFlag = -1;
        int loyaltyCount = 0;
        int loyaltyAmount = 0;
        int loyaltyFlag = -1;
        int cashCount = 0;
        int cashAmount = 0;
        int cashFlag = -1;
        int checkCount = 0;
        int checkAmount = 0;
        int checkFlag = -1;

        // A fresh holder on every call, so slots from an earlier reply never leak into this one.
        this.fields = new ReportFields();
        // The array has 32 entries, from ReportFields.size(), and all start as "". A slot the
        // layout row does not name therefore splits into a single empty piece instead of failing
        // on null.
        strArray = new String[this.fields.size()];
        final int[][] indexMapTemp = ReportParser.indexMap;
        // Only as many positions as both the input and the layout row have are copied. Example: 9
        // input strings with row 1 (7 entries) copy 7, while 3 input strings with row 3 copy 3 and
        // leave the other slots empty.
        final int min = (readString.length < indexMapTemp[indexMapRow].length) ? readString.length : indexMapTemp[indexMapRow].length;
        int readInt;

        // Step 1: Move values from readString to strArray
        {
            for (int k = 0; k < strArray.length; ++k) {
                strArray[k] = "";
            }
            // l walks input positions, not slot numbers; readInt converts one to the other.
            for (int l = 0; l < min; ++l) {
                readInt = indexMapTemp[indexMapRow][l];
                // Skips the -1 placeholders and any slot number past the array. If a later
                // position named a slot already filled, it would overwrite the earlier value.
                if (readInt >= 0 && readInt < strArray.length) {
                    strArray[readInt] = readString[l];
                }
            }
            // Only slots 0 to 29 are mirrored into the holder; entries 30 and 31 exist only in
            // strArray.
            this.fields.slot0 = strArray[0];
            this.fields.slot1 = strArray[1];
            this.fields.slot2 = strArray[2];
            this.fields.slot3 = strArray[3];
            this.fields.slot4 = strArray[4];
            this.fields.slot5 = strArray[5];
            this.fields.slot6 = strArray[6];
            this.fields.slot7 = strArray[7];
            this.fields.slot8 = strArray[8];
            this.fields.slot9 = strArray[9];
            this.fields.slot10 = strArray[10];
            this.fields.slot11 = strArray[11];
            this.fields.slot12 = strArray[12];
            this.fields.slot13 = strArray[13];
            this.fields.slot14 = strArray[14];
            this.fields.slot15 = strArray[15];
            this.fields.slot16 = strArray[16];
            this.fields.slot17 = strArray[17];
            this.fields.slot18 = strArray[18];
            this.fields.slot19 = strArray[19];
            this.fields.slot20 = strArray[20];
            this.fields.slot21 = strArray[21];
            this.fields.slot22 = strArray[22];
            this.fields.slot23 = strArray[23];
            this.fields.slot24 = strArray[24];
            this.fields.slot25 = strArray[25];
            this.fields.slot26 = strArray[26];
            this.fields.slot27 = strArray[27];
            this.fields.slot28 = strArray[28];
            this.fields.slot29 = strArray[29];
        }

        // Step 2 : Create empty element
        try {
            // Document that collects the ExtData elements. If the builder cannot be configured,
            // the exception is only logged and the document stays null.
            ExtDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e1) {
            Log.exceptionLog(e1);
        }
        Element ExtDataElement = null;
        if (ExtDoc != null) {
            ExtDataElement = ExtDoc.createElement("ExtData");
            ExtDoc.appendChild(ExtDataElement);
        }

        try {
            // A separate document for the per-operation totals, serialized into TransTotal at the
            // end.
            TotalExtDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e1) {
            Log.exceptionLog(e1);
        }
        Element TransTotalElement = null;
        if (TotalExtDoc != null) {
            TransTotalElement = TotalExtDoc.createElement("TransTotal");
            TotalExtDoc.appendChild(TransTotalElement);
        }

        // Step 3 : split each elements into getting string
        final String fb = new StringBuilder().append("").append('\u001F').toString();
        {
            // Slots 5, 22, 23, 25 and 26 hold '='-separated lists (the per-type totals and the
            // count and amount lists); every other slot is split on the 0x1F unit separator. split
            // drops trailing empty pieces, so "a=b==" gives two parts and a sub index of 2 or 3
            // later reads "". An empty slot splits into one "" piece.
            for (int k = 0; k < 30; ++k) {
                if (k != 22 && k != 23 && k != 5 && k != 25 && k != 26) {
                    subFields[k] = strArray[k].split(fb);
                } else {
                    // Example: slot 5 holding "3=1500=1=200" gives CreditSaleCount 3,
                    // CreditSaleAmount 1500, CreditForcedCount 1 and CreditForcedAmount 200 by sub
                    // index.
                    subFields[k] = strArray[k].split("=");
                }
            }
        }

        // Step 4 : Store returned value of readString into the each target.
        for (i = 0; i < fieldSpecs.length; i++) {

            // Reset on every row, so a value from the previous row never carries over when this
            // row's sub-field is absent.
            fieldValue = "";

            // Column 5 is the enabled flag. The Void rows for credit, EBT, gift, loyalty, cash and
            // check are 0 and skipped, so gift sub-fields 20 and 21 are read only as GiftAdjust.
            if (fieldSpecs[i][5] == 0)
                continue;

            // Columns 1 and 2 are the slot and the sub index. With a sub index, the value is that
            // piece of the split slot, or "" when the slot has fewer pieces. With -1, the whole
            // unsplit slot string is used, as for ResultCode in slot 2.
            if ((fieldSpecs[i][2] >= 0) && (fieldSpecs[i][1] >= 0)) {
                if (subFields[fieldSpecs[i][1]].length > fieldSpecs[i][2])
                    fieldValue = subFields[fieldSpecs[i][1]][fieldSpecs[i][2]];
            } else
                if ((fieldSpecs[i][2] < 0) && (fieldSpecs[i][1] >= 0))
                fieldValue = strArray[fieldSpecs[i][1]];
            else {
                // Reached only by a row whose slot column is negative; no row in fieldSpecs has
                // one.
                LogStaticWrapper.getLog().e("unpackReport program error");
                return -1;
            }
            // The cases are the raw ordinals of POSLinkCommon.FieldFormat. Reordering that enum
            // changes which branch every spec row takes.
            switch (fieldSpecs[i][3]) {
            // Values in these two branches pass through unchanged.
            case 0:
            case 3:
                break;
            // Needs the row's extra slot and sub index in columns 6 and 7. A value under 4
            // characters is replaced by the extra piece when that piece has 4 or more. Example:
            // "12" with an extra piece of "1234" becomes "1234", while "12345" stays as it is.
            case 1:
                if ((fieldSpecs[i][6] >= 0) && (fieldSpecs[i][7] >= 0)) {
                    if (subFields[fieldSpecs[i][6]].length > fieldSpecs[i][7])
                        y = subFields[fieldSpecs[i][6]][fieldSpecs[i][7]];
                    else
                        y = "";

                    // If the extra piece is itself under 4 characters, for example "5", the
                    // original value is kept even when it is shorter or empty.
                    if ((fieldValue.length() < 4) && (y.length() >= 4))
                        fieldValue = y;
                } else {
                    // A row sent to this branch without extra columns makes the whole unpack
                    // return -1, with no log line, unlike the other aborts.
                    return -1;
                }
                break;
            // A numeric code maps to cardTypeNames shifted by one: code 1 gives cardTypeNames[0], and code
            // 0 gives cardTypeNames[17]. Code 99 gives cardTypeNames[8]. An empty value is kept as "", and
            // any other number aborts the unpack.
            case 2:
                // What non-numeric text turns into is decided by PaxStringUtil.parseInt, and that
                // number then goes through the range checks below.
                if (fieldValue.length() != 0) {
                    int k = PaxStringUtil.parseInt(fieldValue);
                    if ((k >= 0) && (k < POSLinkCommon.cardTypeNames.length)) {
                        if (k == 0)
                            fieldValue = POSLinkCommon.cardTypeNames[17];
                        else
                            fieldValue = POSLinkCommon.cardTypeNames[k - 1];
                    } else
                        if (k == 99)
                        fieldValue = POSLinkCommon.cardTypeNames[8];
                    else {
                        LogStaticWrapper.getLog().e("unpackReport format error");
                        return -1;
                    }

                }
                break;
            // Splits the whole value on 0x1F and appends one <Line> element per piece to ExtData,
            // whatever the row's ExtData column says. Example: A, separator, B gives
            // <Line>A</Line><Line>B</Line>. An empty piece in the middle still yields an empty
            // Line element.
            case 6:
                if (fieldValue.length() > 0) {
                    String[] ed = fieldValue.split(fb);
                    for (int k = 0; k < ed.length; ++k) {
                        rEmvTag = ExtDoc.createElement("Line");
                        rEmvTag.appendChild(ExtDoc.createTextNode(ed[k]));
                        ExtDataElement.appendChild(rEmvTag);
                    }
                }
                break;
            // Report totals. This branch runs only for a non-empty value, so a total missing from
            // slot 5's plain '=' split stays "" even for an ALL reply whose '&' groups hold it.
            case 7:
                if (fieldValue.length() > 0) {
                    // response.EDCType was stored by the EDCType row earlier in this same loop.
                    // Rows run in table order and that row sits before every total; moving it
                    // after the totals would make this test read whatever EDCType held before the
                    // loop.
                    if (response.EDCType.length() > 0) {
                        // The stored EDCType must be a name cardTypeIndex knows; for example,
                        // CREDIT gives 1. Anything else aborts with -1.
                        t1 = cardTypeIndex(response.EDCType);
                        if (t1 == -1) {
                            LogStaticWrapper.getLog().e("unpackReport edc type error");
                            return -1;
                        }
                        // The row's columns 7, 6 and 2 become typeTarget, cellIndex and modIndex,
                        // and the raw slot 5 text is passed for the ALL case. With EDCType CREDIT,
                        // a DebitSaleCount row (type 2) gets "" and is left out of TransTotal and
                        // the sums.
                        fieldValue = selectEdcValue(fieldSpecs[i][7], t1, fieldSpecs[i][6], fieldValue, strArray[5], fieldSpecs[i][2]);
                    } else {
                        // With no EDCType, the caller's paymentType serves as the type number, so
                        // 0 behaves as ALL and 1 as CREDIT. A negative paymentType aborts.
                        if (paymentType >= 0)
                            fieldValue = selectEdcValue(fieldSpecs[i][7], paymentType, fieldSpecs[i][6], fieldValue, strArray[5], fieldSpecs[i][2]);
                        else {
                            LogStaticWrapper.getLog().e("unpackReport edc type missing");
                            return -1;
                        }
                    }
                }
                break;
            // Prefers the extra piece named by columns 6 and 7 whenever it is non-empty and falls
            // back to the row's own value otherwise. Example: for a row with extras 13 and 2,
            // piece 2 of slot 13 replaces the value when that piece exists and is not empty.
            case 8:
                if ((fieldSpecs[i][6] >= 0) && (fieldSpecs[i][7] >= 0)) {
                    if (subFields[fieldSpecs[i][6]].length > fieldSpecs[i][7])
                        y = subFields[fieldSpecs[i][6]][fieldSpecs[i][7]];
                    else
                        y = "";
                    if (y.length() > 0)
                        fieldValue = y;
                } else {
                    LogStaticWrapper.getLog().e("unpackReport timestamp error");
                    return -1;
                }
                break;
            // Converts a two-digit code to a type name through cardTypeName; an unknown code
            // becomes "".
            case 9:
                if (fieldValue.length() > 0)
                    fieldValue = cardTypeName(fieldValue);
                break;
            // Converts a numeric transaction type to its name through getTransTypeName; the rules
            // for numbers outside the name table are described there.
            case 10:
                if (fieldValue.length() > 0)
                    fieldValue = getTransTypeName(fieldValue);
                break;
            // Any ordinal without a branch, including 4, 5 and anything above 10, aborts the
            // unpack.
            default:
                LogStaticWrapper.getLog().e("unpackReport payment type error");
                return -1;
            }
            // Column 4 picks the destination. A 0 stores the value in a response field by target
            // index even when it is "", overwriting what was there. A 1 sends only a non-empty
            // value, either to ExtData or, for the totals branch, to TransTotal.
            if (fieldSpecs[i][4] == 0) {
                setFieldByIndex(fieldSpecs[i][0], fieldValue, response);
            } else {
                // Generic ExtData element named after the target index; for example, target 118
                // gives <PLZip>12345</PLZip>. Branch 6 is excluded because its Line elements were
                // already added above, and branch 7 goes to TransTotal instead.
                if ((fieldValue.length() > 0) && (fieldSpecs[i][5] > 0) && (fieldSpecs[i][3] != 6) && (fieldSpecs[i][3] != 7)) {
                    rEmvTag = ExtDoc.createElement(getFieldName(fieldSpecs[i][0]));
                    rEmvTag.appendChild(ExtDoc.createTextNode(fieldValue));
                    ExtDataElement.appendChild(rEmvTag);
                } else if ((fieldValue.length() > 0) && (fieldSpecs[i][5] > 0) && (fieldSpecs[i][3] == 7)) {
                    String fieldName = getFieldName(fieldSpecs[i][0]);
                    rTrans = TotalExtDoc.createElement(fieldName);
                    rTrans.appendChild(TotalExtDoc.createTextNode(fieldValue));
                    TransTotalElement.appendChild(rTrans);

                    // The type is found by substring in a fixed order: Credit, Debit, EBT, Gift,
                    // Loyalty, Cash, Check. GiftCashoutAmount therefore counts as Gift, because
                    // Gift is tested before Cash. Setting the flag lets the sums replace the
                    // response's count and amount for that type after the loop.
                    if (fieldName.contains("Credit")) {
                        creditFlag = 0;
                        // Every count is added, returns included; for example, CreditSaleCount 3
                        // and CreditReturnCount 1 give CreditCount 4.
                        if (fieldName.contains("Count")) {
                            try {
                                // Whether PaxStringUtil.parseInt throws or returns a default for
                                // text such as "1.50" is decided there. A thrown exception is only
                                // logged and that value is skipped. The int sums wrap silently
                                // past 2147483647.
                                creditCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            // Return amounts are subtracted and CreditAuthAmount is left out,
                            // while PostAuth amounts are added. Example: Sale 1500, Forced 100,
                            // Return 200 and Auth 300 give CreditAmount 1400.
                            if (fieldName.contains("Return")) {
                                try {
                                    creditAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (!fieldName.contains("CreditAuthAmount")) {
                                try {
                                    creditAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("Debit")) {
                        // Debit adds every amount except returns, which are subtracted; there is
                        // no auth exclusion.
                        debitFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                debitCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            if (fieldName.contains("Return")) {
                                try {
                                    debitAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else {
                                try {
                                    debitAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("EBT")) {
                        // EBT withdrawals are added like sales; only EBTReturnAmount is
                        // subtracted.
                        ebtFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                ebtCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            if (fieldName.contains("Return")) {
                                try {
                                    ebtAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else {
                                try {
                                    ebtAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("Gift")) {
                        giftFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                giftCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            // Return, Reload, Activate and Issue amounts are subtracted. The match
                            // is case-sensitive, so GiftDeactivateAmount, whose lower-case
                            // 'activate' does not match, is added, as is GiftCashoutAmount.
                            if (fieldName.contains("Return") || fieldName.contains("Reload") || fieldName.contains("Activate") || fieldName.contains("Issue")) {
                                try {
                                    giftAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (!fieldName.equals("GiftAuthAmount")) {
                                // Only the exact name GiftAuthAmount is skipped, so
                                // GiftPostAuthAmount is still added. Example: Sale 500, Reload 200
                                // and PostAuth 50 give GiftAmount 350.
                                try {
                                    giftAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("Loyalty")) {
                        loyaltyFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                loyaltyCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            // Uses the same subtraction set as gift. LoyaltyRedeemAmount,
                            // LoyaltyForcedAmount and LoyaltyDeactivateAmount are added.
                            if (fieldName.contains("Return") || fieldName.contains("Reload") || fieldName.contains("Activate") || fieldName.contains("Issue")) {
                                try {
                                    loyaltyAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (!fieldName.contains("Auth")) {
                                try {
                                    loyaltyAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("Cash")) {
                        // Only CashReturnAmount is subtracted; CashSaleAmount is added.
                        cashFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                cashCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            if (fieldName.contains("Return")) {
                                try {
                                    cashAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else {
                                try {
                                    cashAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    } else if (fieldName.contains("Check")) {
                        // Check names reach this branch only because none of the earlier words
                        // match them. CheckAdjustAmount is added along with CheckSaleAmount.
                        checkFlag = 0;
                        if (fieldName.contains("Count")) {
                            try {
                                checkCount += PaxStringUtil.parseInt(fieldValue);
                            } catch (Exception e) {
                                Log.exceptionLog(e);
                            }
                        } else if (fieldName.contains("Amount")) {
                            if (fieldName.contains("Return")) {
                                try {
                                    checkAmount -= PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else {
                                try {
                                    checkAmount += PaxStringUtil.parseInt(fieldValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            }
                        }
                    }

                }
            }
        }

        // Step 5 : key=value pairs of slot 17 go to the sub responses and the extended data
        for (i = 0; i < subFields[17].length; i++) {
            // Each piece is one 0x1F-separated entry of slot 17. An empty slot gives a single ""
            // piece, which has no '=' and is skipped.
            String content = subFields[17][i];
            // Only the first '=' splits, so "TOKEN=ab=c" gives the key TOKEN and the value "ab=c".
            n = content.indexOf("=");
            if (n == -1) {
                continue;
            }
            x = content.substring(0, n);
            y = content.substring(n + 1);
            // Every pair is offered to the sub-responses first, TIC and ADDLRSPDATA included. A
            // sub-response that accepts such a key is set in addition to the special handling
            // below.
            applyToSubResponses(x, y, response);
            if (tagNames.containsKey(x)) {
                // TIC overwrites TransactionIntegrityClass, which the row for slot 8 piece 9 may
                // already have set in step 4, and adds no ExtData element.
                if ("TIC".equals(x)) {
                    response.TransactionIntegrityClass = y;
                    continue;
                } else if ("ADDLRSPDATA".equals(x)) {
                    parseAddlRspData(y, response);
                    continue;
                }
                // Other known keys are renamed, so FPS becomes FPSOffline. Unknown keys keep their
                // own text as the element name.
                x = tagNames.get(x);
            }
            // createElement throws DOMException for a key that is not a legal XML name, such as
            // one containing a space or starting with a digit, and that exception is not caught
            // here.
            rEmvTag = ExtDoc.createElement(x);
            rEmvTag.appendChild(ExtDoc.createTextNode(y));
            ExtDataElement.appendChild(rEmvTag);
        }

        // The computed sums replace the CreditCount and CreditAmount that the slot 22 and 23 rows
        // stored in step 4, but only for types that had a non-empty total. For any other type, the
        // slot values stand.
        if (creditFlag != -1) {
            response.CreditCount = Integer.toString(creditCount);
            response.CreditAmount = Integer.toString(creditAmount);
        }
        if (debitFlag != -1) {
            response.DebitCount = Integer.toString(debitCount);
            response.DebitAmount = Integer.toString(debitAmount);
        }
        if (ebtFlag != -1) {
            response.EBTCount = Integer.toString(ebtCount);
            response.EBTAmount = Integer.toString(ebtAmount);
        }
        if (giftFlag != -1) {
            response.GiftCount = Integer.toString(giftCount);
            response.GiftAmount = Integer.toString(giftAmount);
        }
        if (loyaltyFlag != -1) {
            response.LoyaltyCount = Integer.toString(loyaltyCount);
            response.LoyaltyAmount = Integer.toString(loyaltyAmount);
        }
        if (cashFlag != -1) {
            response.CashCount = Integer.toString(cashCount);
            response.CashAmount = Integer.toString(cashAmount);
        }
        if (checkFlag != -1) {
            response.CHECKCount = Integer.toString(checkCount);
            response.CHECKAmount = Integer.toString(checkAmount);
        }

        // For Extended Data
        ExtDataStr = "";
        // Serializes ExtDoc without indentation or an XML declaration, so the text starts directly
        // with the root tag.
        trEmvTag = TransformerFactory.newInstance();
        try {
            // Secure processing is turned on before the transformer is created. A factory that
            // does not support the feature throws TransformerConfigurationException, which is
            // caught below.
            trEmvTag.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            trans1 = trEmvTag.newTransformer();
            DOMSource source = new DOMSource(ExtDoc);
            trans1.setOutputProperty(OutputKeys.INDENT, "no");
            trans1.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            // Naming UTF-8 on both the writer and the later toString call keeps non-ASCII text
            // intact across the byte stream.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));
            StreamResult result = new StreamResult(writer);
            trans1.transform(source, result);

            ExtDataStr = baos.toString("UTF-8");
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
        }
        // Strip the surrounding <ExtData> and </ExtData> tags
        if (ExtDataStr.length() < 19) {
            // An empty root serializes as "<ExtData/>", which is 10 characters. Anything under 19,
            // the combined length of the 9-character open tag and the 10-character close tag,
            // means no elements and gives "".
            response.ExtData = "";
        } else {
            // Example: "<ExtData><PLZip>12345</PLZip></ExtData>" keeps "<PLZip>12345</PLZip>".
            response.ExtData = ExtDataStr.substring(9, ExtDataStr.length() - 10);
        }

        // For Total Data
        TotalExtStr = "";
        // A second factory for TransTotal, with the same output properties as the ExtData pass.
        trTrans = TransformerFactory.newInstance();
        try {
            trEmvTag.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            trans2 = trTrans.newTransformer();
            DOMSource source2 = new DOMSource(TotalExtDoc);
            trans2.setOutputProperty(OutputKeys.INDENT, "no");
            trans2.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            // No charset is named, so writing and the later toString decoding both use the
            // platform default.
            PrintWriter writer = new PrintWriter(baos);
            StreamResult result = new StreamResult(writer);
            trans2.transform(source2, result);

            TotalExtStr = baos.toString();
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            Log.exceptionLog(e);
        }
        // Strip the surrounding <TransTotal> and </TransTotal> tags
        if (TotalExtStr.length() < 25) {
            // "<TransTotal/>" is 13 characters. 25 is the combined length of the 12-character open
            // tag and the 13-character close tag, so shorter output means no totals and gives "".
            response.TransTotal = "";
        } else {
            // Example: "<TransTotal><CashSaleCount>2</CashSaleCount></TransTotal>" keeps
            // "<CashSaleCount>2</CashSaleCount>".
            response.TransTotal = TotalExtStr.substring(12, TotalExtStr.length() - 13);
        }

        // 0 means every enabled row was decoded; the caller reads all results from response.
        return 0;
    }
}
