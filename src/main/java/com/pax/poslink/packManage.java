package com.pax.poslink;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

class packManage {
	private static int m_packSize = 1000;
	static ManageRequest m_request = null;
	/**
	 * 拼重要参数，返回拼包出来的数据包,如果数据包大于packSize，会拆包
	 * @param request
	 * @param packsBuf
	 * @return 执行结果
	 */
	public static int pack(ManageRequest request, ArrayList<String> packsBuf) {
		String items = "";
		m_request = request;
		ArrayList<String> SItem = new ArrayList<String>();
		int iRet = packItems(SItem);
		if (iRet < 0 )
		{
			return iRet;
		}
		
		for (int i = 0; i< SItem.size();i++)
		{
			items = SItem.get(i)+"\u0003";
			char cl = POSLinkCommon.lrc(items);
			String temp = "\u0002"+items+cl;
			packsBuf.add(temp);
		}
		return 0;
	}

	private static int packItems(ArrayList<String> items) {
		String tmp = "";
		ArrayList<String> eachTypes = new ArrayList<String>();
		String packBuf = "";
		String scommand = "";
		Log log = new Log();

		if (PosLink.getCurrentCom().compareTo("HTTP") == 0)
		{
			m_packSize = 500;
		}else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0)
		{
			m_packSize = 1000;
		}else if (PosLink.getCurrentCom().compareTo("SSL") == 0)
		{
			m_packSize = 2000;
		}
		else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0)
		{
			m_packSize = 2000;
		}else
		{
			m_packSize = 1000;
		}
		
		if(m_request == null){
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,request is null");
			return -998;
		}
		
		if(m_request.TransType <= 0)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,request no set");
			return -1002;
		}
		
		tmp = getManageCommand(m_request.TransType);
		if(tmp.length()==0)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,trans type error");
			return -1000;
		}

		scommand = tmp;
		packBuf = tmp;

		//AppVersion
		packBuf +="\u001c"; 
		packBuf += ("1.37");
		
		eachTypes = packEachTypeAsArray(scommand);
		if (eachTypes == null || eachTypes.size() == 0)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "read Data error");
			return -996;
		}
		for (int i = 0; i< eachTypes.size(); i++)
		{
			String temp = packBuf;
			temp+=eachTypes.get(i);
			items.add(temp);
		}
		return 0;
	}

	private static String getManageCommand(int type) {
		String trend = "";
		for (int i = 0; i<POSLinkCommon.ManageMap.length; i++)
		{
			if (Integer.toString(type).compareTo(POSLinkCommon.ManageMap[i][0]) == 0)
			{
				trend = POSLinkCommon.ManageMap[i][1];
				break;
			}
		}
		return trend;
	}

	private static String pacEachType(String type) {
		String retBuf = "";
		if ("A00".equals(type)) {
			
		}
		else if ("A02".equals(type)){
			retBuf += "\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName);
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName1);
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName2);
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName3);
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName4);
		}
		else if ("A04".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (getEDCType());
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName);
			retBuf +="\u001c"; 
			retBuf += (ReplaceUS(m_request.VarValue));
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName1);
			retBuf +="\u001c"; 
			retBuf += (ReplaceUS(m_request.VarValue1));
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName2);
			retBuf +="\u001c"; 
			retBuf += (ReplaceUS(m_request.VarValue2));
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName3);
			retBuf +="\u001c"; 
			retBuf += (ReplaceUS(m_request.VarValue3));
			retBuf +="\u001c"; 
			retBuf += (m_request.VarName4);
			retBuf +="\u001c"; 
			retBuf += (ReplaceUS(m_request.VarValue4));
		}
		else if ("A06".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.Title);
			retBuf +="\u001c"; 
			retBuf += (m_request.Button1);
			retBuf +="\u001c"; 
			retBuf += (m_request.Button2);
			retBuf +="\u001c"; 
			retBuf += (m_request.Button3);
			retBuf +="\u001c"; 
			retBuf += (m_request.Button4);
		}
		else if ("A08".equals(type))
		{
			retBuf += "\u001c";
			retBuf += ("0");
			retBuf +="\u001c"; 
			retBuf += ("90000");
		}
		else if ("A10".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.DisplayMessage);
		}
		else if ("A12".equals(type) || "A16".equals(type))
		{
			
		}
		else if ("A18".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.ImagePath);
		}
		else if ("A20".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.Upload);
			retBuf +="\u001c";
			retBuf += (m_request.HRefNum);
			retBuf +="\u001c";
			retBuf += (getEDCType());
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
		}
		else if ("A22".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.ImageName);
		}
		else if ("A24".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.ThankYouTitle);
			retBuf +="\u001c";
			retBuf += (m_request.ThankYouMessage1);
			retBuf +="\u001c";
			retBuf += (m_request.ThankYouMessage2);
			retBuf +="\u001c";
			retBuf += (m_request.ThankYouTimeOut);
		}
		else if ("A26".equals(type))
		{
			
		}
		else if ("A28".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.AccountNumber);
			retBuf +="\u001c";
			retBuf += (m_request.EncryptionType.isEmpty() ? "1" : m_request.EncryptionType);
			retBuf +="\u001c";
			retBuf += m_request.KeySlot ;
			retBuf +="\u001c";
			retBuf += (m_request.PinMinLength);
			retBuf +="\u001c";
			retBuf += (m_request.PinMaxLength);
			retBuf +="\u001c";
			retBuf += (m_request.NullPinFlag);
			retBuf +="\u001c";
			retBuf += (m_request.PinAlgorithm);
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
			retBuf +="\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c";
			retBuf += POSLinkCommon.getPayType(m_request.Trans);

			retBuf +="\u001c";
			retBuf += (m_request.Title);	
		}
		else if ("A30".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.MagneticSwipeEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ManualEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ContactlessEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ScannerEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ExpiryDatePrompt);
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
			retBuf +="\u001c";
			retBuf += (m_request.EncryptionFlag);
			retBuf +="\u001c";
			retBuf += (m_request.KeySlot);
			retBuf +="\u001c";
			retBuf += (m_request.MINAccountLength);
			retBuf +="\u001c";
			retBuf += (m_request.MAXAccountLength);
			retBuf +="\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c";
			retBuf +=POSLinkCommon.getPayType(m_request.Trans);

			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A32".equals(type))
		{
			
		}
		else if ("A36".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.Title);
			retBuf +="\u001c";
			retBuf += (m_request.InputType);
			retBuf +="\u001c";
			retBuf += (m_request.MINLength);
			retBuf +="\u001c";
			retBuf += (m_request.MAXLength);
			retBuf +="\u001c";
			retBuf += (m_request.DefaultValue);
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
		}
		else if ("A38".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.FileName);
		}
		else if ("A40".equals(type))
		{
			retBuf += "\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c";
			retBuf += POSLinkCommon.getPayType(m_request.Trans);
			retBuf +="\u001c";
			retBuf += makeAmount();
			retBuf +="\u001c";
			retBuf += (m_request.CurrencyCode);
			retBuf +="\u001c";
			retBuf += (m_request.CountryCode);
			retBuf +="\u001c";
			retBuf += (m_request.MerchantDecision);
			retBuf +="\u001c";
			retBuf += (m_request.EncryptionType.isEmpty() ? "1" : m_request.EncryptionType);
			retBuf +="\u001c";
			retBuf += m_request.KeySlot ;
			retBuf +="\u001c";
			retBuf += (m_request.PinMinLength);
			retBuf +="\u001c";
			retBuf += (m_request.PinMaxLength);
			retBuf +="\u001c";
			retBuf += (m_request.NullPinFlag);
			retBuf +="\u001c";
			retBuf += (m_request.PinAlgorithm);
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
			retBuf +="\u001c";
			retBuf += (m_request.Title);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A42".equals(type))
		{
			retBuf += "\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c";
			retBuf += POSLinkCommon.getPayType(m_request.Trans);
			retBuf +="\u001c";
			retBuf += (m_request.OnlineAuthorizationResult);
			retBuf +="\u001c";
			retBuf += (m_request.ResponseCode);
			retBuf +="\u001c";
			retBuf += (m_request.AuthorizationCode);
			retBuf +="\u001c";
			retBuf += (m_request.IssuerAuthenticationData);
			retBuf +="\u001c";
			retBuf += (m_request.IssuerScript1);
			retBuf +="\u001c";
			retBuf += (m_request.IssuerScript2);
			retBuf +="\u001c";
			retBuf += (m_request.Title);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A44".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.Message1);
			retBuf +="\u001c";
			retBuf += (m_request.Message2);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A46".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.TLVType);
			retBuf +="\u001c";
			retBuf += (m_request.TagList);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A48".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.TLVType);
			retBuf +="\u001c";
			retBuf += (m_request.EMVData);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A50".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.MagneticSwipeEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ManualEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ContactlessEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ContactEMVEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ScannerEntryFlag);
			retBuf +="\u001c";
			retBuf += (m_request.ExpiryDatePrompt);
			retBuf +="\u001c";
			retBuf += (m_request.TimeOut);
			retBuf +="\u001c";
			retBuf += (m_request.EncryptionFlag);
			retBuf +="\u001c";
			retBuf += (m_request.KeySlot);
			retBuf +="\u001c";
			retBuf += (m_request.MINAccountLength);
			retBuf +="\u001c";
			retBuf += (m_request.MAXAccountLength);
			retBuf +="\u001c";
			retBuf += getEDCType();
			retBuf +="\u001c";
			retBuf +=POSLinkCommon.getPayType(m_request.Trans);

			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A52".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.IssuerAuthenticationData);
			retBuf +="\u001c";
			retBuf += (m_request.IssuerScript1);
			retBuf +="\u001c";
			retBuf += (m_request.IssuerScript2);
			retBuf +="\u001c";
			retBuf += makeAdds();
		}
		else if ("A54".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.SAFMode);
			retBuf +="\u001c";
			retBuf += (m_request.StartDateTime);
			retBuf +="\u001c";
			retBuf += (m_request.EndDateTime);
			retBuf +="\u001c";
			retBuf += (m_request.DurationInDays);
			retBuf +="\u001c";
			retBuf += (m_request.MaxNumber);
			retBuf +="\u001c";
			retBuf += (m_request.TotalCeilingAmount);
			retBuf +="\u001c";
			retBuf += (m_request.CeilingAmountPerCardType);
			retBuf +="\u001c";
			retBuf += (m_request.HALOPerCardType);
			retBuf +="\u001c";
			retBuf += (m_request.SAFUploadMode);
			retBuf +="\u001c";
			retBuf += (m_request.AutoUploadIntervalTime);
			retBuf +="\u001c";
			retBuf += (m_request.DeleteSAFConfirmation);
		}
		else if ("A56".equals(type))
		{
			retBuf += "\u001c";
			retBuf += (m_request.Title);
			retBuf += "\u001c";
			retBuf += (m_request.Text);
			retBuf += "\u001c";
			retBuf += (m_request.Button1);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonColor1);
			retBuf += "\u001c";
			retBuf += (m_request.Button2);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonColor2);
			retBuf += "\u001c";
			retBuf += (m_request.Button3);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonColor3);
			retBuf += "\u001c";
			retBuf += (m_request.TimeOut);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonKey1);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonKey2);
			retBuf += "\u001c";
			retBuf += (m_request.ButtonKey3);
			retBuf += "\u001c";
			retBuf += (m_request.EnableHardKey);
			retBuf += "\u001c";
			retBuf += (m_request.HardKeyList);
		}

		return retBuf;
	}

	
	private static String getEDCType() {
		if(m_request.EDCType <0 || m_request.EDCType >= POSLinkCommon.slEDCpax2tgate_X.length)
			return "";

		return POSLinkCommon.slEDCpax2tgate_X[m_request.EDCType];
	}

	private static int readImageToArray(String imagePath,ArrayList<String> packs) {
		if (imagePath == null || imagePath == "")
			return -1;
		File file = new File(imagePath);
		InputStream in = null;
		long allbyte = file.length();
		long count = 0;
		try {
			byte[] tempbytes = new byte[m_packSize];
			Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0);
			in = new FileInputStream(file);
			new BASE64Encoder();
			String encodeStr = null;
			if (allbyte % m_packSize == 0) {
				count = allbyte / m_packSize;
			} else {
				count = allbyte / m_packSize + 1;
			}
			for (int i = 0; i < count; i++) {
				int len = 0;
				int n;
				while (len < m_packSize && (n = in.read(tempbytes, len, m_packSize - len)) > 0) {
					len += n;
				}
				encodeStr = BASE64Encoder.encode(Arrays.copyOf(tempbytes, len));
				packs.add(encodeStr);
				Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0);
			}
		} catch (Exception e1) {
			Log.exceptionLog(e1);
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {
					Log.exceptionLog(e1);
				}
			}
		}
		return 0;
	}

	private static ArrayList<String> packEachTypeAsArray(String type) {
		ArrayList<String> temp = new ArrayList<String>();
		if (type == "A18") {
			ArrayList<String> strArray = new ArrayList<String>();
			int ret = readImageToArray(m_request.ImagePath,strArray);
			if(ret ==-1)
				return null;
			for(int i=0;i<strArray.size();i++){
				String tempStr =	"\u001c";
				tempStr +=i*m_packSize;
				tempStr +="\u001c";
				tempStr += strArray.get(i);
				tempStr +="\u001c";
				if(i == strArray.size()-1){
					tempStr += "0";
				}else{
					tempStr += "1";
				}
				temp.add(tempStr);
			}
			return temp;
		}else{
			String tempStr = pacEachType(type);
			temp.add(tempStr);
		}
		return temp;
	}
	
	private static String ReplaceUS(String str)
	{
		char c = 31;
		return str.replace("[US]", String.valueOf(c));
	}
	
	private static String makeAdds()
	{
		String retBuf = "";
		String tmp = "";
		//Table Num
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TableNum");
		if (!tmp.isEmpty())
		{
			retBuf += ("TABLE=" + tmp);
			retBuf += "\u001f";
		}
		
		//Guest Num
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "GuestNum");
		if (!tmp.isEmpty())
		{
			retBuf += ("GUEST=" + tmp);
			retBuf += "\u001f";
		}
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "SignatureCapture");
		if (!tmp.isEmpty())
		{
			//SIGNATURE CAPTURE
			retBuf += "SIGN=" + tmp;
			retBuf +="\u001f";
		}
		//Ticket Num
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TicketNum");
		if (!tmp.isEmpty())
		{
			retBuf += ("TICKET=" + tmp);
			retBuf +="\u001f";
		}
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "HRefNum");
		if (!tmp.isEmpty())
		{
			retBuf += ("HREF=" + tmp);
			retBuf +="\u001f";
		}
		//Tip Request
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TipRequest");
		if (!tmp.isEmpty())
		{
			retBuf += ("TIPREQ=" + tmp);
			retBuf +="\u001f";
		}
		//sign upload
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "SignUploadFlag");
		if (!tmp.isEmpty())
		{
			retBuf += ("SIGNUPLOAD=" + tmp);
			retBuf +="\u001f";
		}
		//report status
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "ReportStatus");
		if (!tmp.isEmpty())
		{
			retBuf += ("REPORTSTATUS=" + tmp);
			retBuf +="\u001f";
		}
		//Token
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "Token");
		if (!tmp.isEmpty())
		{
			retBuf += ("TOKEN=" + tmp);
			retBuf +="\u001f";
		}
		//Token request
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TokenRequest");
		if (!tmp.isEmpty())
		{
			retBuf += ("TOKENREQUEST=" + tmp);
			retBuf +="\u001f";
		}
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "CardType");
		if (!tmp.isEmpty())
		{
			retBuf += ("CARDTYPE=" + tmp);
			retBuf +="\u001f";
		}
		
		tmp = POSLinkCommon.readFromExt(m_request.ExtData, "CardTypeBitmap");
		if (!tmp.isEmpty())
		{
			retBuf += ("CARDTYPEBITMAP=" + tmp);
			retBuf +="\u001f";
		}
		
		if(retBuf != "")
		{
			retBuf = retBuf.substring(0, retBuf.length() - 1);
		}
		
		return retBuf;
	}
	
	private static String makeAmount()
	{
		String retBuf = "";
		//1 total amount
		if (!m_request.Amount.isEmpty())
		{
			retBuf += m_request.Amount;
			retBuf += "\u001f";
		}
		
		//2 tip
		if (!m_request.TipAmt.isEmpty())
		{
			retBuf += m_request.TipAmt;
			retBuf += "\u001f";
		}

		//3 Cashback
		if (!m_request.CashBackAmt.isEmpty())
		{
			retBuf += m_request.CashBackAmt;
			retBuf += "\u001f";
		}

		//4 Surcharge Amount
		if (!m_request.SurchargeAmt.isEmpty())
		{
			retBuf += m_request.SurchargeAmt;
			retBuf += "\u001f";
		}

		//5 tax
		if (!m_request.TaxAmt.isEmpty())
		{
			retBuf += m_request.TaxAmt;
			retBuf += "\u001f";
		}

		if (!retBuf.isEmpty()){
			retBuf = retBuf.substring(0, retBuf.length() - 1);
		}
		
		return retBuf;
	}
}
