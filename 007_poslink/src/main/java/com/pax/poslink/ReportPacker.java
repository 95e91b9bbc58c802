package com.pax.poslink;

import com.pax.poslink.internal.ExtDataCodec;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class ReportPacker {
	public static int pack(ReportRequest request,ArrayList<String> packet) {
		ArrayList<String> reqList = new ArrayList<String>();
		int ret;
		if ((ret = ReportPacker.packHeader(reqList, request)) < 0) {
			return ret;
		}
		for (int i = 0; i < reqList.size(); i++) {
			String prefix = reqList.get(i);
			prefix += "\u0003";
			String lr = String.valueOf(POSLinkCommon.lrc(prefix));
			packet.add("\u0002" + prefix + lr);
		}

		return 0;
	}
	private static int packHeader(ArrayList<String> data, ReportRequest request) {
		if(request == null){
			LogStaticWrapper.getLog().e("packReport,request is null");
			return -998;
		}
		if ((request.TransType <= 0)) {
			LogStaticWrapper.getLog().e("packReport,trans type no set");
			return -1000;
		}
		String transCode = "";
		transCode = ReportPacker.getTransCode(request.TransType);
		if (transCode.length() == 0) {
			LogStaticWrapper.getLog().e("packReport,trans type error");
			return -1004;
		}
		String reqStr = transCode + "\u001c";
		reqStr += "1.57";
		try {
			KillNullUtil.killNull(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String msg = ReportPacker.packFields(transCode, request);

		reqStr += msg;
		data.add(reqStr);
		return 0;
	}
	
	private static String getTransCode(int transType) {
		String transCode = "";
		for (int i = 0; i < POSLinkCommon.reportTransTypes.length; i++) {
			if (Integer.toString(transType).compareTo(
					POSLinkCommon.reportTransTypes[i][0]) == 0) {
				transCode = POSLinkCommon.reportTransTypes[i][1];
				break;
			}
		}
		return transCode;
	}
	
	private static String packFields(String transCode, ReportRequest request) {
		String msg = "";
        if ("R00".equals(transCode)) {
            msg += "\u001c";
            msg += ReportPacker.getEdcType(request);
            msg += "\u001c";
            msg += POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(transCode)) {
            msg += "\u001c";
            msg += ReportPacker.getEdcType(request);
            msg += "\u001c";
            msg += POSLinkCommon.getPayType(request.PaymentType);
            msg += "\u001c";
            msg += POSLinkCommon.getCardType(request.CardType);
            msg += "\u001c";
            msg += request.RecordNum;
            msg += "\u001c";
            msg += request.RefNum;
            msg += "\u001c";
            msg += request.AuthCode;
            msg += "\u001c";
            msg += request.ECRRefNum;
            msg += "\u001c";
            msg += ReportPacker.packExtData(request);
        } else if ("R04".equals(transCode) || "R06".equals(transCode) || "R08".equals(transCode)){

        }
        else if("R10".equals(transCode)){
        	 msg += "\u001c";
             msg += request.SAFIndicator;
        }
        else if("R12".equals(transCode)){
       	 msg += "\u001c";
            msg += ReportPacker.getEdcType(request);
            msg += "\u001c";
            msg += POSLinkCommon.getPayType(request.PaymentType);
            msg += "\u001c";
            msg += POSLinkCommon.getCardType(request.CardType);
          
            msg += "\u001c";
            msg += request.AuthCode;
            msg += "\u001c";
            msg += request.ECRTransID;
            msg += "\u001c";
            msg += ReportPacker.packExtData(request);
        }
        
        
        return msg;
	}
	
    private static String getEdcType(ReportRequest request){
    	String edcType = "";
    	if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.edcTypes.length) {
    		edcType = POSLinkCommon.edcTypes[request.EDCType];
    	}
        return edcType;
    }
    
    private static String packExtData(ReportRequest request) {
        StringBuilder extData = new StringBuilder("");
        final String GS = "\u001f";
        final String EQ = "=";
 
        extData.append(ExtDataCodec.packMultiMerchant(request.MultiMerchant));
        
        String MM_ID = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!MM_ID.isEmpty()) {
            extData.append("MM_ID").append(EQ).append(MM_ID);
            extData.append(GS);
        }
        String MM_NAME = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!MM_NAME.isEmpty()) {
            extData.append("MM_NAME").append(EQ).append(MM_NAME);
            extData.append(GS);
        }
        String GLOBALUID = POSLinkCommon.readFromExt(request.ExtData, "GlobalUID");
        if (!GLOBALUID.isEmpty()) {
            extData.append("GLOBALUID").append(EQ).append(GLOBALUID);
            extData.append(GS);
        }
        String HREF = NumberParser.isNullOrEmpty(request.HRefNum) ? POSLinkCommon.readFromExt(request.ExtData, "HRefNum") : request.HRefNum;
        if (!HREF.isEmpty()) {
            extData.append("HREF").append(EQ).append(HREF);
            extData.append(GS);
        }
        
        
      
        String LASTTRANSACTION = request.LastTransaction;
        if (!LASTTRANSACTION.isEmpty()) {
            extData.append("LASTTRANSACTION").append(EQ).append(LASTTRANSACTION);
            extData.append(GS);
        }
        
        String extDataStr ;
		if(!"".equals(extData.toString())){
			extDataStr = ExtDataCodec.encode(extData.toString());
		}
		else{
			extDataStr = extData.toString();
		}

        return extDataStr;

    }
	
}
