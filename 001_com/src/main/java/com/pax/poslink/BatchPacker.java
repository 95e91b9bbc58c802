package com.pax.poslink;

import com.pax.poslink.internal.PacketUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class BatchPacker {

    // pack batch request
    public static int packBatch(BatchRequest request, ArrayList<String> pRequestList) {
        int result;

        ArrayList<String> packet = new ArrayList<>();
        result = packBatchRecord(packet, request);  //pack batch packet
        if (result < 0) {
            return result;
        }

        int i;
        for (i = 0; i < packet.size(); i++) {
            String strBuffer = packet.get(i) + "\u0003";
            char lrc = POSLinkCommon.lrc(strBuffer);
            pRequestList.add("\u0002" + strBuffer + lrc);
        }

        return 0;
    }

	private static String buildMultiMerchantExt(BatchRequest request){
		 StringBuilder stringBuilder = new StringBuilder("");
        stringBuilder.append(PacketUtil.serializeExtData(request.MultiMerchant));
        String mmID = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmID.isEmpty() && !stringBuilder.toString().contains("MM_ID=")) {
            stringBuilder.append("MM_ID").append("=").append(mmID);
            stringBuilder.append("\u001f");
        }
        String mmName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmName.isEmpty() && !stringBuilder.toString().contains("MM_NAME=")) {
            stringBuilder.append("MM_NAME").append("=").append(mmName);
            stringBuilder.append("\u001f");
        }
        if (!"".equals(stringBuilder.toString())) {
         stringBuilder = new StringBuilder(PacketUtil.stripTrailingSeparators(stringBuilder.toString()));
        }
		return stringBuilder.toString();
	}

    private static int packBatchRecord(ArrayList<String> pRequestList, BatchRequest request) {
        String code;
        int transtype;
        String strBuf = "";

        if (request == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        transtype = request.TransType;//must set trans type
        code = "";
        if (transtype <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return -1000;
        } else {
            code = transTypeToCode(transtype);//find the code of the trans type
        }
        if (code.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return -1004;
        }
        strBuf += code + "\u001c";//message type
        strBuf += "1.55";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        strBuf += buildBatchBody(code, request);

        pRequestList.add(strBuf);
        return 0;
    }


    private static String transTypeToCode(int transType) {
        String code = "";
        int i;

        for (i = 0; i < POSLinkCommon.batchTransCodes.length; i++) {
            if (Integer.toString(transType).compareTo(POSLinkCommon.batchTransCodes[i][0]) == 0) {
                code = POSLinkCommon.batchTransCodes[i][1];
                break;
            }
        }

        return code;
    }

    private static String buildBatchBody(String code, BatchRequest request) {
        String result = "";
        if (code.compareTo("B00") == 0) {
            result += "\u001c";
            result += request.Timestamp;
            result += "\u001c";
			result += buildMultiMerchantExt(request);
			
        } else if (code.compareTo("B02") == 0) {
            result += "\u001c";
            result +=  request.Timestamp;
        } else if (code.compareTo("B04") == 0) {
            result += "\u001c";
            result += getEdcTypeName(request);
        } else if (code.compareTo("B06") == 0) {
            result += "\u001c";
            result += request.Timestamp;
        } else if (code.compareTo("B08") == 0) {
            result += "\u001c";
            result += request.SAFIndicator;
        } else if (code.compareTo("B10") == 0) {
            result += "\u001c";
            result += request.SAFIndicator;
        } else if (code.equals("B12")) {
            result += "\u001c";
            result += getEdcTypeName(request);
            result += "\u001c";
            result += POSLinkCommon.getPayType(request.PaymentType);
            result += "\u001c";
            result += POSLinkCommon.getCardType(request.CardType);
            result += "\u001c";
            result += request.RecordNum;
            result += "\u001c";
            result += request.RefNum;
            result += "\u001c";
            result += request.AuthCode;
            result += "\u001c";
            result += request.ECRRefNum;
            result += "\u001c";
			result += buildMultiMerchantExt(request);
		}

        return result;
    }

    private static String getEdcTypeName(BatchRequest request) {
        if (request.EDCType < 0 || request.EDCType >= POSLinkCommon.edcTypeNames.length) {
            return "";
        } else {
            return POSLinkCommon.edcTypeNames[request.EDCType];
        }
    }
}
