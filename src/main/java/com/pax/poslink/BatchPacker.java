package com.pax.poslink;

import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class BatchPacker {

	public static int pack(BatchRequest request, ArrayList<String> packSBuf) {

		String items = "";
		ArrayList<String> SItem = new ArrayList<String>();
		String packBuf = "";

		int iRet = packItems(SItem, request);

		if (iRet < 0) {
			return iRet;
		} else {
			for (int i = 0; i < SItem.size(); i++) {
				items = SItem.get(i);
				items += "\u0003";
				char cl = POSLinkCommon.lrc(items);
				packBuf = "\u0002" + items + cl;
				packSBuf.add(packBuf);
			}
		}

		return 0;
	}

	private static String makeAdds(BatchRequest request) {
		// produce "multimerchant" sub string,
		StringBuilder retBuf = new StringBuilder("");

		retBuf.append(BasePacker.makeAdditional(request.MultiMerchant));

		String tmp = "";

		tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
		if (!tmp.isEmpty()) {
			if (!retBuf.toString().contains("MM_ID=")) {
				retBuf.append("MM_ID").append("=").append(tmp);
				retBuf.append("\u001F");
			}
		}

		tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
		if (!tmp.isEmpty()) {
			if (!retBuf.toString().contains("MM_NAME=")) {
				retBuf.append("MM_NAME").append("=").append(tmp);
				retBuf.append("\u001F");
			}
		}

		if (!"".equals(retBuf.toString())) {
			retBuf = new StringBuilder(BasePacker.removeUnuseUS(retBuf.toString()));
		}

		return retBuf.toString();
	}

	private static int packItems(ArrayList<String> items, BatchRequest request) {
		String tmp = "";
		String eachTypes = "";
		String scommand = "";
		String packBuf = "";
		if (request == null) {
			LogStaticWrapper.getLog().e("packBatch,request is null");
			return -998;
		}

		if (request.TransType <= 0) {
			LogStaticWrapper.getLog().e("packBatch,trans type not set");
			return -1000;
		}

		tmp = getBatchCommand(request.TransType);
		if (tmp.length() == 0) {
			LogStaticWrapper.getLog().e("packBatch,trans type error");
			return -1004;
		}
		scommand = tmp;

		packBuf = tmp;
		packBuf += "\u001C"; // Field separator
		packBuf += "1.62";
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

	// Get Batch Command
	private static String getBatchCommand(int type) {
		String trend = "";
		for (int i = 0; i < POSLinkCommon.BatchMap.length; i++) {
			if ((Integer.toString(type)).compareTo(POSLinkCommon.BatchMap[i][0]) == 0) {
				trend = POSLinkCommon.BatchMap[i][1];
				break;
			}
		}

		return trend;
	}

	// Packs the command-specific fields for the given batch command
	private static String pacEachType(String type, BatchRequest request) {
		String retBuf = "";
		if (type.compareTo("B00") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += request.Timestamp;
			retBuf += "\u001C"; // Field separator
			retBuf += makeAdds(request);
		} else if (type.compareTo("B02") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += request.Timestamp;
		} else if (type.compareTo("B04") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += getEDCType(request);
		} else if (type.compareTo("B06") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += request.Timestamp;
		} else if (type.compareTo("B08") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += request.SAFIndicator;
		} else if (type.compareTo("B10") == 0) {
			retBuf += "\u001C"; // Field separator
			retBuf += request.SAFIndicator;
		} else if (type.equals("B12")) {
			retBuf += "\u001C"; // Field separator
			retBuf += getEDCType(request);
			retBuf += "\u001C"; // Field separator
			retBuf += POSLinkCommon.getPayType(request.PaymentType);
			retBuf += "\u001C"; // Field separator
			retBuf += POSLinkCommon.getCardType(request.CardType);
			retBuf += "\u001C"; // Field separator
			retBuf += request.RecordNum;
			retBuf += "\u001C"; // Field separator
			retBuf += request.RefNum;
			retBuf += "\u001C"; // Field separator
			retBuf += request.AuthCode;
			retBuf += "\u001C"; // Field separator
			retBuf += request.ECRRefNum;
			retBuf += "\u001C"; // Field separator
			retBuf += makeAdds(request);
		}

		return retBuf;
	}

	// Get EDCType
	private static String getEDCType(BatchRequest request) {
		if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.slEDCpax2tgate_X.length) {
			return POSLinkCommon.slEDCpax2tgate_X[request.EDCType];
		}
		return "";
	}

}
