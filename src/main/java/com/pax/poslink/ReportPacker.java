package com.pax.poslink;

import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class ReportPacker {

    public static int pack(ReportRequest request, ArrayList<String> packSBuf) {
        int iRet = 0;
        ArrayList<String> SItem = new ArrayList<String>();
        String items = "";
        String packBuf = "";
        int i = 0;
        char cl = 0;
        iRet = packItems(SItem, request);
        if (iRet < 0)
            return iRet;
        for (i = 0; i < SItem.size(); i++) {
            items = SItem.get(i);
            // ETX
            items += "\u0003";
            cl = POSLinkCommon.lrc(items);
            // STX + data + ETX + LRC
            packBuf = "\u0002" + items + cl;
            packSBuf.add(packBuf);
        }
        return 0;
    }

    private static int packItems(ArrayList<String> items, ReportRequest request) {
        String tmp = "";
        String eachTypes = "";
        String scommand = "";
        String packBuf = "";
        if (null == request) {
            LogStaticWrapper.getLog().e("packReport,request is null");
            return POSLinkCommon.NULLPTR;
        }
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packReport,trans type no set");
            return POSLinkCommon.TRANSTYPEERROR;
        }
        tmp = getReportCommand(request.TransType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packReport,trans type error");
            return -1004;
        }

        scommand = tmp;
        packBuf = tmp;
        packBuf += "\u001c";
        // protocol version
        packBuf += "1.54";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        eachTypes = pacEachType(scommand, request);

        packBuf += eachTypes;
        items.add(packBuf);
        return 0;
    }

    private static String getReportCommand(int type) {
        int i = 0;
        String trend = "";
        for (i = 0; i < POSLinkCommon.ReportMap.length; i++) {
            if (Integer.toString(type).compareTo(POSLinkCommon.ReportMap[i][0]) == 0) {
                trend = POSLinkCommon.ReportMap[i][1];
                break;
            }
        }
        return trend;
    }

    private static String pacEachType(String type, ReportRequest request) {
        String retBuf = "";
        if ("R00".equals(type)) {
            //EDC Type
            retBuf += "\u001c";
            retBuf += (getEDCType(request));
            //CardType
            retBuf += "\u001c";
            retBuf += (POSLinkCommon.getCardType(request.CardType));
        } else if ("R02".equals(type)) {
            // EDC Type
            retBuf += "\u001c";
            retBuf += (getEDCType(request));
            // Payment Type
            retBuf += "\u001c";
            retBuf += (POSLinkCommon.getPayType(request.PaymentType));
            // Card Type
            retBuf += "\u001c";
            retBuf += (POSLinkCommon.getCardType(request.CardType));
            // Record Number
            retBuf += "\u001c";
            retBuf += (request.RecordNum);
            // Reference Number
            retBuf += "\u001c";
            retBuf += (request.RefNum);
            // Authorization Code
            retBuf += "\u001c";
            retBuf += (request.AuthCode);
            // ECR Reference Number
            retBuf += "\u001c";
            retBuf += (request.ECRRefNum);
            // Additional
            retBuf += "\u001c";
            retBuf += (makeAdds(request));

        } else if ("R04".equals(type) || "R06".equals(type)
                || "R08".equals(type)) {
            // R04 R06 R08--Do nothing
        } else if ("R10".equals(type)) {
            retBuf += "\u001c";
            retBuf += (request.SAFIndicator);
        } else if ("R12".equals(type)) {
            // EDC Type
            retBuf += "\u001c";
            retBuf += (getEDCType(request));
            // Payment Type
            retBuf += "\u001c";
            retBuf += (POSLinkCommon.getPayType(request.PaymentType));
            // Card Type
            retBuf += "\u001c";
            retBuf += (POSLinkCommon.getCardType(request.CardType));
            // Authorization Code
            retBuf += "\u001c";
            retBuf += (request.AuthCode);
            // ECR Transaction ID
            retBuf += "\u001c";
            retBuf += (request.ECRTransID);
            // Additional
            retBuf += "\u001c";
            retBuf += (makeAdds(request));

        }
        return retBuf;
    }

    private static String getEDCType(ReportRequest request) {
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.slEDCpax2tgate_X.length) {
            return POSLinkCommon.slEDCpax2tgate_X[request.EDCType];
        } else
            return "";
    }

    private static String makeAdds(ReportRequest request) {
        StringBuilder retBuf = new StringBuilder("");
        retBuf.append(BasePacker.makeAdditional(request.MultiMerchant));
        String tmp = "";
        // MMID
        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!tmp.isEmpty()) {
            retBuf.append("MM_ID").append("=").append(tmp);
            retBuf.append("\u001f");
        }
        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!tmp.isEmpty()) {
            retBuf.append("MM_NAME").append("=").append(tmp);
            retBuf.append("\u001f");
        }
        // GlobalUID
        tmp = POSLinkCommon.readFromExt(request.ExtData, "GlobalUID");
        if (!tmp.isEmpty()) {
            retBuf.append("GLOBALUID").append("=").append(tmp);
            retBuf.append("\u001f");

        }
        // HRefNum
        if (PaxStringUtil.isEmpty(request.HRefNum)) {
            tmp = POSLinkCommon.readFromExt(request.ExtData, "HRefNum");
        } else {
            tmp = request.HRefNum;
        }

        if (!tmp.isEmpty()) {
            retBuf.append("HREF").append("=").append(tmp);
            retBuf.append("\u001f");

        }

        tmp = request.LastTransaction;
        if (!tmp.isEmpty()) {
            retBuf.append("LASTTRANSACTION").append("=").append(tmp);
            retBuf.append("\u001f");
        }
        if (!"".equals(retBuf.toString())) {
            retBuf = new StringBuilder(BasePacker.removeUnuseUS(retBuf.toString()));
        }
        return retBuf.toString();
    }


}
