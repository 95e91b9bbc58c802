/*
 * Turns the items of one report response into a ReportResponse. unpack places the items into a
 * 32-slot field array using the pax_report row for the command, splits fields 0 to 29 into parts,
 * then walks report_pax_tgate top to bottom to read, convert and store each item. Items go either
 * onto resp fields through setResponseValue or into two DOM trees, ExtData and TransTotal, which
 * are serialized, stripped of their root tags and stored as strings. Tender totals are summed
 * during the walk and then overwrite the per-tender counts and amounts. The name=value pairs of
 * field 17 are handled last through setAdditional, the tag map and setAddlRspData.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ReportUnpacker {
    /**
     * Renames keys from the name=value pairs of field 17 before they become ExtData element names,
     * so TABLE=12 ends up as a TableNum element holding 12. TIC and ADDLRSPDATA are in the map
     * only so unpack recognises them; unpack handles both itself and never uses their mapped
     * names. Keys absent from the map keep their received spelling as the element name.
     */
    private static final Map<String, String> XML_TAG_NAME_MAP_NAME_VAL = MapBuilder.<String, String>create()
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
            .build();

    /**
     * Holds the received fields by slot, one string per slot 0 to 29. Every member starts as an
     * empty string, so nothing copied from here is null. unpack replaces the instance on each call
     * and does its own processing on the local field array, not on these members.
     */
    class REPORTPAX_struct {
        /**
         * Sizes the field array in unpack. The struct has 30 string members, so slots 30 and 31 of
         * that array are never copied into it, and no shown pax_report row writes them.
         */
        private static final int MEMBER_NUM = 32;

        public String command;
        public String version;
        public String responseCode;
        public String responseMsg;
        public String EDCtype;
        public String totalData;
        public String totalRecord;
        public String recordNumber;
        public String hosts;
        public String transactionType;
        public String origTransactionType;
        public String Amounts;
        public String Accounts;
        public String traces;
        public String cashier;
        public String commercial;
        public String check;
        public String additional;
        public String linenumber;
        public String lineMsg;
        public String report;
        public String timestamp;
        public String TotalCount;
        public String TotalAmount;
        public String batch;
        public String SAFTotalCount;
        public String SAFTotalAmount;
        public String TORInfo;
        public String avsInfo;
        public String motoInfo;

        public REPORTPAX_struct() {
            command = "";
            version = "";
            responseCode = "";
            responseMsg = "";
            EDCtype = "";
            totalData = "";
            totalRecord = "";
            recordNumber = "";
            hosts = "";
            transactionType = "";
            origTransactionType = "";
            Amounts = "";
            Accounts = "";
            traces = "";
            cashier = "";
            commercial = "";
            check = "";
            additional = "";
            linenumber = "";
            lineMsg = "";
            report = "";
            timestamp = "";
            TotalCount = "";
            TotalAmount = "";
            batch = "";
            SAFTotalCount = "";
            SAFTotalAmount = "";
            TORInfo = "";
            avsInfo = "";
            motoInfo = "";
        }

        /**
         * Returns the fixed slot count, not how many fields a response actually filled; unpack
         * uses it both to size its field array and to bound the slot positions taken from
         * pax_report.
         */
        public int getMembernum() {
            return MEMBER_NUM;
        }
    }

    /**
     * Numbers every item unpack can produce. One id plays several roles: the NAME column of
     * report_pax_tgate, the case label in setResponseValue, and for ids 0 to 144 the index into
     * slItemNames; pax_report also reuses some of these constants as slot positions. Ids must stay
     * unique for the switch in setResponseValue to compile, and those up to Line must keep
     * matching the order of slItemNames.
     */
    class REPORTPAXTGATE {
        final static int ResultCode = 0;
        final static int ResultTxt = 1;
        final static int EDCType = 2;
        final static int CreditSaleCount = 3;
        final static int CreditSaleAmount = 4;
        final static int CreditForcedCount = 5;
        final static int CreditForcedAmount = 6;
        final static int CreditReturnCount = 7;
        final static int CreditReturnAmount = 8;
        final static int CreditAuthCount = 9;
        final static int CreditAuthAmount = 10;
        final static int CreditPostAuthCount = 11;
        final static int CreditPostAuthAmount = 12;
        final static int CreditVoidCount = 13;
        final static int CreditVoidAmount = 14;
        final static int DebitSaleCount = 15;
        final static int DebitSaleAmount = 16;
        final static int DebitReturnCount = 17;
        final static int DebitReturnAmount = 18;
        final static int EBTSaleCount = 19;
        final static int EBTSaleAmount = 20;
        final static int EBTReturnCount = 21;
        final static int EBTReturnAmount = 22;
        final static int EBTWithdrawalCount = 23;
        final static int EBTWithdrawalAmount = 24;
        final static int EBTVoidCount = 25;
        final static int EBTVoidAmount = 26;
        final static int GiftSaleCount = 27;
        final static int GiftSaleAmount = 28;
        final static int GiftAuthCount = 29;
        final static int GiftAuthAmount = 30;
        final static int GiftPostAuthCount = 31;
        final static int GiftPostAuthAmount = 32;
        final static int GiftActivateCount = 33;
        final static int GiftActivateAmount = 34;
        final static int GiftIssueCount = 35;
        final static int GiftIssueAmount = 36;
        final static int GiftReloadCount = 37;
        final static int GiftReloadAmount = 38;
        final static int GiftReturnCount = 39;
        final static int GiftReturnAmount = 40;
        final static int GiftForcedCount = 41;
        final static int GiftForcedAmount = 42;
        final static int GiftCashoutCount = 43;
        final static int GiftCashoutAmount = 44;
        final static int GiftDeactivateCount = 45;
        final static int GiftDeactivateAmount = 46;
        final static int GiftVoidCount = 47;
        final static int GiftVoidAmount = 48;
        final static int GiftAdjustCount = 49;
        final static int GiftAdjustAmount = 50;
        final static int LoyaltyRedeemCount = 51;
        final static int LoyaltyRedeemAmount = 52;
        final static int LoyaltyIssueCount = 53;
        final static int LoyaltyIssueAmount = 54;
        final static int LoyaltyReloadCount = 55;
        final static int LoyaltyReloadAmount = 56;
        final static int LoyaltyReturnCount = 57;
        final static int LoyaltyReturnAmount = 58;
        final static int LoyaltyForcedCount = 59;
        final static int LoyaltyForcedAmount = 60;
        final static int LoyaltyActivateCount = 61;
        final static int LoyaltyActivateAmount = 62;
        final static int LoyaltyDectivateCount = 63;
        final static int LoyaltyDeactivateAmount = 64;
        final static int LoyaltyVoidCount = 65;
        final static int LoyaltyVoidAmount = 66;
        final static int CashSaleCount = 67;
        final static int CashSaleAmount = 68;
        final static int CashReturnCount = 69;
        final static int CashReturnAmount = 70;
        final static int CashVoidCount = 71;
        final static int CashVoidAmount = 72;
        final static int CheckSaleCount = 73;
        final static int CheckSaleAmount = 74;
        final static int CheckAdjustCount = 75;
        final static int CheckAdjustAmount = 76;
        final static int CheckVoidCount = 77;
        final static int CheckVoidAmount = 78;
        final static int TotalRecord = 79;
        final static int RecordNumber = 80;
        final static int PaymentType = 81;
        final static int OrigPaymentType = 82;
        final static int HostTraceNum = 83;
        final static int BatchNum = 84;
        final static int AuthCode = 85;
        final static int HostCode = 86;
        final static int HostResponse = 87;
        final static int Message = 88;
        final static int ApprovedAmount = 89;
        final static int RemainingBalance = 90;
        final static int ExtraBalance = 91;
        final static int BogusAccountNum = 92;
        final static int CardType = 93;
        final static int CvResponse = 94;
        final static int RefNum = 95;
        final static int ECRRefNum = 96;
        final static int Timestamp = 97;
        final static int ClerkID = 98;
        final static int ShiftID = 99;
        final static int ReportType = 100;
        final static int CreditCount = 101;
        final static int CreditAmount = 102;
        final static int DebitCount = 103;
        final static int DebitAmount = 104;
        final static int EBTCount = 105;
        final static int EBTAmount = 106;
        final static int GiftCount = 107;
        final static int GiftAmount = 108;
        final static int LoyaltyCount = 109;
        final static int LoyaltyAmount = 110;
        final static int CashCount = 111;
        final static int CashAmount = 112;
        final static int CHECKCount = 113;
        final static int CHECKAmount = 114;
        final static int PLEntryMode = 115;
        final static int PLNameOnCard = 116;
        final static int PLCardPresent = 117;
        final static int PLZip = 118;
        final static int PLPONumber = 119;
        final static int PLCustCode = 120;
        final static int AmountDue = 121;
        final static int TipAmount = 122;
        final static int CashBackAmount = 123;
        final static int MerchantFee = 124;
        final static int TaxAmount = 125;
        final static int ExpDate = 126;
        final static int EBTType = 127;
        final static int VoucherNum = 128;
        final static int NewAccountNo = 129;
        final static int CVVMessage = 130;
        final static int CheckSaleType = 131;
        final static int CheckRoutingNum = 132;
        final static int CheckNum = 133;
        final static int CheckType = 134;
        final static int CheckIDType = 135;
        final static int CheckIDValue = 136;
        final static int Birth = 137;
        final static int PhoneNum = 138;
        final static int TaxExempt = 139;
        final static int TaxExemptID = 140;
        final static int TableNum = 141;
        final static int GuestNum = 142;
        final static int TicketNum = 143;
        final static int Line = 144;
        final static int SAFVisaCount = 145;
        final static int SAFMasterCardCount = 146;
        final static int SAFAmexCount = 147;
        final static int SAFDinersCount = 148;
        final static int SAFDiscoverCount = 149;
        final static int SAFJCBCount = 150;
        final static int SAFenRouteCount = 151;
        final static int SAFExtendedCount = 152;
        final static int SAFVisaAmt = 153;
        final static int SAFMasterCardAmt = 154;
        final static int SAFAmexAmt = 155;
        final static int SAFDinersAmt = 156;
        final static int SAFDiscoverAmt = 157;
        final static int SAFJCBAmt = 158;
        final static int SAFenRouteAmt = 159;
        final static int SAFExtendedAmt = 160;
        final static int SAFVisaFleetCount = 161;
        final static int SAFMasterCardFleetCount = 162;
        final static int SAFFleetOneCount = 163;
        final static int SAFFleetwideCount = 164;
        final static int SAFFulemanCount = 165;
        final static int SAFGascardCount = 166;
        final static int SAFVoyagerCount = 167;
        final static int SAFWrightExpressCount = 168;
        final static int SAFVisaFleetAmount = 169;
        final static int SAFMasterCardFleetAmount = 170;
        final static int SAFFleetOneAmount = 171;
        final static int SAFFleetwideAmount = 172;
        final static int SAFFulemanAmount = 173;
        final static int SAFGascardAmount = 174;
        final static int SAVoyagerAmount = 175;
        final static int SAFWrightExpressAmount = 176;
        final static int InvNum = 177;
        final static int TransactionIdentifier = 178;
        final static int RecordType = 179;
        final static int ReversalTimeStamp = 180;
        final static int HostResponseCode = 181;
        final static int HostResponseMessage = 182;
        final static int HostReferenceNumber = 183;
        final static int GatewayTransactionID = 184;
        final static int OrigAmount = 185;
        final static int MaskedPAN = 186;
        final static int BatchNo = 187;
        final static int ReversalAuthCode = 188;
        final static int OrigTransType = 189;
        final static int OrigTransDateTime = 190;
        final static int OrigTransAuthCode = 191;
        final static int TransactionRemainingAmount = 192;
        final static int GiftCardType = 193;
        final static int DebitAccountType = 194;
        final static int AVSCode = 195;
        final static int AVSMessage = 196;
        final static int ZipCode = 197;
        final static int Address1 = 198;
        final static int Address2 = 199;
        final static int MOTOECommerceMode = 200;
        final static int TransactionType = 201;
        final static int SecureType = 202;
        final static int OrderNumber = 203;
        final static int Installments = 204;
        final static int Currentinstallment = 205;
        final static int TranIntgClass = 206;
        final static int GateWayTransaction = 207;
        final static int HostDetailedMessage = 208;
        final static int RetrievalReferenceNumber = 209;
    }

    /**
     * Element names for the ExtData and TransTotal trees, indexed by REPORTPAXTGATE id, so entry n
     * must spell the constant whose value is n: entry 3 is CreditSaleCount and entry 144 is Line.
     * The tender sums in unpack look for substrings such as Credit, Return and Amount in these
     * names, so renaming an entry changes both the XML tag and the arithmetic. Ids above 144 have
     * no entry.
     */
    static String[] slItemNames = {
            "ResultCode",
            "ResultTxt",
            "EDCType",
            "CreditSaleCount",
            "CreditSaleAmount",
            "CreditForcedCount",
            "CreditForcedAmount",
            "CreditReturnCount",
            "CreditReturnAmount",
            "CreditAuthCount",
            "CreditAuthAmount",
            "CreditPostAuthCount",
            "CreditPostAuthAmount",
            "CreditVoidCount",
            "CreditVoidAmount",
            "DebitSaleCount",
            "DebitSaleAmount",
            "DebitReturnCount",
            "DebitReturnAmount",
            "EBTSaleCount",
            "EBTSaleAmount",
            "EBTReturnCount",
            "EBTReturnAmount",
            "EBTWithdrawalCount",
            "EBTWithdrawalAmount",
            "EBTVoidCount",
            "EBTVoidAmount",
            "GiftSaleCount",
            "GiftSaleAmount",
            "GiftAuthCount",
            "GiftAuthAmount",
            "GiftPostAuthCount",
            "GiftPostAuthAmount",
            "GiftActivateCount",
            "GiftActivateAmount",
            "GiftIssueCount",
            "GiftIssueAmount",
            "GiftReloadCount",
            "GiftReloadAmount",
            "GiftReturnCount",
            "GiftReturnAmount",
            "GiftForcedCount",
            "GiftForcedAmount",
            "GiftCashoutCount",
            "GiftCashoutAmount",
            "GiftDeactivateCount",
            "GiftDeactivateAmount",
            "GiftVoidCount",
            "GiftVoidAmount",
            "GiftAdjustCount",
            "GiftAdjustAmount",
            "LoyaltyRedeemCount",
            "LoyaltyRedeemAmount",
            "LoyaltyIssueCount",
            "LoyaltyIssueAmount",
            "LoyaltyReloadCount",
            "LoyaltyReloadAmount",
            "LoyaltyReturnCount",
            "LoyaltyReturnAmount",
            "LoyaltyForcedCount",
            "LoyaltyForcedAmount",
            "LoyaltyActivateCount",
            "LoyaltyActivateAmount",
            "LoyaltyDectivateCount",
            "LoyaltyDeactivateAmount",
            "LoyaltyVoidCount",
            "LoyaltyVoidAmount",
            "CashSaleCount",
            "CashSaleAmount",
            "CashReturnCount",
            "CashReturnAmount",
            "CashVoidCount",
            "CashVoidAmount",
            "CheckSaleCount",
            "CheckSaleAmount",
            "CheckAdjustCount",
            "CheckAdjustAmount",
            "CheckVoidCount",
            "CheckVoidAmount",
            "TotalRecord",
            "RecordNumber",
            "PaymentType",
            "OrigPaymentType",
            "HostTraceNum",
            "BatchNum",
            "AuthCode",
            "HostCode",
            "HostResponse",
            "Message",
            "ApprovedAmount",
            "RemainingBalance",
            "ExtraBalance",
            "BogusAccountNum",
            "CardType",
            "CvResponse",
            "RefNum",
            "ECRRefNum",
            "Timestamp",
            "ClerkID",
            "ShiftID",
            "ReportType",
            "CreditCount",
            "CreditAmount",
            "DebitCount",
            "DebitAmount",
            "EBTCount",
            "EBTAmount",
            "GiftCount",
            "GiftAmount",
            "LoyaltyCount",
            "LoyaltyAmount",
            "CashCount",
            "CashAmount",
            "CHECKCount",
            "CHECKAmount",
            "PLEntryMode",
            "PLNameOnCard",
            "PLCardPresent",
            "PLZip",
            "PLPONumber",
            "PLCustCode",
            "AmountDue",
            "TipAmount",
            "CashBackAmount",
            "MerchantFee",
            "TaxAmount",
            "ExpDate",
            "EBTType",
            "VoucherNum",
            "NewAccountNo",
            "CVVMessage",
            "CheckSaleType",
            "CheckRoutingNum",
            "CheckNum",
            "CheckType",
            "CheckIDType",
            "CheckIDValue",
            "Birth",
            "PhoneNum",
            "TaxExempt",
            "TaxExemptID",
            "TableNum",
            "GuestNum",
            "TicketNum",
            "Line"
    };

    /**
     * Chosen by the iCommand argument of unpack; row iCommand lists, for each received item in
     * order, the field slot it fills. There are 14 rows, so iCommand must be 0 to 13, and every
     * even row is just -1, which places nothing and leaves all slots empty. For row 1 the first
     * six items fill slots 0 to 5 and the seventh fills slot 17.
     */
    static int[][] pax_report = {
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.CreditSaleAmount,//4
                    REPORTPAXTGATE.CreditForcedCount,//5
                    REPORTPAXTGATE.DebitReturnCount//17
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.CreditForcedAmount,//6
                    REPORTPAXTGATE.CreditReturnCount,//7
                    REPORTPAXTGATE.CreditReturnAmount,//8
                    REPORTPAXTGATE.CreditSaleAmount,//4
                    REPORTPAXTGATE.CreditAuthCount,//9
                    REPORTPAXTGATE.CreditAuthAmount,//10
                    REPORTPAXTGATE.CreditPostAuthCount,//11
                    REPORTPAXTGATE.CreditPostAuthAmount,//12
                    REPORTPAXTGATE.CreditVoidCount,//13
                    REPORTPAXTGATE.CreditVoidAmount,//14
                    REPORTPAXTGATE.DebitSaleCount,//15
                    REPORTPAXTGATE.DebitSaleAmount,//16
                    REPORTPAXTGATE.DebitReturnCount,//17
                    REPORTPAXTGATE.GiftSaleCount//27
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.CreditReturnAmount,//8
                    REPORTPAXTGATE.CreditSaleAmount,//4
                    REPORTPAXTGATE.CreditAuthCount,//9
                    REPORTPAXTGATE.CreditPostAuthCount,//11
                    REPORTPAXTGATE.CreditPostAuthAmount,//12
                    REPORTPAXTGATE.CreditVoidCount//13
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.DebitReturnAmount,//18
                    REPORTPAXTGATE.EBTSaleCount,//19
                    REPORTPAXTGATE.EBTSaleAmount,//20
                    REPORTPAXTGATE.EBTReturnCount//21
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.EBTReturnAmount,//22
                    REPORTPAXTGATE.EBTWithdrawalCount,//23
                    REPORTPAXTGATE.EBTReturnCount,//21
                    REPORTPAXTGATE.EBTWithdrawalAmount//24
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.EBTVoidCount,//25
                    REPORTPAXTGATE.EBTVoidAmount//26
            },
            {-1},
            {REPORTPAXTGATE.ResultCode,//0
                    REPORTPAXTGATE.ResultTxt,//1
                    REPORTPAXTGATE.EDCType,//2
                    REPORTPAXTGATE.CreditSaleCount,//3
                    REPORTPAXTGATE.CreditReturnAmount,//8
                    REPORTPAXTGATE.CreditSaleAmount,//4
                    REPORTPAXTGATE.CreditAuthCount,//9
                    REPORTPAXTGATE.CreditAuthAmount,//10
                    REPORTPAXTGATE.CreditPostAuthCount,//11
                    REPORTPAXTGATE.CreditPostAuthAmount,//12
                    REPORTPAXTGATE.CreditVoidCount,//13
                    REPORTPAXTGATE.CreditVoidAmount,//14
                    REPORTPAXTGATE.DebitSaleCount,//15
                    REPORTPAXTGATE.DebitSaleAmount,//16
                    REPORTPAXTGATE.DebitReturnCount,//17
                    REPORTPAXTGATE.GiftSaleCount,//27
                    REPORTPAXTGATE.GiftSaleAmount,//28
                    REPORTPAXTGATE.GiftAuthCount//29
            }
    };

    /**
     * Replaced by a fresh struct at the start of each unpack call, so it only ever holds the
     * fields of the most recent response; no other method in this class reads it.
     */
    private REPORTPAX_struct m_reportpax = null;

    // pax_tgate_table
    final private static int NAME = 0;
    /**
     * Column indexes into each report_pax_tgate row. CLASSES picks one of the 30 split fields and
     * SUB an element inside it, with -1 meaning the whole unsplit field. BACKUP1 and BACKUP2 name
     * a second field and element for the fallback formats; on the total rows they instead give the
     * group index in the ALL breakdown and the EDC code of the tender the row belongs to. A
     * negative CLASSES makes unpack return -1.
     */
    final private static int CLASSES = 1;
    final private static int SUB = 2;
    final private static int FORMAT = 3;
    final private static int EXTDATA = 4;
    /**
     * A row whose USED column is 0 is skipped entirely: no value is read, nothing reaches resp or
     * the XML, and nothing is added to the sums. The void rows of each tender are switched off
     * this way.
     */
    final private static int USED = 5;
    final private static int BACKUP1 = 6;
    final private static int BACKUP2 = 7;

    /**
     * Rows are processed top to bottom, and the order matters: the EDCType row stores resp.EDCType
     * before any total row needs it to decide which tender the totals belong to. EXTDATA 0 sends
     * the value to setResponseValue, so a new row of that kind needs a matching case there;
     * EXTDATA 1 sends it into the XML under its slItemNames entry, so the id needs a name there.
     */
    static int[][] report_pax_tgate = {
            // name, field class, sub index, format, extdata (0 = response field, 1 = ExtData/TransTotal), used, backup class, backup sub index

            {REPORTPAXTGATE.ResultCode, 2, -1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ResultTxt, 3, -1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.EDCType, 4, -1, POSLinkCommon.TRANSFER.EDCTYPE.ordinal(), 0, 1, -1, -1},

            {REPORTPAXTGATE.CreditSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditForcedCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditForcedAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditReturnCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditReturnAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditAuthCount, 5, 6, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditAuthAmount, 5, 7, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditPostAuthCount, 5, 8, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditPostAuthAmount, 5, 9, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
            {REPORTPAXTGATE.CreditVoidCount, 5, 10, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 0, 1},
            {REPORTPAXTGATE.CreditVoidAmount, 5, 11, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 0, 1},

            {REPORTPAXTGATE.DebitSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {REPORTPAXTGATE.DebitSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {REPORTPAXTGATE.DebitReturnCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
            {REPORTPAXTGATE.DebitReturnAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},

            {REPORTPAXTGATE.EBTSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTReturnCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTReturnAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTWithdrawalCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTWithdrawalAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
            {REPORTPAXTGATE.EBTVoidCount, 5, 6, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 2, 4},
            {REPORTPAXTGATE.EBTVoidAmount, 5, 7, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 2, 4},

            {REPORTPAXTGATE.GiftSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftAuthCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftAuthAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftPostAuthCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftPostAuthAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftActivateCount, 5, 6, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftActivateAmount, 5, 7, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftIssueCount, 5, 8, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftIssueAmount, 5, 9, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftReloadCount, 5, 10, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftReloadAmount, 5, 11, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftReturnCount, 5, 12, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftReturnAmount, 5, 13, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftForcedCount, 5, 14, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftForcedAmount, 5, 15, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftCashoutCount, 5, 16, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftCashoutAmount, 5, 17, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftDeactivateCount, 5, 18, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftDeactivateAmount, 5, 19, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftVoidCount, 5, 20, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
            {REPORTPAXTGATE.GiftVoidAmount, 5, 21, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
            {REPORTPAXTGATE.GiftAdjustCount, 5, 20, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
            {REPORTPAXTGATE.GiftAdjustAmount, 5, 21, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},

            {REPORTPAXTGATE.LoyaltyRedeemCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyRedeemAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyIssueCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyIssueAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyReloadCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyReloadAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyReturnCount, 5, 6, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyReturnAmount, 5, 7, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyForcedCount, 5, 8, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyForcedAmount, 5, 9, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyActivateCount, 5, 10, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyActivateAmount, 5, 11, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyDectivateCount, 5, 12, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyDeactivateAmount, 5, 13, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
            {REPORTPAXTGATE.LoyaltyVoidCount, 5, 14, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 4, 6},
            {REPORTPAXTGATE.LoyaltyVoidAmount, 5, 15, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 4, 6},

            {REPORTPAXTGATE.CashSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {REPORTPAXTGATE.CashSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {REPORTPAXTGATE.CashReturnCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {REPORTPAXTGATE.CashReturnAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
            {REPORTPAXTGATE.CashVoidCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 5, 7},
            {REPORTPAXTGATE.CashVoidAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 5, 7},

            {REPORTPAXTGATE.CheckSaleCount, 5, 0, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {REPORTPAXTGATE.CheckSaleAmount, 5, 1, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {REPORTPAXTGATE.CheckAdjustCount, 5, 2, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {REPORTPAXTGATE.CheckAdjustAmount, 5, 3, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
            {REPORTPAXTGATE.CheckVoidCount, 5, 4, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 6, 3},
            {REPORTPAXTGATE.CheckVoidAmount, 5, 5, POSLinkCommon.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 6, 3},

            {REPORTPAXTGATE.TotalRecord, 6, -1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.RecordNumber, 7, -1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.PaymentType, 9, -1, POSLinkCommon.TRANSFER.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrigPaymentType, 10, -1, POSLinkCommon.TRANSFER.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostTraceNum, 8, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.BatchNum, 24, -1, POSLinkCommon.TRANSFER.TIMESTAMP.ordinal(), 0, 1, 8, 5},
            {REPORTPAXTGATE.AuthCode, 8, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostCode, 8, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostResponse, 8, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Message, 8, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.TransactionIdentifier, 8, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.GateWayTransaction, 8, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostDetailedMessage, 8, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.TranIntgClass, 8, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.RetrievalReferenceNumber, 8, 10, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},

            {REPORTPAXTGATE.ApprovedAmount, 11, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.RemainingBalance, 11, 6, POSLinkCommon.TRANSFER.BALANCE.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ExtraBalance, 11, 7, POSLinkCommon.TRANSFER.BALANCE.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.BogusAccountNum, 12, 0, POSLinkCommon.TRANSFER.ACCTNUM.ordinal(), 0, 1, 16, 2},
            {REPORTPAXTGATE.CardType, 12, 6, POSLinkCommon.TRANSFER.CARDTYPE.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CvResponse, 12, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.RefNum, 13, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ECRRefNum, 13, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Timestamp, 21, -1, POSLinkCommon.TRANSFER.TIMESTAMP.ordinal(), 0, 1, 13, 2},
            {REPORTPAXTGATE.ClerkID, 14, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ShiftID, 14, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ReportType, 20, -1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CreditCount, 22, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CreditAmount, 23, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.DebitCount, 22, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.DebitAmount, 23, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.EBTCount, 22, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.EBTAmount, 23, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.GiftCount, 22, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.GiftAmount, 23, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.LoyaltyCount, 22, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.LoyaltyAmount, 23, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CashCount, 22, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CashAmount, 23, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CHECKCount, 22, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.CHECKAmount, 23, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},

            //PL
            {REPORTPAXTGATE.PLEntryMode, 12, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.PLNameOnCard, 12, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.PLCardPresent, 12, 10, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.GiftCardType, 12, 11, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.DebitAccountType, 12, 12, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.PLZip, 16, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.PLPONumber, 15, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.PLCustCode, 15, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.AmountDue, 11, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.TipAmount, 11, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CashBackAmount, 11, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.MerchantFee, 11, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.TaxAmount, 11, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.TransactionRemainingAmount, 11, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ExpDate, 12, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.EBTType, 12, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.VoucherNum, 12, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.NewAccountNo, 12, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CVVMessage, 12, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},

            {REPORTPAXTGATE.CheckSaleType, 16, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CheckRoutingNum, 16, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CheckNum, 16, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CheckType, 16, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},

            {REPORTPAXTGATE.CheckIDType, 16, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.CheckIDValue, 16, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.Birth, 16, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.PhoneNum, 16, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.TaxExempt, 15, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
            {REPORTPAXTGATE.TaxExemptID, 15, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},

            {REPORTPAXTGATE.Line, 19, -1, POSLinkCommon.TRANSFER.USS.ordinal(), 1, 1, -1, -1},

            //SAF
            {REPORTPAXTGATE.SAFVisaCount, 25, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFMasterCardCount, 25, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFAmexCount, 25, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFDinersCount, 25, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFDiscoverCount, 25, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFJCBCount, 25, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFenRouteCount, 25, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFExtendedCount, 25, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFVisaFleetCount, 25, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFMasterCardFleetCount, 25, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFleetOneCount, 25, 10, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFleetwideCount, 25, 11, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFulemanCount, 25, 12, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFGascardCount, 25, 13, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFVoyagerCount, 25, 14, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFWrightExpressCount, 25, 15, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},

            {REPORTPAXTGATE.SAFVisaAmt, 26, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFMasterCardAmt, 26, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFAmexAmt, 26, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFDinersAmt, 26, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFDiscoverAmt, 26, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFJCBAmt, 26, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFenRouteAmt, 26, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFExtendedAmt, 26, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFVisaFleetAmount, 26, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFMasterCardFleetAmount, 26, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFleetOneAmount, 26, 10, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFleetwideAmount, 26, 11, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFFulemanAmount, 26, 12, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFGascardAmount, 26, 13, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAVoyagerAmount, 26, 14, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SAFWrightExpressAmount, 26, 15, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.InvNum, 13, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.RecordType, 27, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ReversalTimeStamp, 27, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostResponseCode, 27, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostResponseMessage, 27, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.HostReferenceNumber, 27, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.GatewayTransactionID, 27, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrigAmount, 27, 6, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.MaskedPAN, 27, 7, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.BatchNo, 27, 8, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ReversalAuthCode, 27, 9, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrigTransType, 27, 10, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrigTransDateTime, 27, 11, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrigTransAuthCode, 27, 12, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.AVSCode, 28, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.AVSMessage, 28, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.ZipCode, 28, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Address1, 28, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Address2, 28, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.MOTOECommerceMode, 29, 0, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.TransactionType, 29, 1, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.SecureType, 29, 2, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.OrderNumber, 29, 3, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Installments, 29, 4, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
            {REPORTPAXTGATE.Currentinstallment, 29, 5, POSLinkCommon.TRANSFER.COPY.ordinal(), 0, 1, -1, -1}
    };

    public int unpack(int iCommand, String[] items, ReportResponse resp, int requestEDC) {
        // The struct is rebuilt on every call so nothing from a previous response leaks into this
        // one.
        m_reportpax = new REPORTPAX_struct();
        int i = 0;
        // fieldNum is 32; positions from pax_report outside 0 to 31 are ignored by the bounds
        // check in the placement loop.
        int fieldNum = m_reportpax.getMembernum();

        // Indexed by field slot, not by item order; every slot read later, up to 29, must lie
        // inside it.
        String[] fileds = new String[fieldNum];
        // map the received items onto the pax field positions
        int length = items.length < pax_report[iCommand].length
                ? items.length : pax_report[iCommand].length;
        // Every slot starts as an empty string so a slot no item reaches reads as empty instead of
        // null; the split calls and length checks further down depend on that. The length computed
        // above is the smaller of the item count and the row length, so surplus items are dropped
        // and missing ones leave their slots empty.
        for (i = 0; i < fileds.length; i++) {
            fileds[i] = "";
        }

        for (i = 0; i < length; i++) {
            // Item i goes to slot pax_report[iCommand][i]. With iCommand 3 and nine items, item 4
            // lands in slot 6 and item 7 in slot 4; a -1 entry fails the check below and is
            // skipped, which is how the -1 rows leave every slot empty.
            int j = pax_report[iCommand][i];
            if (j >= 0 && j < fieldNum) {
                fileds[j] = items[i];
            }
        }

        // Copies slots 0 to 29 into the struct by position; everything after this reads the local
        // array, not these copies.
        m_reportpax.command = fileds[0];
        m_reportpax.version = fileds[1];
        m_reportpax.responseCode = fileds[2];
        m_reportpax.responseMsg = fileds[3];
        m_reportpax.EDCtype = fileds[4];
        m_reportpax.totalData = fileds[5];
        m_reportpax.totalRecord = fileds[6];
        m_reportpax.recordNumber = fileds[7];
        m_reportpax.hosts = fileds[8];
        m_reportpax.transactionType = fileds[9];
        m_reportpax.origTransactionType = fileds[10];
        m_reportpax.Amounts = fileds[11];
        m_reportpax.Accounts = fileds[12];
        m_reportpax.traces = fileds[13];
        m_reportpax.cashier = fileds[14];
        m_reportpax.commercial = fileds[15];
        m_reportpax.check = fileds[16];
        m_reportpax.additional = fileds[17];
        m_reportpax.linenumber = fileds[18];
        m_reportpax.lineMsg = fileds[19];
        m_reportpax.report = fileds[20];
        m_reportpax.timestamp = fileds[21];
        m_reportpax.TotalCount = fileds[22];
        m_reportpax.TotalAmount = fileds[23];
        m_reportpax.batch = fileds[24];
        m_reportpax.SAFTotalCount = fileds[25];
        m_reportpax.SAFTotalAmount = fileds[26];
        m_reportpax.TORInfo = fileds[27];
        m_reportpax.avsInfo = fileds[28];
        m_reportpax.motoInfo = fileds[29];

        // Running totals per tender for the TransTotal items. Each flag stays -1 until a non-empty
        // total of that tender is seen; only then are the matching resp count and amount
        // overwritten after the loop, so a tender absent from the response keeps whatever
        // setResponseValue stored from fields 22 and 23.
        int creditCount = 0;
        int creditAmount = 0;
        int creditFlag = -1;
        int debitCount = 0;
        int debitAmount = 0;
        int debitFlag = -1;
        int EBTCount = 0;
        int EBTAmount = 0;
        int EBTFlag = -1;
        int GiftCount = 0;
        int GiftAmount = 0;
        int GiftFlag = -1;
        int LoyaltyCount = 0;
        int LoyaltyAmount = 0;
        int LoyaltyFlag = -1;
        int CashCount = 0;
        int CashAmount = 0;
        int CashFlag = -1;
        int CHECKCount = 0;
        int CHECKAmount = 0;
        int CHECKFlag = -1;

        // Builds the DOM that collects ExtData children: Line elements, non-total rows with
        // EXTDATA 1, and the name=value pairs from field 17. A ParserConfigurationException is
        // only logged, which leaves document null.
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
        }

        // The ExtData root is the single top-level node of document and every later element goes
        // under it, so after serialization exactly one wrapper tag has to be cut from each end.
        Element root = null;
        if (document != null) {
            root = document.createElement("ExtData");
            document.appendChild(root);
        }

        // A second, separate DOM receives only the per-item tender totals, so they serialize into
        // resp.TransTotal apart from ExtData.
        Document tdocument = null;
        try {
            DocumentBuilderFactory tfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tbuilder = tfactory.newDocumentBuilder();
            tdocument = tbuilder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
        }

        // Root of the totals tree, trimmed the same way as ExtData after serialization.
        Element troot = null;
        if (tdocument != null) {
            troot = tdocument.createElement("TransTotal");
            tdocument.appendChild(troot);
        }

        // subitems[k] is field k split into its parts for k from 0 to 29; table rows read
        // subitems[CLASSES][SUB]. String.split turns an empty field into a one-element array
        // holding an empty string and drops trailing empty parts, so an empty field yields an
        // empty value at SUB 0 and a missing part fails the length checks below, which also leave
        // the value empty.
        String[][] subitems = new String[30][];
        String sep = "";
        // The separator inside a field is the 0x1F character; it is not a regex metacharacter, so
        // split treats it literally, as it does the equals sign.
        sep += (char) 0x1F;
        String sep1 = "=";
        for (i = 0; i < 30; i++) {
            // Fields 5, 22, 23, 25 and 26 hold lists joined by '=' rather than by the 0x1F
            // character. With field 22 holding 3=1=0, the CreditCount row reads 3 from index 0 and
            // the DebitCount row reads 1 from index 1.
            if (i == 22 || i == 23 || i == 5 || i == 25 || i == 26) {
                subitems[i] = fileds[i].split(sep1);
            } else {
                subitems[i] = fileds[i].split(sep);
            }
        }

        // One pass per table row: locate the raw value, convert it by FORMAT, then store it.
        // itemValue is reset on each pass, so a missing source gives an empty value, which the
        // store step still writes for EXTDATA 0 rows but skips for XML rows.
        for (i = 0; i < report_pax_tgate.length; i++) {
            String itemValue;
            String backValue;
            itemValue = "";
            backValue = "";

            // Rows with USED 0 write nothing, so their resp fields stay as the caller left them.
            if (report_pax_tgate[i][USED] != 0) {
                // Sub-item lookup; a SUB past the end of the split array leaves itemValue empty
                // instead of throwing.
                if (report_pax_tgate[i][SUB] >= 0 && report_pax_tgate[i][CLASSES] >= 0) {
                    if (subitems[report_pax_tgate[i][CLASSES]].length > report_pax_tgate[i][SUB]) {
                        itemValue = subitems[report_pax_tgate[i][CLASSES]][report_pax_tgate[i][SUB]];
                    }
                } else if (report_pax_tgate[i][CLASSES] < 0) {
                    // program error
                    LogStaticWrapper.getLog().e("unpackReport program error");
                    return -1;
                } else {
                    // With SUB -1 the whole unsplit field is used, so any 0x1F separators are
                    // still inside the value; the Line format depends on this and splits the text
                    // itself.
                    itemValue = fileds[report_pax_tgate[i][CLASSES]];
                }

                // FORMAT holds an ordinal of POSLinkCommon.TRANSFER fixed when the table was
                // built, while the cases below are plain numbers, so reordering that enum changes
                // which case handles each row. A value without a case falls to default, which logs
                // and returns -1.
                switch (report_pax_tgate[i][FORMAT]) {
                    // Both backup columns must be non-negative; otherwise unpack returns -1 here
                    // without writing a log entry, unlike the neighbouring error exits.
                    case 1:
                        // use the backup value when the item is shorter than 4 characters
                        if (report_pax_tgate[i][BACKUP1] >= 0 && report_pax_tgate[i][BACKUP2] >= 0) {
                            // The backup is subitems[BACKUP1][BACKUP2], read with the same bounds
                            // check as the primary value, so a short split array gives an empty
                            // backup.
                            if (subitems[report_pax_tgate[i][BACKUP1]].length > report_pax_tgate[i][BACKUP2]) {
                                backValue = subitems[report_pax_tgate[i][BACKUP1]][report_pax_tgate[i][BACKUP2]];
                            } else {
                                backValue = "";
                            }
                            // The primary stays unless it is under 4 characters and the backup has
                            // at least 4. Primary 12 with backup 4111 becomes 4111; primary 4111
                            // stays whatever the backup is; primary 12 with backup 99 stays 12
                            // because the backup is short too.
                            if (itemValue.length() >= 4 || backValue.length() < 4) {
                                break;
                            }

                            // Reached only when the primary is shorter than 4 characters and the
                            // backup has at least 4.
                            itemValue = backValue;
                            break;
                        } else {
                            // program error
                            return -1;
                        }
                    case 8:
                        // timestamp: a non-empty backup value takes precedence
                        if (report_pax_tgate[i][BACKUP1] >= 0 && report_pax_tgate[i][BACKUP2] >= 0) {
                            if (subitems[report_pax_tgate[i][BACKUP1]].length > report_pax_tgate[i][BACKUP2]) {
                                backValue = subitems[report_pax_tgate[i][BACKUP1]][report_pax_tgate[i][BACKUP2]];
                            } else {
                                backValue = "";
                            }
                            // There is no length test here, unlike case 1: any backup of one or
                            // more characters replaces the primary, even a longer one, so primary
                            // ABCDEF with backup X becomes X. An empty or missing backup leaves
                            // the primary in place.
                            if (backValue.length() > 0) {
                                itemValue = backValue;
                            }
                            break;
                        } else {
                            // program error
                            LogStaticWrapper.getLog().e("unpackReport timestamp error");
                            return -1;
                        }
                    // These two formats pass the value through unchanged.
                    case 0:
                    case 3:
                        break;

                    // Splits the whole field again on the 0x1F character and appends one Line
                    // element per part directly to ExtData, in received order; an empty field adds
                    // none. A field A, separator, B gives two Line elements holding A and B. The
                    // store step excludes this format, so the joined value is not written a second
                    // time.
                    case 6:
                        if (itemValue.length() > 0) {
                            String[] lineMsgs = itemValue.split(sep);
                            for (int iC = 0; iC < lineMsgs.length; iC++) {
                                Element stmp = document.createElement("Line");
                                stmp.appendChild(document.createTextNode(lineMsgs[iC]));
                                root.appendChild(stmp);
                            }
                        }
                        break;
                    // Converts one tender total. An empty value stays empty and so never reaches
                    // TransTotal or the sums. The tender code comes from the EDC type already in
                    // resp, and only when that is empty from requestEDC.
                    case 7:
                        if (itemValue.length() > 0) {
                            // resp.EDCType was set earlier in this same pass by the EDCType row,
                            // which sits above every total row in the table.
                            if (resp.EDCType.length() > 0) {
                                int iEdc = -1;
                                // getEdcInt accepts only the exact names edcpax2tgate produces;
                                // any other non-empty EDCType ends unpack with -1 before anything
                                // is serialized.
                                iEdc = getEdcInt(resp.EDCType);
                                if (iEdc == -1) {
                                    LogStaticWrapper.getLog().e("unpackReport edc type error");
                                    return -1;
                                }
                                // Arguments go in as BACKUP2, EDC code, BACKUP1, value, field 5,
                                // SUB: BACKUP2 is the row's tender code and BACKUP1 its group in
                                // the ALL breakdown. For EDC code 0 the value is re-read from
                                // field 5; otherwise it survives only when the code equals
                                // BACKUP2, so with EDC type DEBIT (code 2) the Debit rows keep
                                // their values and all other tender rows become empty.
                                itemValue = getItemValue(report_pax_tgate[i][BACKUP2],
                                        iEdc, report_pax_tgate[i][BACKUP1], itemValue, fileds[5],
                                        report_pax_tgate[i][SUB]);
                            } else if (requestEDC >= 0) {
                                // Same conversion with requestEDC in place of the reported code;
                                // reached when the response left EDC type empty, which includes a
                                // code that edcpax2tgate does not map.
                                itemValue = getItemValue(report_pax_tgate[i][BACKUP2],
                                        requestEDC, report_pax_tgate[i][BACKUP1], itemValue, fileds[5],
                                        report_pax_tgate[i][SUB]);
                            } else {
                                // Neither source gives a tender, so the totals cannot be
                                // attributed; unpack stops before ExtData, TransTotal or the
                                // summed counts are written into resp.
                                LogStaticWrapper.getLog().e("unpackReport edc type missing");
                                return -1;
                            }
                        }
                        break;
                    // Turns the two-digit EDC code into its name through edcpax2tgate; an unknown
                    // code becomes empty, which later sends the total rows to requestEDC.
                    case 9:
                        if (itemValue.length() > 0) {
                            itemValue = edcpax2tgate(itemValue);
                        }
                        break;

                    // Turns a numeric payment type into its name; see paymenttypepax2tgate for the
                    // 99 and out-of-range cases.
                    case 10:
                        if (itemValue.length() > 0) {
                            itemValue = paymenttypepax2tgate(itemValue);
                        }
                        break;
                    case 2:
                        if (itemValue.length() != 0) {
                            int tmp;
                            // The code is parsed as an integer and mapped with an offset of one
                            // into POSLinkCommon.slCardType: code 1 takes index 0 and code 5 index
                            // 4, while code 0 takes index 17. Code 99, when it falls outside the
                            // array, takes index 8; any other code outside the array, negative
                            // ones included, makes unpack return -1. An empty value skips the
                            // mapping and stays empty.
                            tmp = PaxStringUtil.parseInt(itemValue);
                            if (tmp < 0 || tmp >= POSLinkCommon.slCardType.length) {
                                if (tmp == 99) {
                                    itemValue = POSLinkCommon.slCardType[8];
                                } else {
                                    // program error
                                    LogStaticWrapper.getLog().e("unpackReport format error");
                                    return -1;
                                }
                            } else {
                                if (tmp == 0) {
                                    itemValue = POSLinkCommon.slCardType[17];
                                } else {
                                    itemValue = POSLinkCommon.slCardType[tmp - 1];
                                }
                            }
                        }
                        break;
                    default:
                        // program error
                        LogStaticWrapper.getLog().e("unpackReport payment type error");
                        return -1;
                }

                // store into REPORTRESPONSE
                if (report_pax_tgate[i][EXTDATA] == 0) {
                    // EXTDATA 0 rows always write their field, even with an empty value, so an
                    // empty source clears whatever the caller had in that resp field; an id with
                    // no case in setResponseValue is dropped without notice.
                    setResponseValue(report_pax_tgate[i][NAME], itemValue, resp);
                } else {
                    // XML rows are written only with a non-empty value. Line rows were already
                    // expanded above and total rows go to TransTotal in the next branch, so this
                    // branch covers the remaining XML rows, tagged with the slItemNames entry for
                    // their id.
                    if (itemValue.length() > 0 && report_pax_tgate[i][USED] > 0 && report_pax_tgate[i][FORMAT] != 6 && report_pax_tgate[i][FORMAT] != 7) {
                        String name = "";
                        // createElement needs a non-empty, valid name; every shown XML row uses an
                        // id of 144 or less, and those all have entries in slItemNames.
                        name = getItemName(report_pax_tgate[i][NAME]);

                        Element stmp = document.createElement(name);
                        stmp.appendChild(document.createTextNode(itemValue));
                        root.appendChild(stmp);
                    } else if (itemValue.length() > 0 && report_pax_tgate[i][USED] > 0 && report_pax_tgate[i][FORMAT] == 7) {
                        String name = "";
                        name = getItemName(report_pax_tgate[i][NAME]);

                        // Each non-empty total becomes its own TransTotal element named after the
                        // item, such as CreditSaleAmount holding 1000, before being folded into
                        // the tender sums.
                        Element stmp = tdocument.createElement(name);
                        stmp.appendChild(tdocument.createTextNode(itemValue));
                        troot.appendChild(stmp);

                        // The tender is chosen by the first matching substring in the order
                        // Credit, Debit, EBT, Gift, Loyalty, Cash, Check, so GiftCashoutAmount is
                        // summed as Gift, not Cash. contains is case-sensitive.
                        if (name.contains("Credit")) {
                            creditFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    // Every Count item of the tender adds to its count, returns
                                    // and auths included: CreditSaleCount 2 plus CreditReturnCount
                                    // 1 gives 3. The sums are plain int and wrap past its range; a
                                    // parse that throws is logged and that item left out of the
                                    // sum, though its TransTotal element was already added.
                                    creditCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                // Credit amounts: returns subtract, CreditAuthAmount is left out,
                                // every other amount adds. Sale 1000, return 200 and auth 300 give
                                // a credit amount of 800. Void rows never get here because their
                                // USED column is 0.
                                if (name.contains("Return")) {
                                    try {
                                        creditAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else if (!name.contains("CreditAuthAmount")) {
                                    try {
                                        creditAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("Debit")) {
                            // Debit, EBT, Cash and Check share one rule: returns subtract and
                            // every other amount adds, with nothing excluded, so an EBT withdrawal
                            // amount adds. Debit sale 700 with return 100 gives 600.
                            debitFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    debitCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                if (name.contains("Return")) {
                                    try {
                                        debitAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else {
                                    try {
                                        debitAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("EBT")) {
                            EBTFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    EBTCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                if (name.contains("Return")) {
                                    try {
                                        EBTAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else {
                                    try {
                                        EBTAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("Gift")) {
                            GiftFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    GiftCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                // Gift amounts subtract for names containing Return, Reload,
                                // Activate or Issue; GiftAuthAmount is excluded by exact name; the
                                // rest add. contains is case-sensitive, so GiftDeactivateAmount
                                // does not match Activate and adds. Sale 500 with reload 200 gives
                                // 300.
                                if (name.contains("Return") || name.contains("Reload") || name.contains("Activate") || name.contains("Issue")) {
                                    try {
                                        GiftAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else if (!name.equals("GiftAuthAmount")) {
                                    try {
                                        GiftAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("Loyalty")) {
                            LoyaltyFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    LoyaltyCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                // Loyalty subtracts for the same words as Gift, so
                                // LoyaltyActivateAmount subtracts while LoyaltyDeactivateAmount
                                // adds; here any name containing Auth is skipped rather than one
                                // exact name. Redeem 400 with issue 100 gives 300.
                                if (name.contains("Return") || name.contains("Reload") || name.contains("Activate") || name.contains("Issue")) {
                                    try {
                                        LoyaltyAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else if (!name.contains("Auth")) {
                                    try {
                                        LoyaltyAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("Cash")) {
                            // Only names matched by none of the earlier tenders reach this test,
                            // so just the Cash rows themselves are summed here.
                            CashFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    CashCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                if (name.contains("Return")) {
                                    try {
                                        CashAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else {
                                    try {
                                        CashAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        } else if (name.contains("Check")) {
                            // The total rows spell Check in mixed case, which this test needs; the
                            // CHECKCount and CHECKAmount rows are EXTDATA 0 and never reach this
                            // code.
                            CHECKFlag = 0;
                            if (name.contains("Count")) {
                                try {
                                    CHECKCount += PaxStringUtil.parseInt(itemValue);
                                } catch (Exception e) {
                                    Log.exceptionLog(e);
                                }
                            } else if (name.contains("Amount")) {
                                if (name.contains("Return")) {
                                    try {
                                        CHECKAmount -= PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                } else {
                                    try {
                                        CHECKAmount += PaxStringUtil.parseInt(itemValue);
                                    } catch (Exception e) {
                                        Log.exceptionLog(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // sequential handle additional
        String additional;
        additional = "";
        String addname = "";
        String addvalue = "";
        int pos;
        // Field 17 holds name=value pairs separated by the 0x1F character, already split into
        // subitems[17]; they are handled after the whole table pass, so a pair can overwrite a
        // resp value a table row set.
        for (i = 0; i < subitems[17].length; i++) {
            addname = "";
            addvalue = "";
            additional = "";
            additional = subitems[17][i];
            // Cut at the first '=': TABLE=a=b gives name TABLE and value a=b, and =x gives an
            // empty name.
            pos = additional.indexOf("=");
            if (pos != -1) {
                addname = additional.substring(0, pos);
                addvalue = additional.substring(pos + 1);
            } else {
                // Pieces without '=' are skipped without a log entry, including the single empty
                // piece an empty field 17 splits into.
                continue;
            }

            // Every pair, TIC and ADDLRSPDATA included, is offered to the response sub-objects
            // first, under its raw received name, before any renaming.
            setAdditional(addname, addvalue, resp);

            if (XML_TAG_NAME_MAP_NAME_VAL.containsKey(addname)) {
                // TIC goes to TransactionIntegrityClass and is kept out of ExtData; because this
                // runs after the table pass, it replaces a value the TranIntgClass row set from
                // field 8.
                if ("TIC".equals(addname)) {
                    resp.TransactionIntegrityClass = addvalue;
                    continue;
                }
                // ADDLRSPDATA is spread over resp.AddlRspData and likewise kept out of ExtData.
                if ("ADDLRSPDATA".equals(addname)) {
                    setAddlRspData(addvalue, resp);
                    continue;
                }

                // Other known names are renamed through the map, e.g. GLOBALUID becomes GlobalUID;
                // unknown names fall through unchanged and must be valid XML names for
                // createElement to accept them.
                addname = XML_TAG_NAME_MAP_NAME_VAL.get(addname);
            }

            // Each remaining pair becomes one ExtData child appended after all table-driven
            // elements, so ExtData lists table items first, then the pairs in received order.
            Element stmp = document.createElement(addname);
            stmp.appendChild(document.createTextNode(addvalue));
            root.appendChild(stmp);
        }

        // The computed sums replace the CreditCount and CreditAmount values set from fields 22 and
        // 23 once at least one non-empty credit total was seen; a negative net amount is written
        // with a leading minus, e.g. -150.
        if (creditFlag != -1) {
            resp.CreditCount = Integer.toString(creditCount);
            resp.CreditAmount = Integer.toString(creditAmount);
        }

        if (debitFlag != -1) {
            resp.DebitCount = Integer.toString(debitCount);
            resp.DebitAmount = Integer.toString(debitAmount);
        }

        if (EBTFlag != -1) {
            resp.EBTCount = Integer.toString(EBTCount);
            resp.EBTAmount = Integer.toString(EBTAmount);
        }

        if (GiftFlag != -1) {
            resp.GiftCount = Integer.toString(GiftCount);
            resp.GiftAmount = Integer.toString(GiftAmount);
        }

        if (LoyaltyFlag != -1) {
            resp.LoyaltyCount = Integer.toString(LoyaltyCount);
            resp.LoyaltyAmount = Integer.toString(LoyaltyAmount);
        }

        if (CashFlag != -1) {
            resp.CashCount = Integer.toString(CashCount);
            resp.CashAmount = Integer.toString(CashAmount);
        }

        // Filled from the items whose names contain Check, as summed above.
        if (CHECKFlag != -1) {
            resp.CHECKCount = Integer.toString(CHECKCount);
            resp.CHECKAmount = Integer.toString(CHECKAmount);
        }

        // A failure in any step below is only logged and leaves constructedString empty, which the
        // length test further down turns into an empty ExtData.
        String constructedString = "";
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            // The feature is set on the factory before newTransformer, so the transformer is
            // created under it; if the factory rejects it, the TransformerConfigurationException
            // is logged and ExtData ends up empty.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            // No indentation and no XML declaration keep the text as exactly the ExtData element,
            // which the fixed-length trim below requires; a declaration in front would shift the
            // cut.
            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
            PrintWriter pw = new PrintWriter(bout);
            StreamResult result = new StreamResult(pw);
            transformer.transform(source, result);
            // The bytes are decoded as ISO-8859-1, one byte per character.
            constructedString = bout.toString("iso-8859-1");
        } catch (TransformerConfigurationException e) {
            // program error
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            // program error
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            // program error
            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {
            // program error
            Log.exceptionLog(e);
        }

        // Strips the root tags and keeps only the children. Output shorter than an empty
        // open-and-close ExtData pair, 19 characters, gives an empty string. Otherwise 9
        // characters go from the front and 10 from the end: with one Line element holding a, 14
        // characters, the output is 33 long and substring(9, 23) keeps just that element.
        if (constructedString.length() < "<ExtData></ExtData>".length()) {
            resp.ExtData = "";
        } else {
            resp.ExtData = constructedString.substring("<ExtData>".length(),
                    constructedString.length() - ("<ExtData>".length() + 1));
        }

        // Same serialization for the totals tree; here the bytes become a String through the
        // platform default charset, and a failure leaves TransTotal empty.
        String tconstructedString = "";
        TransformerFactory ttf = TransformerFactory.newInstance();
        try {
            ttf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer ttransformer = ttf.newTransformer();
            DOMSource tsource = new DOMSource(tdocument);
            ttransformer.setOutputProperty("indent", "no");
            ttransformer.setOutputProperty("omit-xml-declaration", "yes");
            ByteArrayOutputStream tbout = new ByteArrayOutputStream(1024);
            PrintWriter tpw = new PrintWriter(tbout);
            StreamResult tresult = new StreamResult(tpw);
            ttransformer.transform(tsource, tresult);
            tconstructedString = tbout.toString();
        } catch (TransformerConfigurationException e) {
            // program error
            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {
            // program error
            Log.exceptionLog(e);
        } catch (TransformerException e) {
            // program error
            Log.exceptionLog(e);
        }

        // Same trimming with a 12-character opening tag, a 13-character closing one and a
        // 25-character minimum. With one CashCount element holding 2, 24 characters, the output is
        // 49 long and substring(12, 36) keeps just that element.
        if (tconstructedString.length() < "<TransTotal></TransTotal>".length()) {
            resp.TransTotal = "";
        } else {
            resp.TransTotal = tconstructedString.substring("<TransTotal>".length(),
                    tconstructedString.length() - ("<TransTotal>".length() + 1));
        }

        // 0 only means no table, format or EDC error stopped the pass; whether the report itself
        // succeeded is in resp.ResultCode.
        return 0;
    }

    /**
     * Offers one name=value pair to six response sub-objects in a fixed order, Restaurant,
     * MultiMerchant, CardInfo, ReportTransInfo, ReportEmvTag, FleetCard, and stops at the first
     * call of BaseUnpacker.setObjectValue that returns true, so a name two of them accept only
     * ever reaches the earlier one. A name none accepts is ignored here, though unpack still
     * writes it into ExtData unless it is TIC or ADDLRSPDATA.
     */
    private void setAdditional(String itemName, String itemValue, ReportResponse resp) {
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.Restaurant)) {
            return;
        }
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.MultiMerchant)) {
            return;
        }
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.CardInfo)) {
            return;
        }
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.ReportTransInfo)) {
            return;
        }
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.ReportEmvTag)) {
            return;
        }
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.FleetCard)) {
            return;
        }
    }


    /**
     * Spreads an ADDLRSPDATA value over resp.AddlRspData by position. With at least one 0x1E
     * character, part 0 goes to ACI, part 1 to TransID and so on up to part 24 for EMVTags; parts
     * beyond 24 are ignored. split drops trailing empty parts, so fields after the last non-empty
     * part keep their previous values; A, separator, separator, C sets ACI to A, TransID to empty
     * and CardLevelResult to C.
     */
    private void setAddlRspData(String itemValue, ReportResponse resp) {
        String sep = "";
        sep += (char) 0x1E;

        if (itemValue.contains(sep)) {
            // The 0x1E character is not a regex metacharacter, so split treats it literally.
            String[] items = itemValue.split(sep);
            for (int i = 0; i < items.length; ++i) {
                switch (i) {
                    case 0:
                        resp.AddlRspData.ACI = items[i];
                        break;
                    case 1:
                        resp.AddlRspData.TransID = items[i];
                        break;
                    case 2:
                        resp.AddlRspData.CardLevelResult = items[i];
                        break;
                    case 3:
                        resp.AddlRspData.SourceReasonCode = items[i];
                        break;
                    case 4:
                        resp.AddlRspData.BankNetData = items[i];
                        break;
                    case 5:
                        resp.AddlRspData.POSEntryModeChg = items[i];
                        break;
                    case 6:
                        resp.AddlRspData.TranEditErrCode = items[i];
                        break;
                    case 7:
                        resp.AddlRspData.DiscProcCode = items[i];
                        break;
                    case 8:
                        resp.AddlRspData.DiscPOSEntry = items[i];
                        break;
                    case 9:
                        resp.AddlRspData.DiscRespCode = items[i];
                        break;
                    case 10:
                        resp.AddlRspData.POSData = items[i];
                        break;
                    case 11:
                        resp.AddlRspData.DiscTransQualifier = items[i];
                        break;
                    case 12:
                        resp.AddlRspData.DiscNRID = items[i];
                        break;
                    case 13:
                        resp.AddlRspData.TrnmsnDateTime = items[i];
                        break;
                    case 14:
                        resp.AddlRspData.OrigSTAN = items[i];
                        break;
                    case 15:
                        resp.AddlRspData.CVVErrorCode = items[i];
                        break;
                    case 16:
                        resp.AddlRspData.XCodeResp = items[i];
                        break;
                    case 17:
                        resp.AddlRspData.AthNtwkID = items[i];
                        break;
                    case 18:
                        resp.AddlRspData.TermEntryCapablt = items[i];
                        break;
                    case 19:
                        resp.AddlRspData.POSEntryMode = items[i];
                        break;
                    case 20:
                        resp.AddlRspData.ServCode = items[i];
                        break;
                    case 21:
                        resp.AddlRspData.SpendQInd = items[i];
                        break;
                    case 22:
                        resp.AddlRspData.WltID = items[i];
                        break;
                    case 23:
                        resp.AddlRspData.LocalDateTime = items[i];
                        break;
                    case 24:
                        resp.AddlRspData.EMVTags = items[i];
                        break;
                }
            }
        } else {
            // A value with no 0x1E character fills only ACI and leaves the other 24 fields as they
            // were.
            resp.AddlRspData.ACI = itemValue;
        }
    }


    // set response value
    private void setResponseValue(int itemName, String itemValue, ReportResponse resp) {
        // Routes a value to the resp field for its REPORTPAXTGATE id. Ids with no case here are
        // dropped without notice, so a new EXTDATA 0 row needs a case. The TOR, AVS and MOTO ids
        // write into nested objects of resp, which must already exist.
        switch (itemName) {
            case REPORTPAXTGATE.ResultCode:
                resp.ResultCode = itemValue;
                break;
            case REPORTPAXTGATE.ResultTxt:
                resp.ResultTxt = itemValue;
                break;
            case REPORTPAXTGATE.EDCType:
                resp.EDCType = itemValue;
                break;
            case REPORTPAXTGATE.TotalRecord:
                resp.TotalRecord = itemValue;
                break;
            case REPORTPAXTGATE.RecordNumber:
                resp.RecordNumber = itemValue;
                break;
            case REPORTPAXTGATE.PaymentType:
                resp.PaymentType = itemValue;
                break;
            case REPORTPAXTGATE.OrigPaymentType:
                resp.OrigPaymentType = itemValue;
                break;
            case REPORTPAXTGATE.HostTraceNum:
                resp.HostTraceNum = itemValue;
                break;
            case REPORTPAXTGATE.BatchNum:
                resp.BatchNum = itemValue;
                break;
            case REPORTPAXTGATE.AuthCode:
                resp.AuthCode = itemValue;
                break;
            case REPORTPAXTGATE.HostCode:
                resp.HostCode = itemValue;
                break;
            case REPORTPAXTGATE.HostResponse:
                resp.HostResponse = itemValue;
                break;
            case REPORTPAXTGATE.Message:
                resp.Message = itemValue;
                break;
            case REPORTPAXTGATE.ApprovedAmount:
                resp.ApprovedAmount = itemValue;
                break;
            case REPORTPAXTGATE.RemainingBalance:
                resp.RemainingBalance = itemValue;
                break;
            case REPORTPAXTGATE.ExtraBalance:
                resp.ExtraBalance = itemValue;
                break;
            case REPORTPAXTGATE.BogusAccountNum:
                resp.BogusAccountNum = itemValue;
                break;
            case REPORTPAXTGATE.CardType:
                resp.CardType = itemValue;
                break;
            case REPORTPAXTGATE.CvResponse:
                resp.CvResponse = itemValue;
                break;
            case REPORTPAXTGATE.RefNum:
                resp.RefNum = itemValue;
                break;
            case REPORTPAXTGATE.ECRRefNum:
                resp.ECRRefNum = itemValue;
                break;
            case REPORTPAXTGATE.Timestamp:
                resp.Timestamp = itemValue;
                break;
            case REPORTPAXTGATE.ClerkID:
                resp.ClerkID = itemValue;
                break;
            case REPORTPAXTGATE.ShiftID:
                resp.ShiftID = itemValue;
                break;
            case REPORTPAXTGATE.ReportType:
                resp.ReportType = itemValue;
                break;
            case REPORTPAXTGATE.CreditCount:
                // Set from field 22 here, but overwritten after the table pass whenever a credit
                // total was summed; the same holds for the other per-tender counts and amounts
                // below.
                resp.CreditCount = itemValue;
                break;
            case REPORTPAXTGATE.CreditAmount:
                resp.CreditAmount = itemValue;
                break;
            case REPORTPAXTGATE.DebitCount:
                resp.DebitCount = itemValue;
                break;
            case REPORTPAXTGATE.DebitAmount:
                resp.DebitAmount = itemValue;
                break;
            case REPORTPAXTGATE.EBTCount:
                resp.EBTCount = itemValue;
                break;
            case REPORTPAXTGATE.EBTAmount:
                resp.EBTAmount = itemValue;
                break;
            case REPORTPAXTGATE.GiftCount:
                resp.GiftCount = itemValue;
                break;
            case REPORTPAXTGATE.GiftAmount:
                resp.GiftAmount = itemValue;
                break;
            case REPORTPAXTGATE.LoyaltyCount:
                resp.LoyaltyCount = itemValue;
                break;
            case REPORTPAXTGATE.LoyaltyAmount:
                resp.LoyaltyAmount = itemValue;
                break;
            case REPORTPAXTGATE.CashCount:
                resp.CashCount = itemValue;
                break;
            case REPORTPAXTGATE.CashAmount:
                resp.CashAmount = itemValue;
                break;
            case REPORTPAXTGATE.CHECKCount:
                resp.CHECKCount = itemValue;
                break;
            case REPORTPAXTGATE.CHECKAmount:
                resp.CHECKAmount = itemValue;
                break;

            // SAF
            case REPORTPAXTGATE.SAFVisaCount:
                // SAF ids fill response fields named without the SAF prefix, and a few differ
                // further: SAFAmexCount fills AMEXCount and SAFFulemanCount fills FuelmanCount.
                resp.VisaCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFMasterCardCount:
                resp.MasterCardCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFAmexCount:
                resp.AMEXCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFDinersCount:
                resp.DinersCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFDiscoverCount:
                resp.DiscoverCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFJCBCount:
                resp.JCBCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFenRouteCount:
                resp.enRouteCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFExtendedCount:
                resp.ExtendedCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFVisaAmt:
                resp.VisaAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFMasterCardAmt:
                resp.MasterCardAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFAmexAmt:
                resp.AMEXAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFDinersAmt:
                resp.DinersAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFDiscoverAmt:
                resp.DiscoverAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFJCBAmt:
                resp.JCBAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFenRouteAmt:
                resp.enRouteAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFExtendedAmt:
                resp.ExtendedAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFVisaFleetCount:
                resp.VisaFleetCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFMasterCardFleetCount:
                resp.MasterCardFleetCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFleetOneCount:
                resp.FleetOneCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFleetwideCount:
                resp.FleetwideCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFulemanCount:
                resp.FuelmanCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFGascardCount:
                resp.GascardCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFVoyagerCount:
                resp.VoyagerCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFWrightExpressCount:
                resp.WrightExpressCount = itemValue;
                break;
            case REPORTPAXTGATE.SAFVisaFleetAmount:
                resp.VisaFleetAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFMasterCardFleetAmount:
                resp.MasterCardFleetAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFleetOneAmount:
                resp.FleetOneAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFleetwideAmount:
                resp.FleetwideAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFFulemanAmount:
                resp.FuelmanAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFGascardAmount:
                resp.GascardAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAVoyagerAmount:
                resp.VoyagerAmount = itemValue;
                break;
            case REPORTPAXTGATE.SAFWrightExpressAmount:
                resp.WrightExpressAmount = itemValue;
                break;
            case REPORTPAXTGATE.InvNum:
                resp.InvNum = itemValue;
                break;
            case REPORTPAXTGATE.TransactionIdentifier:
                resp.TransactionIdentifier = itemValue;
                break;

            case REPORTPAXTGATE.RecordType:
                // TOR items go on resp.TORResponseInfo rather than on resp itself.
                resp.TORResponseInfo.RecordType = itemValue;
                break;
            case REPORTPAXTGATE.ReversalTimeStamp:
                resp.TORResponseInfo.ReversalTimeStamp = itemValue;
                break;
            case REPORTPAXTGATE.HostResponseCode:
                resp.TORResponseInfo.HostResponseCode = itemValue;
                break;
            case REPORTPAXTGATE.HostResponseMessage:
                resp.TORResponseInfo.HostResponseMessage = itemValue;
                break;
            case REPORTPAXTGATE.HostReferenceNumber:
                resp.TORResponseInfo.HostReferenceNumber = itemValue;
                break;
            case REPORTPAXTGATE.GatewayTransactionID:
                resp.TORResponseInfo.GatewayTransactionID = itemValue;
                break;
            case REPORTPAXTGATE.OrigAmount:
                resp.TORResponseInfo.OrigAmount = itemValue;
                break;
            case REPORTPAXTGATE.MaskedPAN:
                resp.TORResponseInfo.MaskedPAN = itemValue;
                break;
            case REPORTPAXTGATE.BatchNo:
                resp.TORResponseInfo.BatchNo = itemValue;
                break;
            case REPORTPAXTGATE.ReversalAuthCode:
                resp.TORResponseInfo.ReversalAuthCode = itemValue;
                break;
            case REPORTPAXTGATE.OrigTransType:
                resp.TORResponseInfo.OrigTransType = itemValue;
                break;
            case REPORTPAXTGATE.OrigTransDateTime:
                resp.TORResponseInfo.OrigTransDateTime = itemValue;
                break;
            case REPORTPAXTGATE.OrigTransAuthCode:
                resp.TORResponseInfo.OrigTransAuthCode = itemValue;
                break;
            case REPORTPAXTGATE.TransactionRemainingAmount:
                resp.TransactionRemainingAmount = itemValue;
                break;
            case REPORTPAXTGATE.GiftCardType:
                resp.GiftCardType = itemValue;
                break;
            case REPORTPAXTGATE.DebitAccountType:
                resp.DebitAccountType = itemValue;
                break;
            case REPORTPAXTGATE.AVSCode:
                // Field names differ from the ids here: AVSCode fills AVSApprovalCode and Address1
                // fills Address.
                resp.AVSInformation.AVSApprovalCode = itemValue;
                break;
            case REPORTPAXTGATE.AVSMessage:
                resp.AVSInformation.AVSMessage = itemValue;
                break;
            case REPORTPAXTGATE.ZipCode:
                resp.AVSInformation.ZipCode = itemValue;
                break;
            case REPORTPAXTGATE.Address1:
                resp.AVSInformation.Address = itemValue;
                break;
            case REPORTPAXTGATE.Address2:
                resp.AVSInformation.Address2 = itemValue;
                break;
            case REPORTPAXTGATE.MOTOECommerceMode:
                resp.MOTOECommerce.MOTOECommerceMode = itemValue;
                break;
            case REPORTPAXTGATE.TransactionType:
                resp.MOTOECommerce.TransactionType = itemValue;
                break;
            case REPORTPAXTGATE.SecureType:
                resp.MOTOECommerce.SecureType = itemValue;
                break;
            case REPORTPAXTGATE.OrderNumber:
                resp.MOTOECommerce.OrderNumber = itemValue;
                break;
            case REPORTPAXTGATE.Installments:
                resp.MOTOECommerce.Installments = itemValue;
                break;
            case REPORTPAXTGATE.Currentinstallment:
                resp.MOTOECommerce.CurrentInstallment = itemValue;
                break;
            case REPORTPAXTGATE.TranIntgClass:
                // May be replaced later in unpack by a TIC pair from field 17.
                resp.TransactionIntegrityClass = itemValue;
                break;
            case REPORTPAXTGATE.GateWayTransaction:
                // Fills resp.GatewayTransactionID, which is separate from
                // TORResponseInfo.GatewayTransactionID set by the GatewayTransactionID id.
                resp.GatewayTransactionID = itemValue;
                break;
            case REPORTPAXTGATE.HostDetailedMessage:
                resp.HostDetailedMessage = itemValue;
                break;
            case REPORTPAXTGATE.RetrievalReferenceNumber:
                resp.RetrievalReferenceNumber = itemValue;
                break;
        }
    }

    /**
     * Resolves one tender total for format 7 of unpack. When type, the EDC code, is 0, the value
     * is re-read from items, which is field 5: items is split on '&' into up to seven groups, each
     * split on '=', and the result is element iCount of group iSerial, or empty if either is
     * missing. For any other type, value is returned only when type equals iEDC, the row's tender
     * code, and an empty string otherwise. With type 0 and items 2=1000&1=500, iSerial 1 and
     * iCount 1 return 500.
     */
    private String getItemValue(int iEDC, int type, int iSerial,
                                String value, String items, int iCount) {
        String ret = "";
        if (type == 0) {
            String sep = "&";
            String sep1 = "=";
            String[] fields = {"", "", "", "", "", "", ""};
            fields = items.split(sep);
            String subitems[][] = new String[7][];
            // Groups past what the split returned become empty arrays, so a breakdown listing
            // fewer than seven tenders yields empty values for the rest rather than an exception;
            // groups past seven are ignored.
            for (int i = 0; i < 7; i++) {
                if (i < fields.length) {
                    subitems[i] = fields[i].split(sep1);
                } else {
                    subitems[i] = new String[0];
                }
            }

            // iSerial comes from BACKUP1, from 0 for credit to 6 for check on the shown total
            // rows, so it stays below 7.
            if (iSerial < subitems.length) {
                if (iCount < subitems[iSerial].length) {
                    ret = subitems[iSerial][iCount];
                }
            }
        } else {
            // EDC code 1 with a credit row (iEDC 1) keeps value; the same code with a debit row
            // (iEDC 2) returns empty, so only the reported tender's totals survive.
            if (type == iEDC) {
                ret = value;
            }
        }
        return ret;
    }

    /**
     * Looks up the element name for an id in slItemNames and trims it; ids past the end of the
     * list, 145 and above, give an empty name.
     */
    private String getItemName(int itemName) {
        String name = "";
        if (itemName >= slItemNames.length) {
            return name;
        }

        name = slItemNames[itemName];
        name = name.trim();
        return name;
    }

    /**
     * Maps an EDC name to the code compared with the BACKUP2 column of the total rows and used as
     * the type argument of getItemValue, where 0, ALL, selects the per-tender breakdown in field
     * 5. Matching is exact and case-sensitive, so lower-case or padded names give -1, which unpack
     * treats as an error.
     */
    private int getEdcInt(String edc) {
        if (edc.compareTo("ALL") == 0) {
            return 0;
        } else if (edc.compareTo("CREDIT") == 0) {
            return 1;
        } else if (edc.compareTo("DEBIT") == 0) {
            return 2;
        } else if (edc.compareTo("CHECK") == 0) {
            return 3;
        } else if (edc.compareTo("EBT") == 0) {
            return 4;
        } else if (edc.compareTo("GIFT") == 0) {
            return 5;
        } else if (edc.compareTo("LOYALTY") == 0) {
            return 6;
        } else if (edc.compareTo("CASH") == 0) {
            return 7;
        }
        return -1;
    }

    /**
     * Converts the received two-digit EDC code to the name getEdcInt later reads back. The
     * received numbering differs from getEdcInt's: 03 is EBT and 07 is CHECK here, while getEdcInt
     * gives EBT 4 and CHECK 3, so received codes cannot be compared with the table's codes
     * directly. Any other string, 3 without its leading zero included, gives an empty name.
     */
    private String edcpax2tgate(String edc) {
        String ret = "";
        if (edc.compareTo("00") == 0) {
            ret = "ALL";
        } else if (edc.compareTo("01") == 0) {
            ret = "CREDIT";
        } else if (edc.compareTo("02") == 0) {
            ret = "DEBIT";
        } else if (edc.compareTo("03") == 0) {
            ret = "EBT";
        } else if (edc.compareTo("04") == 0) {
            ret = "GIFT";
        } else if (edc.compareTo("05") == 0) {
            ret = "LOYALTY";
        } else if (edc.compareTo("06") == 0) {
            ret = "CASH";
        } else if (edc.compareTo("07") == 0) {
            ret = "CHECK";
        }
        return ret;
    }

    /**
     * Uses the parsed payment type directly as an index into POSLinkCommon.slPayment and trims the
     * entry; 99, when outside the array, becomes REVERSAL, and any other out-of-range number gives
     * an empty string, which unpack stores unchanged.
     */
    private String paymenttypepax2tgate(String payment) {
        String ret = "";
        int i = -1;
        i = PaxStringUtil.parseInt(payment);
        if (i < 0 || i >= POSLinkCommon.slPayment.length) {
            if (i == 99) {
                ret = "REVERSAL";
            }
        } else {
            ret = POSLinkCommon.slPayment[i];
            ret = ret.trim();
        }
        return ret;
    }
}
