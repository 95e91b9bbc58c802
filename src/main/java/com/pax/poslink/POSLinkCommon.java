package com.pax.poslink;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.util.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class POSLinkCommon {

    public static final String SVERSION = "1.39";

    // ASCII Control Codes
    public static final char CH_STX = 0x02;
    public static final char CH_ETX= 0x03;
    public static final char CH_EOT = 0x04;
    public static final char CH_ENQ = 0x05;
    public static final char CH_ACK = 0x06;
    public static final char CH_NAK = 0x15;
    public static final char CH_FS = 0x1C;
    public static final char CH_GS = 0x1D;
    public static final char CH_US = 0x1F;

    // Payment Tender Type
    public static final int PAX_TENDER_ALL = 0;
    public static final int PAX_TENDER_CREDIT = 1;
    public static final int PAX_TENDER_DEBIT = 2;
    public static final int PAX_TENDER_CHECK = 3;
    public static final int PAX_TENDER_EBT_FOODSTAMP = 4;
    public static final int PAX_TENDER_EBT_CASHBENEFIT = 5;
    public static final int PAX_TENDER_GIFT = 6;
    public static final int PAX_TENDER_LOYALTY = 7;
    public static final int PAX_TENDER_CASH = 8;
    public static final int PAX_TENDER_EBT = 9;

    // ASCII Control Codes as strings
    public static final String S_STX = "\u0002";
    public static final String S_ETX = "\u0003";
    public static final String S_EOT = "\u0004";
    public static final String S_ENQ = "\u0005";
    public static final String S_ACK = "\u0006";
    public static final String S_NAK = "\u0015";
    public static final String S_FS = "\u001C";
    public static final String S_GS = "\u001D";
    public static final String S_US = "\u001F";

    // Error codes
    public static final int PACKERROR = -1003;
    public static final int REQUESTNOTSET = -1002;
    public static final int TENDERTYPEERROR = -1001;
    public static final int TRANSTYPEERROR = -1000;
    public static final int FORCEVALUEERROR = -999;
    public static final int NULLPTR = -998;
    public static final int OPENFILEERROR = -997;
    public static final int READERROR = -996;
    public static final int PATHERROR = -995;

    public static final int PACKSIZE = 3000;
    public static final int PACKSIZE_BT = 1000;
    public static final int PACKSIZE_HTTP = 500;
    public static final int PACKSIZE_TCP = 500;
    public static final int PACKSIZE_SSL = 2000;
    public static final int PACKSIZE_HTTPS = 2000;
    public static final int LIMIT = 255;

    /**
     * Charset for direct transformation between byte[] and String.<br>
     * Strings written to the byte channel use SEND_BYTE_TO_STRING_CHARSET.
     */
    public static final String BYTE_TO_STRING_CHARSET = "iso-8859-1";
    public static final String SEND_BYTE_TO_STRING_CHARSET = "utf-8";

    public static final String SDKVERSION = "V1.01.05_20180712";

    enum FieldFormat {
        COPY,
        ACCTNUM,
        CARDTYPE,
        BALANCE,
        REQUESTAMT,
        EBTVOUCHER,
        USS,
        REPORTTOTAL,
        TIMESTAMP,
        EDCTYPE,
        PAYMENTTYPE
    }

    static String[][] transCodeTable = {
            {"0", ""},
            {"1", "T00"},
            {"2", "T02"},
            {"3", "T12"},
            {"4", "T04"},
            {"5", "T04"},
            {"6", "T06"},
            {"7", "T08"},
            {"8", "T10"},
            {"9", "T04"},
            {"10", "T14"},
    };

    static String[][] manageCodeTable = {
            {"1", "A00"},
            {"2", "A02"},
            {"3", "A04"},
            {"4", "A06"},
            {"5", "A08"},
            {"6", "A10"},
            {"7", "A12"},
            {"8", "A16"},
            {"9", "A18"},
            {"10", "A20"},
            {"11", "A22"},
            {"12", "A24"},
            {"13", "A26"},
            {"14", "A28"},
            {"15", "A30"},
            {"16", "A32"},
            {"17", "A36"},
            {"18", "A38"},
            {"19", "A40"},
            {"20", "A42"},
            {"21", "A44"},
            {"22", "A46"},
            {"23", "A48"},
            {"24", "A50"},
            {"25", "A52"},
            {"26", "A54"},
            {"27", "A56"},
            {"28", "A58"},
            {"29", "A60"},
            {"30", "A62"},
            {"31", "A64"},
            {"32", "A66"},
            {"33", "A68"},
            {"34", "A70"},
            {"35", "A72"},
            {"36", "A74"},
            {"37", "A76"},
            {"38", "A78"},
            {"39", "A80"},
            {"40", "A82"},
            {"41", "A84"},
            {"42", "A86"},
            {"43", "A18"},
            {"44", "A88"}
    };

    static String[][] batchCodeTable = {
            {"1", "B00"},
            {"2", "B02"},
            {"3", "B04"},
            {"4", "B06"},
            {"5", "B08"},
            {"6", "B10"},
            {"7", "B12"},
    };

    static String[][] reportCodeTable = {
            {"1", "R00"},
            {"2", "R02"},
            {"3", "R04"},
            {"4", "R06"},
            {"5", "R08"},
            {"6", "R10"},
            {"7", "R12"},
    };

    static String[][] payTypeTable = {
            {"0", "00"},
            {"1", "03"},
            {"2", "01"},
            {"3", "02"},
            {"4", "16"},
            {"5", "04"},
            {"6", "05"},
            {"7", ""},
            {"8", ""},
            {"9", ""},
            {"10", "06"},
            {"11", "23"},
            {"12", "08"},
            {"13", "12"},
            {"14", "10"},
            {"15", "17"},
            {"16", "18"},
            {"17", "19"},
            {"18", "20"},
            {"19", "21"},
            {"20", "22"},
            {"21", "99"},
            {"22", "07"},
            {"23", "09"},
            {"24", "11"},
            {"25", "13"},
            {"26", "14"},
            {"27", "15"},
            {"28", "01"},
            {"29", ""},
            {"30", ""},
            {"31", ""},
            {"32", "24"},
            {"33", "25"},
            {"34", "26"},
            {"35", "27"},
            {"36", "28"},
            {"37", "29"},
            {"38", "32"},
            {"39", "30"},
            {"40", "31"},
            {"41", "33"},
            {"42", "34"},
            {"43", "35"},
            {"44", "36"},
            {"45", "37"}
    };

    static final String[] tenderTypeNames =
            {"ALL",                     // ALL
                    "CREDIT",                  // PAX_TENDER_CREDIT
                    "DEBIT",                   // PAX_TENDER_DEBIT
                    "CHECK",                   // PAX_TENDER_CHECK
                    "EBT_FOODSTAMP",           // PAX_TENDER_EBT_FOODSTAMP
                    "EBT_CASHBENEFIT",         // PAX_TENDER_EBT_CASHBENEFIT
                    "GIFT",                    // PAX_TENDER_GIFT
                    "LOYALTY",                 // PAX_TENDER_LOYALTY
                    "CASH",                    // PAX_TENDER_CASH
                    "EBT",                     // PAX_TENDER_EBT
                    "FLEET"};                   // PAX_TENDER_FLEET

    static final String[] simpleTenderTypeNames =
            {"ALL",
                    "CREDIT",
                    "DEBIT",
                    "CHECK",
                    "EBT",
                    "GIFT",
                    "LOYALTY",
                    "CASH",
                    "FLEET"};

    static final String[] transTypeNames =
            {"UNKNOWN",                 // PAX_TRANS_NONE
                    "SALE",                    // PAX_TRANS_SALE
                    "RETURN",                  // PAX_TRANS_RETURN
                    "AUTH",                    // PAX_TRANS_AUTH
                    "POSTAUTH",                // PAX_TRANS_POSTAUTH
                    "FORCEAUTH",               // PAX_TRANS_FORCEAUTH
                    "ADJUST",                  // PAX_TRANS_ADJUST
                    "WITHDRAWAL",              // PAX_TRANS_WITHDRAWAL
                    "ACTIVATE",                // PAX_TRANS_ACTIVATE
                    "ISSUE",                   // PAX_TRANS_ISSUE
                    "RELOAD",                  // PAX_TRANS_RELOAD
                    "CASHOUT",                 // PAX_TRANS_CASHOUT
                    "DEACTIVATE",              // PAX_TRANS_DEACTIVATE
                    "REPLACE",                 // PAX_TRANS_REPLACE
                    "MERGE",                   // PAX_TRANS_MERGE
                    "REPORTLOST",              // PAX_TRANS_REPORTLOST
                    "VOID",                    // PAX_TRANS_VOID
                    "VOID SALE",               // PAX_TRANS_VOID_SALE
                    "VOID RETURN",             // PAX_TRANS_VOID_RETURN
                    "VOID AUTH",               // PAX_TRANS_VOID_AUTH
                    "VOID POSTAUTH",           // PAX_TRANS_VOID_POSTAUTH
                    "VOID FORCEAUTH",          // PAX_TRANS_VOID_FORCEAUTH
                    "VOID WITHDRAWAL",         // PAX_TRANS_VOID_WITHDRAWAL
                    "INQUIRY",                 // PAX_TRANS_BALANCE_INQUIRY
                    "VERIFY",                  // PAX_TRANS_VERIFY
                    "REACTIVATE",              // PAX_TRANS_REACTIVATE
                    "FORCED ISSUE",            // PAX_TRANS_FORCED_ISSUE
                    "FORCED ADD",              // PAX_TRANS_FORCED_ADD
                    "UNLOAD",                  // PAX_TRANS_UNLOAD
                    "RENEW",                   // PAX_TRANS_RENEW
                    "TOKENIZE",                // PAX_TRANS_TOKENIZE
                    "GETCONVERTDETAIL",        // PAX_TRANS_GETCONVERTDETAIL
                    "CONVERT",                 // PAX_TRANS_CONVERT
                    "INCREMENTALAUTH",         // PAX_TRANS_INCREMENTALAUTH
                    "BALANCEWITHLOCK",       //PAX_TRANS_BALANCE_WITH_LOCK
                    "REDEMPTIONWITHUNLOCK",   // PAX_TRANS_REDEMPTION_WITH_UNLOCK
                    "REWARDS",                   // PAX_TRANS_REWARDS
                    "REENTER"};                 //PAX_TRANS_REENTER

    // codes by index of tenderTypeNames
    static final String[] tenderTypeCodes = {
            "00",
            "01",
            "02",
            "07",
            "03",
            "03",
            "04",
            "05",
            "06",
            "03",
            "08",
    };

    // codes by index of simpleTenderTypeNames
    static final String[] simpleTenderTypeCodes = {
            "00",
            "01",
            "02",
            "07",
            "03",
            "04",
            "05",
            "06",
            "08",

    };


    static final String[] cardTypeNames = {
            "VISA",
            "MASTERCARD",
            "AMEX",
            "DISCOVER",
            "DINERCLUB",
            "ENROUTE",
            "JCB",
            "REVOLUTIONCARD",
            "VISAFLEET",
            "MASTERCARDFLEET",
            "FLEETONE",
            "FLEETWIDE",
            "FUELMAN",
            "GASCARD",
            "VOYAGER",
            "WRIGHTEXPRESS",
            "OTHER",
    };

    static final String[] cardTypeCodes = {
            "01",
            "02",
            "03",
            "04",
            "05",
            "06",
            "07",
            "08",
            "09",
            "10",
            "11",
            "12",
            "13",
            "14",
            "15",
            "16",
            "99",
    };

    public static char lrc(String buf) {
        byte[] b = null;
        try {
            b = buf.getBytes(SEND_BYTE_TO_STRING_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
            return 0;
        }
        return (char) (lrc(b, 0, b.length) & 0xFF);
    }

    public static byte lrc(byte[] source, int offset, int length) {
        byte b = 0;
        for (int i = offset; i < offset + length; i++) {
            b ^= source[i] & 0xFF;
        }
        return b;
    }

    public static boolean checkLrc(List<Byte> sBuf) {
        if (sBuf.size() < 3) {
            return false;
        }

        List<Byte> body;
        try {
            body = sBuf.subList(1, sBuf.size() - 1);
        } catch (StringIndexOutOfBoundsException e) {
            Log.exceptionLog(e);
            return false;
        }
        byte[] b = ArrayUtil.byteListToArray(body);
        return lrc(b, 0, b.length) == (byte) sBuf.get(sBuf.size() - 1);
    }

    public static boolean checkLrc(String sBuf) {
        return sBuf.length() >= 3 && lrc(sBuf.substring(1, sBuf.length() - 1)) == sBuf.charAt(sBuf.length() - 1);
    }

    public static String readFromExt(String extData, String itemName) {
        String retVal = "";

        if (extData == null || extData.length() == 0) {
            return retVal;
        }

        extData = "<extData>" + extData + "</extData>";

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(extData.getBytes(BYTE_TO_STRING_CHARSET));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DTDs and entity expansion where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            dbf.setExpandEntityReferences(false);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(is);
            NodeList nl = doc.getChildNodes();//nl item:extData;
            for (int i = 0; i < nl.getLength(); i++) {
                NodeList items = nl.item(i).getChildNodes();                        //items: the ext data nodes
                for (int j = 0; j < items.getLength(); j++) {
                    if (itemName.compareTo(items.item(j).getNodeName()) == 0) {
                        retVal = items.item(j).getTextContent();
                        return retVal;
                    }
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        return retVal;
    }

    public static String getPayType(int TenderType) {
        String payType = "";

        for (int i = 0; i < payTypeTable.length; i++) {
            if (Integer.toString(TenderType).compareTo(payTypeTable[i][0]) == 0) {
                payType = payTypeTable[i][1];
                break;
            }
        }
        return payType;
    }

    public static String getCardType(int iCardType) {
        String cardType = "";

        if (iCardType > 0 && iCardType - 1 < cardTypeCodes.length) {
            cardType = cardTypeCodes[iCardType - 1];
        }

        return cardType;
    }

    static final String[] paymentTransTypeNames =
            {"UNKNOWN",                 // PAX_TRANS_NONE = 0
                    "AUTH",                    // PAX_TRANS_AUTH
                    "SALE",                    // PAX_TRANS_SALE
                    "RETURN",                  // PAX_TRANS_RETURN
                    "VOID",                    // PAX_TRANS_VOID
                    "POSTAUTH",                // PAX_TRANS_POSTAUTH
                    "FORCEAUTH",               // PAX_TRANS_FORCEAUTH
                    "CAPTURE",                 // PAX_TRANS_CAPTURE
                    "REPEATSALE",              // PAX_TRANS_REPEATSALE
                    "CAPTUREALL",              // PAX_TRANS_CAPTUREALL
                    "ADJUST",                  // PAX_TRANS_ADJUST
                    "INQUIRY",                 // PAX_TRANS_INQUIRY
                    "ACTIVATE",                // PAX_TRANS_ACTIVATE
                    "DEACTIVATE",              // PAX_TRANS_DEACTIVATE
                    "RELOAD",                  // PAX_TRANS_RELOAD
                    "VOID SALE",               // PAX_TRANS_VOID_SALE
                    "VOID RETURN",             // PAX_TRANS_VOID_RETURN
                    "VOID AUTH",               // PAX_TRANS_VOID_AUTH
                    "VOID POSTAUTH",           // PAX_TRANS_VOID_POSTAUTH
                    "VOID FORCEAUTH",          // PAX_TRANS_VOID_FORCEAUTH
                    "VOID WITHDRAWAL",         // PAX_TRANS_VOID_WITHDRAWAL
                    "REVERSAL",                // PAX_TRANS_REVERSAL
                    "WITHDRAWAL",              // PAX_TRANS_WITHDRAWAL
                    "ISSUE",                   // PAX_TRANS_ISSUE
                    "CASHOUT",                 // PAX_TRANS_CASHOUT
                    "REPLACE",                 // PAX_TRANS_REPLACE
                    "MERGE",                   // PAX_TRANS_MERGE
                    "REPORTLOST",              // PAX_TRANS_REPORTLOST
                    "REDEEM",                  // PAX_TRANS_REDEEM
                    "STATUS_CHECK",            // PAX_TRANS_STATUS_CHECK
                    "SETUP",                   // PAX_TRANS_SETUP
                    "INIT",                    // PAX_TRANS_INIT
                    "VERIFY",                  // PAX_TRANS_VERIFY
                    "REACTIVATE",              // PAX_TRANS_REACTIVATE
                    "FORCED ISSUE",            // PAX_TRANS_FORCED_ISSUE
                    "FORCED ADD",              // PAX_TRANS_FORCED_ADD
                    "UNLOAD",                  // PAX_TRANS_UNLOAD
                    "RENEW",                   // PAX_TRANS_RENEW
                    "TOKENIZE",                // PAX_TRANS_TOKENIZE
                    "GETCONVERTDETAIL",        // PAX_TRANS_GETCONVERTDETAIL
                    "CONVERT",                 // PAX_TRANS_CONVERT
                    "INCREMENTALAUTH",         // PAX_TRANS_INCREMENTALAUTH
                    "BALANCEWITHLOCK",       //PAX_TRANS_BALANCE_WITH_LOCK
                    "REDEMPTIONWITHUNLOCK",   // PAX_TRANS_REDEMPTION_WITH_UNLOCK
                    "REWARDS",                   // PAX_TRANS_REWARDS
                    "REENTER"};					 //PAX_TRANS_REENTER

    public static int parsePaymentTransType(String strTransType, String[] TransTypeNames) {
        for (int i = 0; i < TransTypeNames.length; i++) {
            if (strTransType.trim().compareTo(TransTypeNames[i].trim()) == 0) {
                return i;
            }
        }

        return -1;
    }

    // returns the 1-based card type index, or -1 if unknown
    public static int parseCardType(String strCardType) {
        for (int i = 0; i < cardTypeNames.length; i++) {
            if (strCardType.trim().compareTo(cardTypeNames[i].trim()) == 0) {
                return i + 1;
            }
        }

        return -1;
    }

    static final String[] commandNames =
            {"INIT",
                    "GETVAR",
                    "SETVAR",
                    "SHOWDIALOG",
                    "GETSIGNATURE",
                    "SHOWMESSAGE",
                    "CLEARMESSAGE",
                    "RESET",
                    "UPDATEIMAGE",
                    "DOSIGNATURE",
                    "DELETEIMAGE",
                    "SHOWTHANKYOU",
                    "REBOOT",
                    "GETPINBLOCK",
                    "INPUTACCOUNT",
                    "RESETMSR",
                    "INPUTTEXT",
                    "CHECKFILE",
                    "AUTHORIZECARD",
                    "COMPLETEONLINEEMV",
                    "REMOVECARD",
                    "GETEMVTLVDATA",
                    "SETEMVTLVDATA",
                    "INPUTACCOUNTWITHEMV",
                    "COMPLETECONTACTLESSEMV",
                    "SETSAFPARAMETERS",
                    "SHOWTEXTBOX",
                    "REPRINT",
                    "PRINTER",
                    "SHOWITEM",
                    "CARDINSERTDETECTION",
                    "TOKENADMINISTRATIVE",
                    "SHOWDIALOGFORM",
                    "",
                    "",
                    "VASPUSHDATA",
                    "MIFARECARD",
                    "",
                    "UPLOADFTP",
                    "",
                    "MACCALCULATION",
                    "",
                    "UPDATERESOURCE",
                    "INCREASEKSN"};


    static final String[] batchCommandNames =
            {"BATCHCLOSE",
                    "FORCEBATCHCLOSE",
                    "BATCHCLEAR",
                    "PURGEBATCH",
                    "SAFUPLOAD",
                    "DELETESAFFILE",
                    "DELETETRANSACTION",};

    static final String[] reportNames =
            {"LOCALTOTALREPORT",
                    "LOCALDETAILREPORT",
                    "LOCALFAILEDREPORT",
                    "HOSTREPORT",
                    "HISTORYREPORT",
                    "SAFSUMMARYREPORT",
            };

    // the names under which the request classes, packers and AbstractPosLink read the tables above
    static final String[] slManageTrans = commandNames;
    static final String[][] ManageMap = manageCodeTable;
    static final String[] slBatchTrans = batchCommandNames;
    static final String[] batchTransTypes = batchCommandNames;
    static final String[][] BatchMap = batchCodeTable;
    static final String[] slReportTrans = reportNames;
    static final String[][] ReportMap = reportCodeTable;
    static final String[] slTrend_x = simpleTenderTypeNames;
    static final String[] edcTypes = simpleTenderTypeNames;
    static final String[] edcTypeNames = simpleTenderTypeNames;
    static final String[] slEDCpax2tgate_X = simpleTenderTypeCodes;
    static final String[] transTypes = paymentTransTypeNames;

    static final String[] slTrend = tenderTypeNames;
    static final String[] slTrans = paymentTransTypeNames;
    static final String[][] EDCMap = transCodeTable;
    static final String[] slCardType = cardTypeNames;

    // texts of the packers' error codes (the packers log the same words)
    static final Map<Integer, String> PACK_ERROR_MESSAGE = MapBuilder.<Integer, String>create()
            .put(TRANSTYPEERROR, "TRANS TYPE NOT SET")
            .put(TENDERTYPEERROR, "TENDER TYPE NOT SET")
            .put(REQUESTNOTSET, "REQUEST NOT SET")
            .put(PACKERROR, "TENDER TYPE ERROR")
            .put(-1004, "TRANS TYPE ERROR")
            .put(FORCEVALUEERROR, "FORCE VALUE ERROR")
            .put(NULLPTR, "REQUEST IS NULL")
            .put(OPENFILEERROR, "OPEN FILE ERROR")
            .put(READERROR, "READ DATA ERROR")
            .put(PATHERROR, "PATH ERROR")
            .toMap();

    // TransType 9 (UPDATEIMAGE) and 43 (UPDATERESOURCE) are the A18 file uploads
    static boolean isUpdateResourceCmd(int transType) {
        return transType == 9 || transType == 43;
    }
}
