package com.pax.poslink;

import java.util.ArrayList;

class ReportPacker {

    /**
     * pack report request and add packed messages to input list
     *
     * @param request    report request to pack
     * @param packedReqs list receiving the framed messages
     * @return 0 on success, a negative error code otherwise
     */
    public static int packReportHeader(ReportRequest request, ArrayList<String> packedReqs) {
        int i;
        char LRC = '\0';
        ArrayList<String> M_arlReq = new ArrayList<>();
        String M_sREQ = "";
        int iRet = packReport(M_arlReq, request);
        if (iRet < 0) {
            return iRet;
        }

        for (i = 0; i < M_arlReq.size(); i++) {
            M_sREQ = (String) M_arlReq.get(i);
            M_sREQ += "\u0003";
            LRC = POSLinkCommon.lrc(M_sREQ);
            M_sREQ = "\u0002" + M_sREQ;
            M_sREQ += LRC;
            packedReqs.add(M_sREQ);
        }
        return 0;
    }

    private static int packReport(ArrayList<String> packed, ReportRequest request) {
        String Request = "", TransCode = "";
        String a = "", b = "", d = "";
        Log log = new Log();

        if (request == null) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request is null");
            return -998;
        }
        if (request.TransType <= 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request no set");
            return -1002;
        }

        a = Request;

        // b for TransCode
        TransCode = getTransCode(request.TransType);
        if (TransCode.length() == 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,trans type error");
            return -1000;
        }

        b = TransCode;
        a += b;
        a += "\u001c";

        // ApiVer
        a += "1.39";

        // d for TransData
        d = packFields(b, request);

        a += d;

        // Add TransData Request string to ArrayList
        packed.add(a);

        return 0;
    }

    // Get specify Transaction's code from table

    private static String getTransCode(int TransType) {
        int i;
        String TransCode = "";
        for (i = 0; i < POSLinkCommon.reportCodeTable.length; i++) {
            if (Integer.toString(TransType).compareTo(POSLinkCommon.reportCodeTable[i][0]) == 0) {
                TransCode = POSLinkCommon.reportCodeTable[i][1];
                break;
            }
        }
        return TransCode;
    }

    private static String packFields(String TransCode, ReportRequest request) {
        String transData = "";

        if ("R00".equals(TransCode)) {
            transData += "\u001c";
            transData += getEdcType(request);
            transData += "\u001c";
            transData += POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(TransCode)) {
            transData += "\u001c";
            transData += getEdcType(request);
            transData += "\u001c";
            transData += POSLinkCommon.getPayType(request.PaymentType);
            transData += "\u001c";
            transData += POSLinkCommon.getCardType(request.CardType);
            transData += "\u001c";
            transData += request.RecordNum;
            transData += "\u001c";
            transData += request.RefNum;
            transData += "\u001c";
            transData += request.AuthCode;
            transData += "\u001c";
            transData += request.ECRRefNum;
            transData += "\u001c";
            transData += packExtData(request);
        } else if ("R04".equals(TransCode)) {
        } else if ("R06".equals(TransCode)) {
        } else if ("R08".equals(TransCode)) {
        } else if ("R10".equals(TransCode)) {
            transData += "\u001c";
            transData += request.SAFIndicator;
        }
        return transData;
    }

    private static String getEdcType(ReportRequest request) {
        if ((request.EDCType < 0) || (request.EDCType >= POSLinkCommon.simpleTenderTypeCodes.length))
            return "";
        return POSLinkCommon.simpleTenderTypeCodes[request.EDCType];
    }

    private static String packExtData(ReportRequest request) {
        String ExtData = "", exData = "";
        // Merchant Info - MM_ID
        exData = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");

        if (!exData.isEmpty()) {
            ExtData += "MM_ID" + "=";
            ExtData += exData;
            ExtData += "\u001f";
        }
        // Merchant Info - MM_NAME
        exData = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!exData.isEmpty()) {
            ExtData += "MM_NAME" + "=";
            ExtData += exData;
            ExtData += "\u001f";
        }
        if (!"".equals(ExtData)) {
            ExtData = ExtData.substring(0, ExtData.length() - 1); // Remove the last "US"
        }
        return ExtData;
    }
}
