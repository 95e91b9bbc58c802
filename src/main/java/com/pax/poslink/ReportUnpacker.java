/*
 * Converts a report reply, given as positional string fields, into a ReportResponse and two XML
 * fragments. unpack moves the fields into fixed slots through responseIndexMap and pre-splits each
 * slot. It then walks fieldSpecs: each row names a source slot and position, a format step, and a
 * destination, which is a response member via setField, an ExtData element, or a TransTotal
 * element that is also summed into per-group counts and amounts. A second pass turns the key=value
 * tags of slot 17 into nested response values and more ExtData elements. Both trees are then
 * serialized and stripped of their root tags.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Placement of every field is driven by the static tables fieldNames, fieldSpecs and
 * responseIndexMap. The only instance state is mFields, which each unpack call replaces. Adding a
 * response field therefore means a fieldSpecs row, plus a fieldNames entry when the row goes to
 * XML, or a setField case when it goes to a response member.
 */
class ReportUnpacker
{
        /**
         * ReportFields is a non-static inner class, so it can only be created through a
         * ReportUnpacker instance. unpack fills its members from tmp_fields slots 0 to 29 in
         * declaration order, copying the slot text as received with no conversion.
         */
        class ReportFields
        {
                // response fields

                public String resultCode;
                public String resultTxt;
                public String edcType;

                /**
                 * The value sizes the tmp_fields slot array in unpack, and mapped indices at or
                 * above it are dropped. unpack also splits and reads slots 0 to 29 by fixed index,
                 * so the value must stay at least 30 or those reads throw
                 * ArrayIndexOutOfBoundsException.
                 */
                public int capacity() {
                    return 32;
                }

                public String creditSaleCount;
                public String creditSaleAmount;
                public String creditForcedCount;
                public String creditForcedAmount;
                public String creditReturnCount;
                public String creditReturnAmount;
                public String creditAuthCount;
                public String creditAuthAmount;
                public String creditPostAuthCount;
                public String creditPostAuthAmount;
                public String creditVoidCount;
                public String creditVoidAmount;

                public String debitSaleCount;
                public String debitSaleAmount;
                public String debitReturnCount;
                public String debitReturnAmount;

                public String ebtSaleCount;
                public String ebtSaleAmount;
                public String ebtReturnCount;
                public String ebtReturnAmount;
                public String ebtWithdrawalCount;
                public String ebtWithdrawalAmount;
                public String ebtVoidCount;
                public String ebtVoidAmount;

                public String giftSaleCount;
                public String giftSaleAmount;
                public String giftAuthCount;

                /**
                 * Every member starts as "" so that reading one before unpack assigns it gives
                 * empty text, never null.
                 */
                public ReportFields()
                {
                        resultCode = "";
                        resultTxt = "";
                        edcType = "";

                        creditSaleCount = "";
                        creditSaleAmount = "";
                        creditForcedCount = "";
                        creditForcedAmount = "";
                        creditReturnCount = "";
                        creditReturnAmount = "";
                        creditAuthCount = "";
                        creditAuthAmount = "";
                        creditPostAuthCount = "";
                        creditPostAuthAmount = "";
                        creditVoidCount = "";
                        creditVoidAmount = "";

                        debitSaleCount = "";
                        debitSaleAmount = "";
                        debitReturnCount = "";
                        debitReturnAmount = "";

                        ebtSaleCount = "";
                        ebtSaleAmount = "";
                        ebtReturnCount = "";
                        ebtReturnAmount = "";
                        ebtWithdrawalCount = "";
                        ebtWithdrawalAmount = "";
                        ebtVoidCount = "";
                        ebtVoidAmount = "";

                        giftSaleCount = "";
                        giftSaleAmount = "";
                        giftAuthCount = "";
                }
        };

        /**
         * fieldNames is indexed by the field id in column 0 of fieldSpecs. getFieldName uses it to
         * name the XML elements for rows routed to ExtData or TransTotal, so entries 3 to 78 and
         * 115 to 140 must keep their positions. It holds 145 names, ids 0 to 144. The totals code
         * in unpack matches substrings of these names such as Credit, Return or Count, so renaming
         * an entry changes which sum it feeds.
         */
        static String[] fieldNames = {
                        "ResultCode", "ResultTxt", "EDCType", "CreditSaleCount", "CreditSaleAmount", "CreditForcedCount", "CreditForcedAmount", "CreditReturnCount",
                        "CreditReturnAmount", "CreditAuthCount", "CreditAuthAmount", "CreditPostAuthCount", "CreditPostAuthAmount", "CreditVoidCount", "CreditVoidAmount",
                        "DebitSaleCount", "DebitSaleAmount", "DebitReturnCount", "DebitReturnAmount", "EBTSaleCount", "EBTSaleAmount", "EBTReturnCount", "EBTReturnAmount",
                        "EBTWithdrawalCount", "EBTWithdrawalAmount", "EBTVoidCount", "EBTVoidAmount", "GiftSaleCount", "GiftSaleAmount", "GiftAuthCount", "GiftAuthAmount",
                        "GiftPostAuthCount", "GiftPostAuthAmount", "GiftActivateCount", "GiftActivateAmount", "GiftIssueCount", "GiftIssueAmount", "GiftReloadCount", "GiftReloadAmount",
                        "GiftReturnCount", "GiftReturnAmount", "GiftForcedCount", "GiftForcedAmount", "GiftCashoutCount", "GiftCashoutAmount", "GiftDeactivateCount", "GiftDeactivateAmount",
                        "GiftVoidCount", "GiftVoidAmount", "GiftAdjustCount", "GiftAdjustAmount", "LoyaltyRedeemCount", "LoyaltyRedeemAmount", "LoyaltyIssueCount", "LoyaltyIssueAmount",
                        "LoyaltyReloadCount", "LoyaltyReloadAmount", "LoyaltyReturnCount", "LoyaltyReturnAmount", "LoyaltyForcedCount", "LoyaltyForcedAmount", "LoyaltyActivateCount", "LoyaltyActivateAmount",
                        "LoyaltyDectivateCount", "LoyaltyDeactivateAmount", "LoyaltyVoidCount", "LoyaltyVoidAmount", "CashSaleCount", "CashSaleAmount", "CashReturnCount", "CashReturnAmount",
                        "CashVoidCount", "CashVoidAmount", "CheckSaleCount", "CheckSaleAmount", "CheckAdjustCount", "CheckAdjustAmount", "CheckVoidCount", "CheckVoidAmount",
                        "TotalRecord", "RecordNumber", "PaymentType", "OrigPaymentType", "HostTraceNum", "BatchNum", "AuthCode", "HostCode",
                        "HostResponse", "Message", "ApprovedAmount", "RemainingBalance", "ExtraBalance", "BogusAccountNum", "CardType", "CvResponse",
                        "RefNum", "ECRRefNum", "Timestamp", "ClerkID", "ShiftID", "ReportType", "CreditCount", "CreditAmount",
                        "DebitCount", "DebitAmount", "EBTCount", "EBTAmount", "GiftCount", "GiftAmount", "LoyaltyCount", "LoyaltyAmount",
                        "CashCount", "CashAmount", "CHECKCount", "CHECKAmount", "PLEntryMode", "PLNameOnCard", "PLCardPresent", "PLZip",
                        "PLPONumber", "PLCustCode", "AmountDue", "TipAmount", "CashBackAmount", "MerchantFee", "TaxAmount", "ExpDate",
                        "EBTType", "VoucherNum", "NewAccountNo", "CVVMessage", "CheckSaleType", "CheckRoutingNum", "CheckNum", "CheckType",
                        "CheckIDType", "CheckIDValue", "Birth", "PhoneNum", "TaxExempt", "TaxExemptID", "TableNum", "GuestNum",
                        "TicketNum", "Line"
        };

        /**
         * unpack reads each row in table order. Column 0 is the field id. Column 1 is the source
         * slot in tmp_fields. Column 2 is the position in that slot's split, and a negative value
         * takes the whole slot. Column 3 is a FieldFormat ordinal. Column 4 is 0 for a response
         * member via setField, otherwise XML. Column 5 is 0 to skip the row. Columns 6 and 7 are a
         * fallback slot and position for rows whose format uses one. For report-total rows they
         * are instead the group position in an ALL report and the EDC index the row belongs to.
         */
        static int fieldSpecs[][] = {

//                FIELD, SOURCE, ~SUBFLDS, COND, HLPID, DEFLT, MSTRFLD, SUBMSTR
                { 0, 2, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // result code
                { 1, 3, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // result text
                { 2, 4, -1, POSLinkCommon.FieldFormat.EDCTYPE.ordinal(), 0, 1, -1, -1 }, // edc type

                { 3, 5,  0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit sale count
                { 4, 5,  1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit sale amount
                { 5, 5,  2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit forced count
                { 6, 5,  3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit forced amount
                { 7, 5,  4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit return count
                { 8, 5,  5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit return amount
                { 9, 5,  6, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit auth count
                { 10, 5, 7, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit auth amount
                { 11, 5, 8, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit PostAuth count
                { 12, 5, 9, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 0, 1 }, // credit PostAuth amount
                { 13, 5, 10, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 0, 1 }, // credit void count
                { 14, 5, 11, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 0, 1 }, // credit void amount

                { 15, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // debit sale count
                { 16, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // debit sale amount
                { 17, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // debit return count
                { 18, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 1, 2 }, // debit return amount

                { 19, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt sale count
                { 20, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt sale amount
                { 21, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt return count
                { 22, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt return amount
                { 23, 5, 4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt withdrawal count
                { 24, 5, 5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 2, 4 }, // ebt withdrawal amount
                { 25, 5, 6, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 2, 4 }, // ebt void count
                { 26, 5, 7, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 2, 4 }, // ebt void amount

                { 27, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift sale count
                { 28, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift sale amount
                { 29, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift auth count
                { 30, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift auth amount
                { 31, 5, 4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift postauth count
                { 32, 5, 5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift postauth amount
                { 33, 5, 6, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift activate count
                { 34, 5, 7, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift activate amount
                { 35, 5, 8, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift issue count
                { 36, 5, 9, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift issue amount
                { 37, 5, 10, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift reload count
                { 38, 5, 11, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift reload amount
                { 39, 5, 12, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift return count
                { 40, 5, 13, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift return amount
                { 41, 5, 14, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift forced count
                { 42, 5, 15, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift forced amount
                { 43, 5, 16, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift cashout count
                { 44, 5, 17, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift cashout amount
                { 45, 5, 18, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift deactivate count
                { 46, 5, 19, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift deactivate amount
                { 47, 5, 20, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 3, 5 }, // gift void count
                { 48, 5, 21, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 3, 5 }, // gift void amount
                { 49, 5, 20, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift adjust count
                { 50, 5, 21, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 3, 5 }, // gift adjust amount

                { 51, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty redeem count
                { 52, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty redeem amount
                { 53, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty issue count
                { 54, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty issue amount
                { 55, 5, 4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty reload count
                { 56, 5, 5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty reload amount
                { 57, 5, 6, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty return count
                { 58, 5, 7, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty return amount
                { 59, 5, 8, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty forced count
                { 60, 5, 9, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty forced amount
                { 61, 5, 10, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty activate count
                { 62, 5, 11, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty activate amount
                { 63, 5, 12, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty deactivate count
                { 64, 5, 13, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 4, 6 }, // loyalty deactivate amount
                { 65, 5, 14, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 4, 6 }, // loyalty void count
                { 66, 5, 15, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 4, 6 }, // loyalty void amount

                { 67, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // cash sale count
                { 68, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // cash sale amount
                { 69, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // cash return count
                { 70, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 5, 7 }, // cash return amount
                { 71, 5, 4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 5, 7 }, // cash void count
                { 72, 5, 5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 5, 7 }, // cash void amount

                { 73, 5, 0, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // check sale count
                { 74, 5, 1, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // check sale amount
                { 75, 5, 2, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // check adjust count
                { 76, 5, 3, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 1, 6, 3 }, // check adjust amount
                { 77, 5, 4, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 6, 3 }, // check void count
                { 78, 5, 5, POSLinkCommon.FieldFormat.REPORTTOTAL.ordinal(), 1, 0, 6, 3 }, // check void amount

                { 79, 6, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // total record
                { 80, 7, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // record number
                { 81, 9, -1, POSLinkCommon.FieldFormat.PAYMENTTYPE.ordinal(), 0, 1, -1, -1 }, // payment type
                { 82, 10, -1, POSLinkCommon.FieldFormat.PAYMENTTYPE.ordinal(), 0, 1, -1, -1 }, // original payment type
                { 83, 8, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // host trace number
                { 84, 24, -1, POSLinkCommon.FieldFormat.TIMESTAMP.ordinal(), 0, 1, 8, 5 }, // batch number
                { 85, 8, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // auth code
                { 86, 8, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // host code
                { 87, 8, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // host response
                { 88, 8, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // response msg

                { 178, 8, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // xcode transid
                { 207, 8, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // xcode gateway transid
                { 208, 8, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // xcode detail msg

                { 206, 8, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // transaction integrity class
                { 209, 8, 10, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // retrieval reference number
                { 212, 8, 11, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // issuer response code

                { 89, 11, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // approved amount
                { 90, 11, 6, POSLinkCommon.FieldFormat.BALANCE.ordinal(), 0, 1, -1, -1 }, // remaining balance
                { 91, 11, 7, POSLinkCommon.FieldFormat.BALANCE.ordinal(), 0, 1, -1, -1 }, // extra balance
                { 92, 12, 0, POSLinkCommon.FieldFormat.ACCTNUM.ordinal(), 0, 1, 16, 2 }, // Bogus account number
                { 93, 12, 6, POSLinkCommon.FieldFormat.CARDTYPE.ordinal(), 0, 1, -1, -1 }, // card type
                { 94, 12, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // cv response
                { 95, 13, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // ref num
                { 96, 13, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // ecr ref num

                { 177, 13, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // invoice number
                { 210, 13, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // payment service 2000
                { 211, 13, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // authorization response

                { 97, 21, -1, POSLinkCommon.FieldFormat.TIMESTAMP.ordinal(), 0, 1, 13, 2 }, // timestamp
                { 98, 14, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // clerk id
                { 99, 14, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // shift id

                { 100, 20, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // Report Type.

                { 101, 22, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // credit count
                { 102, 23, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // credit amount
                { 103, 22, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // debit count
                { 104, 23, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // debit amount
                { 105, 22, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // ebt count
                { 106, 23, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // ebt amount
                { 107, 22, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // gift count
                { 108, 23, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // gift amount
                { 109, 22, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // loyalty count
                { 110, 23, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // loyalty amount
                { 111, 22, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // cash count
                { 112, 23, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // cash amount
                { 113, 22, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // check count
                { 114, 23, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // check amount

                { 115, 12, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // entry mode
                { 116, 12, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // name on card
                { 117, 12, 10, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // card present
                { 193, 12, 11, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // gift card type
                { 194, 12, 12, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // debit account type

                { 118, 16, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // payment zip
                { 119, 15, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // po number
                { 120, 15, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // cust code
                { 121, 11, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // amount due
                { 122, 11, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // tip amount
                { 123, 11, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // cash back amount
                { 124, 11, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // merchant fee
                { 125, 11, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // tax amount
                { 192, 11, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // transaction remaining amount

                { 126, 12, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // expir date
                { 127, 12, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // ebt type
                { 128, 12, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // voucher num
                { 129, 12, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // new account number
                { 130, 12, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // cvv message

                { 131, 16, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check sale type
                { 132, 16, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check routing num
                { 133, 16, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check num
                { 134, 16, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check type
                { 135, 16, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check ID type
                { 136, 16, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // check ID value
                { 137, 16, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // birthdate
                { 138, 16, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // phone
                { 139, 15, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // tax exempt
                { 140, 15, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 1, 1, -1, -1 }, // tax exempt id

                { 144, 19, -1, POSLinkCommon.FieldFormat.USS.ordinal(), 1, 1, -1, -1 }, // USS lines

                { 145, 25, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // visa count
                { 146, 25, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // master card count
                { 147, 25, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // amex count
                { 148, 25, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // diners count
                { 149, 25, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // discover count
                { 150, 25, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // jcb count
                { 151, 25, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // enroute count
                { 152, 25, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // extended count

                { 161, 25, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // visa fleet count
                { 162, 25, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // master card fleet count
                { 163, 25, 10, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fleet one count
                { 164, 25, 11, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fleetwide count
                { 165, 25, 12, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fuelman count
                { 166, 25, 13, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // gascard count
                { 167, 25, 14, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // voyager count
                { 168, 25, 15, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // wright express count

                { 153, 26, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // visa amount
                { 154, 26, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // master card amount
                { 155, 26, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // amex amount
                { 156, 26, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // diners amount
                { 157, 26, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // discover amount
                { 158, 26, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // jcb amount
                { 159, 26, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // enroute amount
                { 160, 26, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // extended amount

                { 169, 26, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // visa fleet amount
                { 170, 26, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // master card fleet amount
                { 171, 26, 10, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fleet one amount
                { 172, 26, 11, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fleetwide amount
                { 173, 26, 12, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // fuelman amount
                { 174, 26, 13, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // gascard amount
                { 175, 26, 14, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // voyager amount
                { 176, 26, 15, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // wright express amount

                { 179, 27, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. record type
                { 180, 27, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. reversal timestamp
                { 181, 27, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. host response code
                { 182, 27, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. host response message
                { 183, 27, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. host reference num
                { 184, 27, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. gateway transaction id
                { 185, 27, 6, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. original amount
                { 186, 27, 7, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. masked pan
                { 187, 27, 8, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. batch number
                { 188, 27, 9, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp. reversal auth code
                { 189, 27, 10, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp.original transaction type
                { 190, 27, 11, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp.original transaction timestamp
                { 191, 27, 12, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // sp.original transaction auth code

                { 195, 28, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // avs_approval code
                { 196, 28, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // avs_message
                { 197, 28, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // avs_zipcode
                { 198, 28, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // avs_address
                { 199, 28, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // avs_address2

                { 200, 29, 0, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_mode
                { 201, 29, 1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_type
                { 202, 29, 2, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_security
                { 203, 29, 3, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_ordernumber
                { 204, 29, 4, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_installments
                { 205, 29, 5, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }, // motoecomm_curr_installment
        };

        /**
         * Replaced at the start of every unpack call. Because it is per instance, two threads
         * calling unpack on one ReportUnpacker would overwrite each other's copy.
         */
        private ReportFields mFields = null;

        /**
         * Returns 0 on reaching the end and -1 on a table or format error. On -1 the response
         * keeps whatever members earlier rows already set, but ExtData and TransTotal are not
         * written. len selects the responseIndexMap row and must be 0 to 13. fields and every
         * mapped entry must be non-null, because each slot is later split. edcType is an index in
         * edcTypeToIndex numbering, used only when the response's EDC type comes out empty.
         */
        public int unpack(int len, String[] fields, ReportResponse response, int edcType)
        {
                int result = 0;

                this.mFields = new ReportFields();
                // limit is 32 here and bounds both the slot array and the slot indices accepted
                // from responseIndexMap.
                int limit = mFields.capacity();
                String[] tmp_fields = new String[limit];
                // count is the shorter of the received list and the map row, so surplus fields are
                // dropped and missing ones leave their slots at "". For an even len the row is
                // {-1}, whose single index fails the range check below, so every slot stays empty
                // and only the empty-input paths run.
                int count = (fields.length < responseIndexMap[len].length) ? fields.length : responseIndexMap[len].length;
                // Every slot starts as "" so that an unmapped slot splits into a single empty
                // string instead of throwing on null.
                for (int i = 0; i < tmp_fields.length; ++i)
                        tmp_fields[i] = "";
                for (int i = 0; i < count; ++i)
                {
                        // Example with len 5 and row {0,1,2,3,8,4,9,11,12,13}: fields[4] lands in
                        // slot 8 and fields[5] in slot 4. The position in the reply and the slot
                        // read by fieldSpecs therefore differ, and fields past the tenth are
                        // ignored.
                        int idx = responseIndexMap[len][i];

                        // Negative or too-large indices are skipped, which leaves that slot at the
                        // "" set by the loop above.
                        if ( idx >= 0 && idx < limit )
                                tmp_fields[idx] = fields[i];
                }

                // Slot values are copied into mFields by fixed position, slots 0 through 29. These
                // indices require the slot array to have at least 30 entries.
                mFields.resultCode = tmp_fields[0];
                mFields.resultTxt = tmp_fields[1];
                mFields.edcType = tmp_fields[2];

                mFields.creditSaleCount = tmp_fields[3];
                mFields.creditSaleAmount = tmp_fields[4];
                mFields.creditForcedCount = tmp_fields[5];
                mFields.creditForcedAmount = tmp_fields[6];
                mFields.creditReturnCount = tmp_fields[7];
                mFields.creditReturnAmount = tmp_fields[8];
                mFields.creditAuthCount = tmp_fields[9];
                mFields.creditAuthAmount = tmp_fields[10];
                mFields.creditPostAuthCount = tmp_fields[11];
                mFields.creditPostAuthAmount = tmp_fields[12];
                mFields.creditVoidCount = tmp_fields[13];
                mFields.creditVoidAmount = tmp_fields[14];

                mFields.debitSaleCount = tmp_fields[15];
                mFields.debitSaleAmount = tmp_fields[16];
                mFields.debitReturnCount = tmp_fields[17];
                mFields.debitReturnAmount = tmp_fields[18];

                mFields.ebtSaleCount = tmp_fields[19];
                mFields.ebtSaleAmount = tmp_fields[20];
                mFields.ebtReturnCount = tmp_fields[21];
                mFields.ebtReturnAmount = tmp_fields[22];
                mFields.ebtWithdrawalCount = tmp_fields[23];
                mFields.ebtWithdrawalAmount = tmp_fields[24];
                mFields.ebtVoidCount = tmp_fields[25];
                mFields.ebtVoidAmount = tmp_fields[26];

                mFields.giftSaleCount = tmp_fields[27];
                mFields.giftSaleAmount = tmp_fields[28];
                mFields.giftAuthCount = tmp_fields[29];

                // There is one count, amount and flag per card group. A flag moves from -1 to 0
                // once any TransTotal element of that group is written, and only then do the
                // summed values replace that group's count and amount on the response after the
                // loop. Sums are plain int, so a total above Integer.MAX_VALUE wraps to a negative
                // number.
                int credit_count = 0;
                int credit_amount = 0;
                int credit_flag = -1;
                int debit_count = 0;
                int debit_amount = 0;
                int debit_flag = -1;
                int ebt_count = 0;
                int ebt_amount = 0;
                int ebt_flag = -1;
                int gift_count = 0;
                int gift_amount = 0;
                int gift_flag = -1;
                int loyalty_count = 0;
                int loyalty_amount = 0;
                int loyalty_flag = -1;
                int cash_count = 0;
                int cash_amount = 0;
                int cash_flag = -1;
                int check_count = 0;
                int check_amount = 0;
                int check_flag = -1;

                Document ext_doc = null;
                try
                {
                        // A fresh DOM document collects the ExtData elements.
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        ext_doc = dBuilder.newDocument();
                }
                catch (ParserConfigurationException e)
                {
                        // The parser failure is logged and ext_doc stays null, so no ExtData root
                        // is created below.
                        Log.exceptionLog(e);
                }

                Element ext_root = null;
                if ( ext_doc != null )
                {
                        // The single root element keeps the document well formed. Its tags are cut
                        // off again after serialization, so the response sees only the child
                        // elements.
                        ext_root = ext_doc.createElement("ExtData");
                        ext_doc.appendChild(ext_root);
                }

                Document total_doc = null;
                try
                {
                        // A second, separate document collects TransTotal elements. Keeping it
                        // apart lets the two trees be serialized into different response members.
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        total_doc = dBuilder.newDocument();
                }
                catch (ParserConfigurationException e)
                {
                        // As above, the failure is logged and total_doc stays null.
                        Log.exceptionLog(e);
                }

                Element total_root = null;
                if ( total_doc != null )
                {
                        total_root = total_doc.createElement("TransTotal");
                        total_doc.appendChild(total_root);
                }


                // tmp_seps holds the pre-split sub-fields of slots 0 to 29, the slots the table
                // rows and the tag pass read. String.split drops trailing empty strings, so a slot
                // ending in separators gives a shorter array. The bounds checks below then turn
                // those missing positions into "".
                String tmp_seps[][] = new String[30][];
                // Sub-fields inside a slot are separated by the 0x1F unit separator character.
                String fsep = "" + '\u001f';
                String eqsep = "=";
                for (int index = 0; index < 30; ++index)
                {
                        // Slots 5, 22, 23, 25 and 26 are joined by "=" instead. They are the
                        // report totals line and the count and amount lists read by field ids 101
                        // to 114 and 145 to 176.
                        if ( index == 22 || index == 23 || index == 5 || index == 25 || index == 26 )
                                tmp_seps[index] = tmp_fields[index].split(eqsep);
                        else
                                tmp_seps[index] = tmp_fields[index].split(fsep);
                }

                // Row order matters. Ids 0 to 2 write ResultCode, ResultTxt and EDCType to the
                // response before any report-total row reads response.EDCType. ExtData elements
                // appear in row order, followed by those from the slot 17 tags.
                for (int index = 0; index < fieldSpecs.length; ++index)
                {
                        // val defaults to "" so a missing sub-field reaches setField as empty text
                        // and produces no XML element.
                        String val = "";
                        String attr = "";

                        if (fieldSpecs[index][5] == 0) // field not enabled
                                continue;

                        // get a value
                        if ( fieldSpecs[index][2] >= 0 && fieldSpecs[index][1] >= 0 )
                        {
                                // The length check turns a position past the end of the split
                                // array into "". For example, slot 8 split into four parts gives
                                // "" for a row reading position 4.
                                if ( tmp_seps[fieldSpecs[index][1]].length > fieldSpecs[index][2] )
                                        val = tmp_seps[fieldSpecs[index][1]][fieldSpecs[index][2]];
                        }
                        else if (fieldSpecs[index][1] >= 0)
                        {
                                // Rows with a negative position take the whole unsplit slot text.
                                val = tmp_fields[fieldSpecs[index][1]];
                        }
                        else
                        {
                                // A negative source slot cannot be resolved, so unpack stops here.
                                // Rows processed before this one have already written their
                                // response members.
                                LogStaticWrapper.getLog().e("unpackReport program error");
                                // program error
                                return -1;
                        }

                        // format the value
                        switch (fieldSpecs[index][3])
                        {
                        // Column 3 stores an enum ordinal compared against literal integers, so
                        // these case numbers follow FieldFormat's declaration order, and
                        // reordering the enum reroutes rows. Cases 0 and 3 keep the value exactly
                        // as read.
                        case 0:
                        case 3:
                                break;
                        case 1: // ACCTNUM
                                // fall back to the attribute field when the value is too short
                                if (fieldSpecs[index][6] >= 0 && fieldSpecs[index][7] >= 0)
                                {
                                        String attr_val = "";
                                        if ( tmp_seps[fieldSpecs[index][6]].length > fieldSpecs[index][7] )
                                                attr_val = tmp_seps[fieldSpecs[index][6]][fieldSpecs[index][7]];
                                        // For a row whose columns 6 and 7 are 16 and 2, the
                                        // fallback is slot 16 position 2. A primary value "12"
                                        // (under 4 characters) is replaced by a fallback of
                                        // "5678". A primary of "1234", or a fallback shorter than
                                        // 4 characters, leaves val unchanged.
                                        if ( val.length() < 4 && attr_val.length() >= 4 )
                                                val = attr_val;
                                }
                                else
                                {
                                        // program error
                                        return -1;
                                }
                                break;
                        case 2: // CARDTYPE
                                if ( val.length() != 0 )
                                {
                                        // The code is parsed as an integer. A code t from 1 to the
                                        // table length minus 1 maps to cardTypeNames[t-1], so "3"
                                        // gives entry 2, and 0 maps to entry 17. 99 reaches its
                                        // own branch only when it is not below the table length.
                                        int t = PaxStringUtil.parseInt(val);
                                        if ( t >= 0 && t < POSLinkCommon.cardTypeNames.length )
                                        {
                                                // recognized value
                                                if ( t == 0 )
                                                        val = POSLinkCommon.cardTypeNames[17];
                                                else
                                                        val = POSLinkCommon.cardTypeNames[t-1];
                                        }
                                        else if ( t == 99 )
                                        {
                                                val = POSLinkCommon.cardTypeNames[8];
                                        }
                                        else
                                        {
                                        	// Any other code, negative ones included, ends unpack
                                        	// with -1 before the card type member is written.
                                        	LogStaticWrapper.getLog().e("unpackReport format error");
                                            return -1;
                                        }
                                }
                                break;
                        case 6: // one <Line> element per separated value
                                if ( val.length() > 0 )
                                {
                                        // The value is split on 0x1F, and each piece, including
                                        // empty ones between separators, becomes a <Line> element
                                        // appended to ExtData in order. The routing step after the
                                        // switch excludes this format, so the same data is not
                                        // added twice.
                                        String[] lines = val.split(fsep);

                                        for (int i = 0; i < lines.length; ++i)
                                        {
                                                Element node = ext_doc.createElement("Line");
                                                Node text = ext_doc.createTextNode(lines[i]);
                                                node.appendChild(text);
                                                ext_root.appendChild(node);
                                        }
                                }
                                break;
                        case 7: // report totals, resolved by EDC type
                                // A total row whose "="-split value is empty stays empty and adds
                                // nothing to TransTotal or the group sums.
                                if ( val.length() > 0 )
                                {
                                        if ( response.EDCType.length() > 0 )
                                        {
                                                // The EDC name written earlier by the id-2 row takes
                                                // priority, converted to the index that column 7 is
                                                // compared with. A name edcTypeToIndex does not know
                                                // aborts with -1.
                                                int n = edcTypeToIndex(response.EDCType);
                                                if ( n == -1 )
                                                {
                                                	LogStaticWrapper.getLog().e("unpackReport edc type error");
                                                    return -1;
                                                }
                                                // Arguments are: column 7, the row's own EDC index;
                                                // the report's index n; column 6, the row's group
                                                // position in an ALL report; val; the raw slot 5
                                                // text; and column 2, the position inside the group.
                                                // With a CREDIT report (index 1), only rows whose
                                                // column 7 is 1 keep their value, and all others
                                                // become "".
                                                val = resolveField(fieldSpecs[index][7], n, fieldSpecs[index][6], val, tmp_fields[5], fieldSpecs[index][2]);
                                        }
                                        else if ( edcType >= 0 )
                                        {
                                                // With no EDC name decoded, the caller's edcType
                                                // stands in. A value above 7 matches no column 7
                                                // entry, so every total row ends up "".
                                                val = resolveField(fieldSpecs[index][7], edcType, fieldSpecs[index][6], val, tmp_fields[5], fieldSpecs[index][2]);
                                        }
                                        else
                                        {
                                        	// With neither an EDC name nor a non-negative edcType,
                                        	// totals cannot be attributed, so unpack returns -1 at
                                        	// the first non-empty total value.
                                        	LogStaticWrapper.getLog().e("unpackReport edc type missing");
                                            return -1;
                                        }
                                }
                                break;
                        case 8: // TIMESTAMP
                                if (fieldSpecs[index][6] >= 0 && fieldSpecs[index][7] >= 0)
                                {
                                        String date_val = "";

                                        if ( tmp_seps[fieldSpecs[index][6]].length > fieldSpecs[index][7] )
                                                date_val = tmp_seps[fieldSpecs[index][6]][fieldSpecs[index][7]];
                                        // The fallback sub-field wins whenever it is non-empty,
                                        // and the whole source value is used only when it is
                                        // missing. For columns 6 and 7 of 13 and 2, slot 13
                                        // position 2 replaces the value read from column 1.
                                        if ( date_val.length() > 0 )
                                                val = date_val;
                                }
                                else
                                {
                                	// A row using this format without a fallback slot and position
                                	// is a table error, so unpack returns -1.
                                	LogStaticWrapper.getLog().e("unpackReport timestamp error");
                                    return -1;
                                }
                                break;

                        case 9:
                                if (val.length() > 0)
                                {
                                        // The two-digit code is converted by edcTypeName, and an
                                        // unrecognized code becomes "". If that value feeds
                                        // response.EDCType, later total rows then fall back to the
                                        // edcType argument.
                                        val = edcTypeName(val);
                                }
                                break;
                        case 10:
                                if (val.length() > 0)
                                {
                                        // The numeric code is converted by paymentTypeName, so an
                                        // out-of-range code stores "" instead of failing.
                                        val = paymentTypeName(val);
                                }
                                break;
                        default:
                            // An ordinal with no case here stops unpack with -1, so a FieldFormat
                            // constant newly used in the table needs a matching case.
                            LogStaticWrapper.getLog().e("unpackReport payment type error");
                                return -1;
                        }

                        // fill in fields of <ReportResponse>, <ExtData> or <TransTotal>
                        if ( fieldSpecs[index][4] == 0 )
                        {
                                // Rows with column 4 equal to 0 go only to the response member for
                                // their id. This happens even when val is "", which overwrites
                                // that member with empty text, and the continue keeps them out of
                                // both XML trees.
                                setField(fieldSpecs[index][0], val, response);
                                continue;
                        }
                        // Other non-empty rows become ExtData elements named after their field id.
                        // Format 6 is excluded because its <Line> elements were added in the
                        // switch, and format 7 goes to TransTotal below.
                        if ( val.length() > 0 && fieldSpecs[index][5] > 0 && fieldSpecs[index][3] != 6 && fieldSpecs[index][3] != 7 )
                        {
                                attr = "";

                                // The element name comes from fieldNames, so field id 122 gives
                                // <TipAmount>. An id of 145 or more gives an empty name, which
                                // createElement rejects with a DOMException that unpack does not
                                // catch.
                                Element node = ext_doc.createElement(getFieldName(fieldSpecs[index][0]));
                                Node text = ext_doc.createTextNode(val);
                                node.appendChild(text);
                                ext_root.appendChild(node);
                        }
                        else if ( val.length() > 0 && fieldSpecs[index][5] > 0 && fieldSpecs[index][3] == 7 )
                        {
                                attr = "";

                                // The TransTotal element takes its fieldNames name, and the value
                                // is then summed into the group chosen by substrings of that name.
                                // Checks run in the order Credit, Debit, EBT, Gift, Loyalty, Cash,
                                // Check, so GiftCashoutAmount counts toward gift, not cash.
                                String field_name = getFieldName(fieldSpecs[index][0]);
                                Element node = total_doc.createElement(field_name);
                                Node text = total_doc.createTextNode(val);
                                node.appendChild(text);
                                total_root.appendChild(node);

                                // Credit rule: every count adds, including auth counts. Amounts
                                // containing Return subtract, CreditAuthAmount is skipped, and the
                                // rest add. CreditPostAuthAmount does not contain that exact
                                // string, so it adds. Example: sale 1000, forced 50, return 200,
                                // auth 300 and post-auth 100 give 1000 + 50 - 200 + 100 = 950.
                                if ( field_name.contains("Credit") == true )
                                {
                                        // The flag is set before parsing, so a group whose entries
                                        // all fail to parse still replaces the response's totals,
                                        // with "0".
                                        credit_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        credit_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        // A parse failure is logged and leaves just this
                                                        // entry out, while the rest of the group keeps
                                                        // summing.
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true )
                                                {
                                                        try {
                                                                credit_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else if ( field_name.contains("CreditAuthAmount") != true )
                                                {
                                                        try {
                                                                credit_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("Debit") == true )
                                {
                                        // Debit rule: counts add, the return amount subtracts and
                                        // the sale amount adds. For example, sale 800 and return
                                        // 150 give 650.
                                        debit_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        debit_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true )
                                                {
                                                        try {
                                                                debit_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else
                                                {
                                                        try {
                                                                debit_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("EBT") == true )
                                {
                                        // EBT rule: sale and withdrawal amounts add and the return
                                        // amount subtracts, so 400 + 100 - 50 gives 450.
                                        ebt_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        ebt_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true )
                                                {
                                                        try {
                                                                ebt_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else
                                                {
                                                        try {
                                                                ebt_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("Gift") == true )
                                {
                                        // Gift rule: every count adds, the auth count included.
                                        // Amounts containing Return, Reload, Activate or Issue
                                        // subtract. contains is case-sensitive, so
                                        // GiftDeactivateAmount does not match Activate. Example:
                                        // sale 500, reload 200, activate 1000 and cashout 100 give
                                        // 500 - 200 - 1000 + 100 = -600.
                                        gift_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        gift_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true ||
                                                                field_name.contains("Reload") == true ||
                                                                field_name.contains("Activate") == true ||
                                                                field_name.contains("Issue") == true )
                                                {
                                                        try {
                                                                gift_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else if ( field_name.equals("GiftAuthAmount") != true )
                                                {
                                                        // Only the exact name GiftAuthAmount is left out.
                                                        // GiftPostAuthAmount and GiftDeactivateAmount reach
                                                        // this branch and add.
                                                        try {
                                                                gift_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("Loyalty") == true )
                                {
                                        // Loyalty rule: it uses the gift subtraction list, so
                                        // issue, reload, activate and return amounts subtract.
                                        // LoyaltyDeactivateAmount lacks the capitalised Activate
                                        // and adds, as do the redeem and forced amounts.
                                        loyalty_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        loyalty_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true ||
                                                                field_name.contains("Reload") == true ||
                                                                field_name.contains("Activate") == true ||
                                                                field_name.contains("Issue") == true )
                                                {
                                                        try {
                                                                loyalty_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else if ( field_name.contains("Auth") != true )
                                                {
                                                        try {
                                                                loyalty_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("Cash") == true )
                                {
                                        // Cash rule: the return amount subtracts and the others
                                        // add. Void rows have column 5 set to 0 and are skipped at
                                        // the top of the loop, so void counts and amounts never
                                        // enter any group's sums.
                                        cash_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        cash_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true )
                                                {
                                                        try {
                                                                cash_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else
                                                {
                                                        try {
                                                                cash_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                                else if ( field_name.contains("Check") == true )
                                {
                                        // Check amounts named in fieldNames are sale, adjust and
                                        // void, and void is disabled. Sale and adjust amounts
                                        // therefore add, for example 300 + 20 = 320.
                                        check_flag = 0;
                                        if ( field_name.contains("Count") == true )
                                        {
                                                try {
                                                        check_count += PaxStringUtil.parseInt(val);
                                                } catch(Exception e) {
                                                        Log.exceptionLog(e);
                                                }
                                        }
                                        else if ( field_name.contains("Amount") == true )
                                        {
                                                if ( field_name.contains("Return") == true )
                                                {
                                                        try {
                                                                check_amount -= PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                                else
                                                {
                                                        try {
                                                                check_amount += PaxStringUtil.parseInt(val);
                                                        } catch(Exception e) {
                                                                Log.exceptionLog(e);
                                                        }
                                                }
                                        }
                                }
                        }
                }

                // Slot 17 holds key=value tags separated by 0x1F. Each tag is offered to the
                // nested response objects and then, unless handled specially, appended to ExtData
                // after all table-driven elements.
                for (int i = 0; i < tmp_seps[17].length; ++i)
                {
                        String tag = "";
                        String key = "";
                        String data = "";

                        tag = tmp_seps[17][i];
                        // Only the first "=" splits the tag, so "KEY=a=b" gives key KEY and data
                        // "a=b". A tag with no "=", including the single "" from an empty slot, is
                        // skipped.
                        int split = tag.indexOf('=');

                        if ( split != -1 )
                        {
                                key = tag.substring(0, split);
                                // A tag ending in "=" gives empty data, which is still stored and
                                // written as an empty element.
                                data = tag.substring(split+1);

                                // This runs for every tag, TIC and ADDLRSPDATA included, before
                                // the special cases. A key known to a nested object is therefore
                                // stored there and usually also written to ExtData.
                                setNestedField(key, data, response);

                                // Membership in xmlNameMap controls renaming and the two special
                                // cases. An unknown key is used verbatim as the element name, so
                                // it must be a legal XML name or createElement throws a
                                // DOMException.
                                if ( xmlNameMap.containsKey(key) )
                                {
                                        if ( "TIC".equals(key) )
                                        {
                                                // TIC goes only to TransactionIntegrityClass.
                                                // Because the tag pass runs after the table rows,
                                                // this replaces any value the id-206 row set from
                                                // slot 8.
                                                response.TransactionIntegrityClass = data;
                                                continue;
                                        }
                                        if ( "ADDLRSPDATA" .equals(key) )
                                        {
                                                // ADDLRSPDATA is spread over the AddlRspData members
                                                // and kept out of ExtData.
                                                parseAddlRspData(data, response);
                                                continue;
                                        }
                                        // A mapped key is renamed, so GUEST becomes GuestNum and
                                        // TOKEN becomes Token.
                                        key = xmlNameMap.get(key);
                                }

                                // The data goes in as a text node, so markup characters such as <
                                // or & are escaped on serialization and ExtData stays well formed.
                                Element node = ext_doc.createElement(key);
                                Node text = ext_doc.createTextNode(data);

                                node.appendChild(text);
                                ext_root.appendChild(node);
                        }

                }

                // Summed totals replace the members written by ids 101 to 114 only for groups that
                // produced a TransTotal element. Other groups keep the summary values read from
                // slots 22 and 23. A credit group summed to 5 and 2200 stores "5" and "2200".
                if ( credit_flag != -1 )
                {
                        response.CreditCount = Integer.toString(credit_count);
                        response.CreditAmount = Integer.toString(credit_amount);
                }
                if ( debit_flag != -1 )
                {
                        response.DebitCount = Integer.toString(debit_count);
                        response.DebitAmount = Integer.toString(debit_amount);
                }
                if ( ebt_flag != -1 )
                {
                        response.EBTCount = Integer.toString(ebt_count);
                        response.EBTAmount = Integer.toString(ebt_amount);
                }
                if ( gift_flag != -1 )
                {
                        response.GiftCount = Integer.toString(gift_count);
                        response.GiftAmount = Integer.toString(gift_amount);
                }
                if ( loyalty_flag != -1 )
                {
                        response.LoyaltyCount = Integer.toString(loyalty_count);
                        response.LoyaltyAmount = Integer.toString(loyalty_amount);
                }
                if ( cash_flag != -1 )
                {
                        response.CashCount = Integer.toString(cash_count);
                        response.CashAmount = Integer.toString(cash_amount);
                }
                if ( check_flag != -1 )
                {
                        response.CHECKCount = Integer.toString(check_count);
                        response.CHECKAmount = Integer.toString(check_amount);
                }

                String ext_data_xml = "";
                // Each serialization uses its own TransformerFactory, with no indentation and no
                // XML declaration. Output therefore starts directly with the root tag, which the
                // substring step below relies on.
                TransformerFactory transformer_factory = TransformerFactory.newInstance();
                try {
                        // A factory that rejects secure processing throws
                        // TransformerConfigurationException, which is caught below and leaves
                        // ExtData empty.
                        transformer_factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
                        Transformer transformer = transformer_factory.newTransformer();
                        DOMSource source = new DOMSource(ext_doc);
                        transformer.setOutputProperty(OutputKeys.INDENT, "no");
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                        // The writer is fixed to UTF-8, so non-ASCII tag data does not depend on
                        // the platform charset.
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                        javax.xml.transform.Result result_stream = new StreamResult(writer);
                        // Any failure in this block is logged and leaves ext_data_xml as "", which
                        // then stores an empty ExtData.
                        transformer.transform(source, result_stream);
                        // The bytes are decoded in the charset the PrintWriter wrote them with.
                        ext_data_xml = out.toString("UTF-8");
                }
                catch (javax.xml.transform.TransformerConfigurationException e) {
                        Log.exceptionLog(e);
                }
                catch (IllegalArgumentException e) {
                        Log.exceptionLog(e);
                }
                catch (TransformerException e) {
                        Log.exceptionLog(e);
                }
                catch (UnsupportedEncodingException e) {
                        Log.exceptionLog(e);
                }

                // strip the <ExtData> root tags
                if ( ext_data_xml.length() < 19 )
                {
                        // <ExtData> is 9 characters and </ExtData> is 10, so 19 is the shortest
                        // output that has both tags. An empty root serializes as <ExtData/> (10
                        // characters) and gives "".
                        response.ExtData = "";
                }
                else
                {
                        // Example: <ExtData><Line>A</Line></ExtData> keeps <Line>A</Line>, cutting
                        // 9 characters from the front and 10 from the end.
                        response.ExtData = ext_data_xml.substring(9, ext_data_xml.length() - 10);
                }

                String tot_data_xml = "";
                TransformerFactory total_transformer_factory = TransformerFactory.newInstance();
                try {
                        total_transformer_factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
                        Transformer transformer = total_transformer_factory.newTransformer();
                        DOMSource source = new DOMSource(total_doc);
                        transformer.setOutputProperty(OutputKeys.INDENT, "no");
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                        // No charset name is passed here, so no UnsupportedEncodingException can
                        // arise and none is caught. Non-ASCII text in totals depends on the
                        // platform default charset.
                        PrintWriter writer = new PrintWriter(out);
                        javax.xml.transform.Result result_stream = new StreamResult(writer);
                        transformer.transform(source, result_stream);
                        // This uses the platform default charset, as the PrintWriter did.
                        tot_data_xml = out.toString();
                }
                catch (javax.xml.transform.TransformerConfigurationException e) {
                        Log.exceptionLog(e);
                }
                catch (IllegalArgumentException e) {
                        Log.exceptionLog(e);
                }
                catch (TransformerException e) {
                        Log.exceptionLog(e);
                }

                // strip the <TransTotal> root tags
                if ( tot_data_xml.length() < 25 )
                {
                        // <TransTotal> is 12 characters and </TransTotal> is 13, giving the 25
                        // threshold. An empty root, <TransTotal/>, gives "".
                        response.TransTotal = "";
                }
                else
                {
                        // Example: <TransTotal><CreditSaleCount>4</CreditSaleCount></TransTotal>
                        // stores <CreditSaleCount>4</CreditSaleCount>.
                        response.TransTotal = tot_data_xml.substring(12, tot_data_xml.length() - 13);
                }

                // result is never changed, so reaching here returns 0 even if an XML step failed
                // and left ExtData or TransTotal empty.
                return result;
        }

        /**
         * Maps slot 17 tag keys to ExtData element names. Membership also gates the TIC and
         * ADDLRSPDATA special cases, so removing one of those keys would send it to ExtData under
         * its raw name instead.
         */
        private static final Map<String, String> xmlNameMap = MapBuilder.<String, String>create().
                                        put("TABLE", "TableNum").
                                        put("GUEST", "GuestNum").
                                        put("TICKET", "TicketNum").
                                        put("DISAMT", "DisamtNum").
                                        put("CHGAMT", "ChgamtNum").
                                        put("SIGNSTATUS", "SignStatusNum").
                                        put("FPS", "FPSOffline").
                                        put("FPSSIGN", "FPSSignStatusNum").
                                        put("FPSRECEIPT", "FPSReceiptModeNum").
                                        put("REPORTSTATUS", "ReportStatusNum").
                                        put("TOKEN", "Token").
                                        put("ADDLRSPDATA", "AddlRspData").
                                        put("MM_NAME", "MM_Name").
                                        put("HOSTECHODATA", "HostEchoData").
                                        put("VALCODE", "ValCode").
                                        put("USERLANGUAGESTATUS", "UserLanguageStatus").
                                        put("GLOBALUID", "GlobalUID").
                                        put("TIC", "TIC").
                                        toMap();

        /**
         * Offers a tag to six nested response objects in fixed order and stops at the first whose
         * setObjectValue returns true. A key two objects accept reaches only the earlier one, and
         * a key none accept is dropped here without error.
         */
        private void setNestedField(String key, String value, ReportResponse response){
            if (BaseUnpacker.setObjectValue(key, value, response.Restaurant))
                    return;

            if (BaseUnpacker.setObjectValue(key, value, response.MultiMerchant))
                    return;

            if (BaseUnpacker.setObjectValue(key, value, response.CardInfo))
                    return;

            if (BaseUnpacker.setObjectValue(key, value, response.ReportTransInfo))
                    return;

            if (BaseUnpacker.setObjectValue(key, value, response.ReportEmvTag))
                    return;
            
            if (BaseUnpacker.setObjectValue(key, value, response.FleetCard))
                return;
        }
        /**
         * Splits on the 0x1E record separator and assigns records by position. Records past
         * position 24 are ignored. Because split drops trailing empty strings, members for
         * trailing empty positions keep their previous values. For example, "A", 0x1E, "T1" sets
         * ACI to A and TransID to T1.
         */
        private void parseAddlRspData(String value, ReportResponse response) {
                String sep = "\u001E";
                if (value.contains(sep)) {
                        String[] records = value.split(sep);

                        // parse Datos Adicionales de Respuesta
                        for (int i = 0; i < records.length; ++i) {
                                // The switch index is the record position, so a record inserted in
                                // the middle shifts every later member.
                                switch(i) {
                                case 0: response.AddlRspData.ACI = records[i]; break;
                                case 1: response.AddlRspData.TransID = records[i]; break;
                                case 2: response.AddlRspData.CardLevelResult = records[i]; break;
                                case 3: response.AddlRspData.SourceReasonCode = records[i]; break;
                                case 4: response.AddlRspData.BankNetData = records[i]; break;
                                case 5: response.AddlRspData.POSEntryModeChg = records[i]; break;
                                case 6: response.AddlRspData.TranEditErrCode = records[i]; break;
                                case 7: response.AddlRspData.DiscProcCode = records[i]; break;
                                case 8: response.AddlRspData.DiscPOSEntry = records[i]; break;
                                case 9: response.AddlRspData.DiscRespCode = records[i]; break;
                                case 10: response.AddlRspData.POSData = records[i]; break;
                                case 11: response.AddlRspData.DiscTransQualifier = records[i]; break;
                                case 12: response.AddlRspData.DiscNRID = records[i]; break;
                                case 13: response.AddlRspData.TrnmsnDateTime = records[i]; break;
                                case 14: response.AddlRspData.OrigSTAN = records[i]; break;
                                case 15: response.AddlRspData.CVVErrorCode = records[i]; break;
                                case 16: response.AddlRspData.XCodeResp = records[i]; break;
                                case 17: response.AddlRspData.AthNtwkID = records[i]; break;
                                case 18: response.AddlRspData.TermEntryCapablt = records[i]; break;
                                case 19: response.AddlRspData.POSEntryMode = records[i]; break;
                                case 20: response.AddlRspData.ServCode = records[i]; break;
                                case 21: response.AddlRspData.SpendQInd = records[i]; break;
                                case 22: response.AddlRspData.WltID = records[i]; break;
                                case 23: response.AddlRspData.LocalDateTime = records[i]; break;
                                case 24: response.AddlRspData.EMVTags = records[i]; break;
                                }
                        }
                } else {
                        // With no separator the whole text is one ACI value, so "Y" sets only ACI.
                        response.AddlRspData.ACI = value;
                }

        }

        /**
         * Writes val into the response member for a field id, and ignores ids without a case. The
         * nested members TORResponseInfo, AVSInformation and MOTOECommerce must be non-null, or
         * the write throws NullPointerException.
         */
        private void setField(int idx, String val, ReportResponse response)
        {
                switch (idx)
                {
                // The EDCType written here is what later report-total rows read through
                // response.EDCType.
                case 0:
                        response.ResultCode = val;
                        break;
                case 1:
                        response.ResultTxt = val;
                        break;
                case 2:
                        response.EDCType = val;
                        break;
                // Ids 101 to 114 may be overwritten after the loop by the summed group totals.
                case 79:
                        response.TotalRecord = val;
                        break;
                case 80:
                        response.RecordNumber = val;
                        break;
                case 81:
                        response.PaymentType = val;
                        break;
                case 82:
                        response.OrigPaymentType = val;
                        break;
                case 83:
                        response.HostTraceNum = val;
                        break;
                case 84:
                        response.BatchNum = val;
                        break;
                case 85:
                        response.AuthCode = val;
                        break;
                case 86:
                        response.HostCode = val;
                        break;
                case 87:
                        response.HostResponse = val;
                        break;
                case 88:
                        response.Message = val;
                        break;
                case 89:
                        response.ApprovedAmount = val;
                        break;
                case 90:
                        response.RemainingBalance = val;
                        break;
                case 91:
                        response.ExtraBalance = val;
                        break;
                case 92:
                        response.BogusAccountNum = val;
                        break;
                case 93:
                        response.CardType = val;
                        break;
                case 94:
                        response.CvResponse = val;
                        break;
                case 95:
                        response.RefNum = val;
                        break;
                case 96:
                        response.ECRRefNum = val;
                        break;
                case 97:
                        response.Timestamp = val;
                        break;
                case 98:
                        response.ClerkID = val;
                        break;
                case 99:
                        response.ShiftID = val;
                        break;
                case 100:
                        response.ReportType = val;
                        break;
                case 101:
                        response.CreditCount = val;
                        break;
                case 102:
                        response.CreditAmount = val;
                        break;
                case 103:
                        response.DebitCount = val;
                        break;
                case 104:
                        response.DebitAmount = val;
                        break;
                case 105:
                        response.EBTCount = val;
                        break;
                case 106:
                        response.EBTAmount = val;
                        break;
                case 107:
                        response.GiftCount = val;
                        break;
                case 108:
                        response.GiftAmount = val;
                        break;
                case 109:
                        response.LoyaltyCount = val;
                        break;
                case 110:
                        response.LoyaltyAmount = val;
                        break;
                case 111:
                        response.CashCount = val;
                        break;
                case 112:
                        response.CashAmount = val;
                        break;
                case 113:
                        response.CHECKCount = val;
                        break;
                case 114:
                        response.CHECKAmount = val;
                        break;

                // Ids 145 to 176 come from the "="-split lists in slot 25 (counts) and slot 26
                // (amounts), at the row's column 2 position.
                case 145:
                        response.VisaCount = val;
                        break;
                case 146:
                        response.MasterCardCount = val;
                        break;
                case 147:
                        response.AMEXCount = val;
                        break;
                case 148:
                        response.DinersCount = val;
                        break;
                case 149:
                        response.DiscoverCount = val;
                        break;
                case 150:
                        response.JCBCount = val;
                        break;
                case 151:
                        response.enRouteCount = val;
                        break;
                case 152:
                        response.ExtendedCount = val;
                        break;

                case 153:
                        response.VisaAmount = val;
                        break;
                case 154:
                        response.MasterCardAmount = val;
                        break;
                case 155:
                        response.AMEXAmount = val;
                        break;
                case 156:
                        response.DinersAmount = val;
                        break;
                case 157:
                        response.DiscoverAmount = val;
                        break;
                case 158:
                        response.JCBAmount = val;
                        break;
                case 159:
                        response.enRouteAmount = val;
                        break;
                case 160:
                        response.ExtendedAmount = val;
                        break;
                case 161:
                        response.VisaFleetCount = val;
                        break;
                case 162:
                        response.MasterCardFleetCount = val;
                        break;
                case 163:
                        response.FleetOneCount = val;
                        break;
                case 164:
                        response.FleetwideCount = val;
                        break;
                case 165:
                        response.FuelmanCount = val;
                        break;
                case 166:
                        response.GascardCount = val;
                        break;
                case 167:
                        response.VoyagerCount = val;
                        break;
                case 168:
                        response.WrightExpressCount = val;
                        break;

                case 169:
                        response.VisaFleetAmount = val;
                        break;
                case 170:
                        response.MasterCardFleetAmount = val;
                        break;
                case 171:
                        response.FleetOneAmount = val;
                        break;
                case 172:
                        response.FleetwideAmount = val;
                        break;
                case 173:
                        response.FuelmanAmount = val;
                        break;
                case 174:
                        response.GascardAmount = val;
                        break;
                case 175:
                        response.VoyagerAmount = val;
                        break;
                case 176:
                        response.WrightExpressAmount = val;
                        break;
                case 177:
                        response.InvNum = val;
                        break;
                case 178:
                        response.TransactionIdentifier = val;
                        break;
                // Ids 179 to 191 fill TORResponseInfo from slot 27, positions 0 to 12.
                case 179:
                        response.TORResponseInfo.RecordType = val;
                        break;
                case 180:
                        response.TORResponseInfo.ReversalTimeStamp = val;
                        break;
                case 181:
                        response.TORResponseInfo.HostResponseCode = val;
                        break;
                case 182:
                        response.TORResponseInfo.HostResponseMessage = val;
                        break;
                case 183:
                        response.TORResponseInfo.HostReferenceNumber = val;
                        break;
                case 184:
                        response.TORResponseInfo.GatewayTransactionID = val;
                        break;
                case 185:
                        response.TORResponseInfo.OrigAmount = val;
                        break;
                case 186:
                        response.TORResponseInfo.MaskedPAN = val;
                        break;
                case 187:
                        response.TORResponseInfo.BatchNo = val;
                        break;
                case 188:
                        response.TORResponseInfo.ReversalAuthCode = val;
                        break;
                case 189:
                        response.TORResponseInfo.OrigTransType = val;
                        break;
                case 190:
                        response.TORResponseInfo.OrigTransDateTime = val;
                        break;
                case 191:
                        response.TORResponseInfo.OrigTransAuthCode = val;
                        break;
                case 192:
                        response.TransactionRemainingAmount = val;
                        break;
                case 193:
                        response.GiftCardType = val;
                        break;
                case 194:
                        response.DebitAccountType = val;
                        break;
                // Ids 195 to 199 fill AVSInformation from slot 28, and ids 200 to 205 fill
                // MOTOECommerce from slot 29.
                case 195:
                        response.AVSInformation.AVSApprovalCode = val;
                        break;
                case 196:
                        response.AVSInformation.AVSMessage = val;
                        break;
                case 197:
                        response.AVSInformation.ZipCode = val;
                        break;
                case 198:
                        response.AVSInformation.Address = val;
                        break;
                case 199:
                        response.AVSInformation.Address2 = val;
                        break;
                case 200:
                        response.MOTOECommerce.MOTOECommerceMode = val;
                        break;
                case 201:
                        response.MOTOECommerce.TransactionType = val;
                        break;
                case 202:
                        response.MOTOECommerce.SecureType = val;
                        break;
                case 203:
                        response.MOTOECommerce.OrderNumber = val;
                        break;
                case 204:
                        response.MOTOECommerce.Installments = val;
                        break;
                case 205:
                        response.MOTOECommerce.CurrentInstallment = val;
                        break;

                // TransactionIntegrityClass set here from slot 8 can be replaced later by a TIC
                // tag from slot 17.
                case 206:
                        response.TransactionIntegrityClass = val;
                        break;
                case 207:
                        response.GatewayTransactionID = val;
                        break;
                case 208:
                        response.HostDetailedMessage = val;
                        break;
                case 209:
                        response.RetrievalReferenceNumber = val;
                        break;
                case 210:
                        response.PaymentService2000 = val;
                        break;
                case 211:
                        response.AuthorizationResponse = val;
                        break;
                case 212:
                        response.IssuerResponseCode = val;
                        break;
                }
        }

        /**
         * Picks a report-total value for the report's EDC index type. For type 0, an ALL report,
         * it ignores main and reads line1 as up to seven "&"-separated groups of "="-separated
         * values, returning group subfld at position ioff. For other types it returns main only
         * when type equals tgtFld, and otherwise "".
         */
        private String resolveField(int tgtFld, int type, int subfld, String main, String line1, int ioff)
        {
                String result = "";

                switch (type)
                {
                // The raw line is needed because the "="-split value merges neighbouring groups.
                // For example, "4=2500&2=800" splits into 4, 2500&2 and 800.
                case 0: // ALL
                {
                	String fsep = "&";
                    String eqsep = "=";
                    String emptyLine[] = {"", "", "", "", "", "", ""};
                    // For that line, subfld 1 with ioff 1 returns "800", and subfld 2 returns ""
                    // because there is no third group.
                    String[] groups = line1.split(fsep);
                    String[][] fields = new String[7][];

                    // Groups beyond those present become empty arrays, so any missing group or
                    // position yields "".
                    for (int i = 0; i < fields.length; ++i)
                    {
                            if ( i < groups.length )
                                    fields[i] = groups[i].split(eqsep);
                            else
                                    fields[i] = new String[0];
                    }

                    if ( subfld < fields.length && ioff < fields[subfld].length )
                        result = fields[subfld][ioff];

                }
                        break;
                default: // = edctype
                        // A DEBIT report has index 2, so a row with tgtFld 2 keeps main and a row
                        // with tgtFld 1 gets "".
                        if ( type == tgtFld )
                                result = main;
                        break;
                }

                return result;
        }

        /**
         * Returns the trimmed name for a field id, or "" for ids at or beyond 145, the length of
         * fieldNames. A negative id throws ArrayIndexOutOfBoundsException.
         */
        final private String getFieldName(int index)
        {
                String name = "";

                if (index >= fieldNames.length)
                        return name;

                name = fieldNames[index].trim();

                return name;
        }

        /**
         * Maps an exact, case-sensitive EDC name to the index compared with column 7 of
         * fieldSpecs. Any other text, "credit" for example, gives -1, which makes unpack fail at
         * the first non-empty total.
         */
        private int edcTypeToIndex(String EDCType)
        {
                if (EDCType.compareTo("ALL") == 0)
                        return 0;
                else if (EDCType.compareTo("CREDIT") == 0)
                        return 1;
                else if (EDCType.compareTo("DEBIT") == 0)
                        return 2;
                else if (EDCType.compareTo("CHECK") == 0)
                        return 3;
                else if (EDCType.compareTo("EBT") == 0)
                        return 4;
                else if (EDCType.compareTo("GIFT") == 0)
                        return 5;
                else if (EDCType.compareTo("LOYALTY") == 0)
                        return 6;
                else if (EDCType.compareTo("CASH") == 0)
                        return 7;
                else
                    return -1;
        }

        /**
         * Codes are not in index order: "03" is EBT, which edcTypeToIndex numbers 4, and "07" is
         * CHECK, numbered 3. Only exact two-character codes match, so "1" or " 01" returns "".
         */
        private String edcTypeName(String code)
        {
                String name = "";

                if (code.compareTo("00") == 0)
                        name = "ALL";
                else if (code.compareTo("01") == 0)
                        name = "CREDIT";
                else if (code.compareTo("02") == 0)
                        name = "DEBIT";
                else if (code.compareTo("03") == 0)
                        name = "EBT";
                else if (code.compareTo("04") == 0)
                        name = "GIFT";
                else if (code.compareTo("05") == 0)
                        name = "LOYALTY";
                else if (code.compareTo("06") == 0)
                        name = "CASH";
                else if (code.compareTo("07") == 0)
                        name = "CHECK";

                return name;
        }

        /**
         * Codes out of range and not 99 give ""; text that is not a number reads as 0.
         */
        private String paymentTypeName(String code)
        {
                String name = "";
                int i = -1;

                // The code is parsed as an integer, so "01" and "1" select the same entry.
                i = PaxStringUtil.parseInt(code);

                if (i >= 0 && i < POSLinkCommon.transTypeNames.length)
                {
                        // Table entries are trimmed of padding before being returned.
                        name = POSLinkCommon.transTypeNames[i].trim();
                }
                else if (i == 99)
                {
                        // 99 reaches this branch only when the table has fewer than 100 entries.
                        name = "REVERSAL";
                }

                return name;
        }

        /**
         * Row len lists, for each received field position, the slot that field fills. Even rows
         * are {-1} and discard the whole reply, and len must be 0 to 13. Odd rows share slots 0 to
         * 3 and differ after that: row 1 sends its seventh field to slot 17, the tag slot, while
         * row 13 fills slots up to 29.
         */
        static int[][] responseIndexMap = {
                { -1 },
                { 0, 1, 2, 3, 4, 5, 17 },
                { -1 },
                { 0, 1, 2, 3, 6, 7, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27 },
                { -1 },
                { 0, 1, 2, 3, 8, 4, 9, 11, 12, 13 },
                { -1 },
                { 0, 1, 2, 3, 18, 19, 20, 21 },
                { -1 },
                { 0, 1, 2, 3, 22, 23, 21, 24 },
                { -1 },
                { 0, 1, 2, 3, 25, 26 },
                { -1 },
                { 0, 1, 2, 3, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27, 28, 29 },
        };

}
