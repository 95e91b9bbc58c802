package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.FileData;
import com.pax.poslink.internal.MultiMerchantFormatter;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.internal.json.GsonFactory;
import com.pax.poslink.internal.message.Envelope;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PackManager {
	private static final String STX = "\u0002";
	private static final String ETX = "\u0003";
	private static final String FS = "\u001c";
	private static final String US = "\u001f";

	private static int blockSize = 3000;//block size

	private static String PJVersion = "015";
	
    public static int packRequests(ManageRequest request, ArrayList<String> strArrayList){
		String str = "";
		ArrayList<String> strList = new ArrayList<String>();
		int ret = packRequests(strList, request);
		if(ret < 0){
			return ret;
		}
		
		// A18 records are sent without framing
		if(!"A18".equals(lookupTransTypeName(request.TransType))){			
			for(int i = 0; i < strList.size(); i++){
				
				str = strList.get(i);				
				str = str + ETX;
				
				char charLCR = POSLinkCommon.lrc(str);
				strList.set(i, STX + str + charLCR);
			}
		}
		
		strArrayList.addAll(strList);
		return 0;
	}

	private static int packRequests(ArrayList<String> strArrayList, ManageRequest requestData){		
		String strRequest = "";
		ArrayList<String> strList;
		
		if(PosLink.getCurrentCom().compareTo("HTTP") == 0){
			blockSize = 1000;
		} else if(PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0){
			blockSize = 3000;
		} else if(PosLink.getCurrentCom().compareTo("SSL") == 0){
			blockSize = 3000;
		} else if(PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
			blockSize = 2000;
		} else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
			blockSize = 3000;
		} else {
			blockSize = 3000;
		}

		
		if(requestData == null){
			LogStaticWrapper.getLog().e("packManage,request is null");
			return -998;
		}
		
		if(requestData.TransType <= 0){
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}
		
		String strTransType = lookupTransTypeName(requestData.TransType);
		if(strTransType.length() == 0){
			LogStaticWrapper.getLog().e("packManage,trans type error");
			return -1004;
		}
		
		strRequest = strTransType + FS + "1.54";
		strList = buildSizedRecordList(strTransType, requestData);
		if(strList == null){
			LogStaticWrapper.getLog().e("path error");
			return -995;
		}
		if(strList.size() == 0){
			LogStaticWrapper.getLog().e("read Data error");
			return -996;
		}
		
		for(int i = 0; i < strList.size(); i++){
			String str = strRequest + strList.get(i);
			if(!"A18".equals(strTransType)){
				strArrayList.add(str);
			} else {
				strArrayList.add(strList.get(i));
			}
		}
		
		return 0;
	}

	/////////////////////////////////////////////////////////////////////
	///////////////////////////          file          ////////////////////
	/////////////////////////////////////////////////////////////////////
	public static int packFileRequests(ManageRequest request, List<String> list, FileData data){
		ArrayList<String> strArrayList = new ArrayList<String>();

		int ret = packFileRequests(strArrayList, request, data);
		if(ret < 0){
			return ret;
		}
		list.addAll(strArrayList);
		return 0;
	}

	private static int packFileRequests(ArrayList<String> strArrayList, ManageRequest requestData, FileData fileData){
		ArrayList<String> strList;
		// raw bytes per packet: Base64 turns every 3 bytes into 4 characters
		int actualBlockSize = NumberUtils.toInt(fileData.packetSize) / 4 * 3;

		if(requestData == null){
			LogStaticWrapper.getLog().e("packManage,request is null");
			return -998;
		}
		
		if(requestData.TransType <= 0){
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}
		
		String strTransType = lookupTransTypeName(requestData.TransType);
		if(strTransType.length() == 0){
			LogStaticWrapper.getLog().e("packManage,trans type error");
			return -1004;
		}
		blockSize = actualBlockSize;
		
		if("A18".equals(strTransType)){
			strList = buildRecordList(strTransType, requestData);
			if(strList == null){
				LogStaticWrapper.getLog().e("path error");
				return -995;
			}
			if(strList.size() == 0){
				LogStaticWrapper.getLog().e("read Data error");
				return -996;
			}
			
			for(int i = 0; i < strList.size(); i++){
				strArrayList.add(strList.get(i));
			}
		}else{
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}

		return 0;
	}

	
	public static String readBase64Chunk(InputStream inputStream, int chunkSize) throws IOException {
		byte[] buffer = new byte[chunkSize];
		int readLength;
		
		Arrays.fill(buffer, 0,buffer.length, (byte)0);

		readLength = inputStream.read(buffer, 0, chunkSize);

		String chunk = BASE64Encoder.encode(buffer, 0, readLength);

		return chunk;
	}

	public static String buildUploadResourceJson(String type, String messageType, String pathOrMessage, String showTitle) {
		String json = "";
		try{
			Gson gson = GsonFactory.create();

			// Envelope
			Envelope envelope = new Envelope();
			envelope.setVersion("1.54");

			// command
			Envelope.Command command = new Envelope.Command();
			command.setName("UploadResourceFile");

			// FileData
			Envelope.FileEntry fileData = new Envelope.FileEntry();
			fileData.setShowTitle(showTitle);
			fileData.setMessageType(messageType);
			fileData.setPathOrMessage(pathOrMessage);

			fileData.setType(type);
			command.setFileData(fileData);

			// Command List
			List<Envelope.Command> commandList = new ArrayList<Envelope.Command>();
			commandList.add(command);

			envelope.setCommands(commandList);

			json = gson.toJson(envelope);
		}catch(Exception ex){
			Log.exceptionLog(ex);
		}

		return json;
	}

	public static String buildPjMessage(String json, int cnt, String cmdType,	boolean needEncap) {
		StringBuilder sb = new StringBuilder();
		
		StringBuilder sbMessageBody = new StringBuilder();
		sbMessageBody.append("PJ");
		sbMessageBody.append(PJVersion);
		sbMessageBody.append(new DecimalFormat("000000").format(json.length()));
		sbMessageBody.append(new DecimalFormat("000").format(cnt % 1000));
		sbMessageBody.append(cmdType);
		sbMessageBody.append(json);
		if(needEncap){
			char lrc = POSLinkCommon.lrc(sbMessageBody.toString());		

			sb.append(STX);
			sb.append(sbMessageBody);
			sb.append(lrc);
		} else {
			sb.append(sbMessageBody);
		}
		
		return sb.toString();
	}

	private static String lookupTransTypeName(int transType){
        int i = 0;
        String strTransType = "";

        for(i = 0; i < POSLinkCommon.MANAGE_TRANS_TYPES.length; i++){
            if(Integer.toString(transType).compareTo(POSLinkCommon.MANAGE_TRANS_TYPES[i][0]) == 0){
                strTransType = POSLinkCommon.MANAGE_TRANS_TYPES[i][1];
                break;
            }
        }
        return strTransType;
    }
	
	private static String buildRequestBody(String strTransType, ManageRequest requestData){		
		String str = "";
		
		if("A02".equals(strTransType)){
			// EDCType + VarName..VarName4 + ExtData
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + requestData.VarName;
			str = str + FS + requestData.VarName1;
			str = str + FS + requestData.VarName2;
			str = str + FS + requestData.VarName3;
			str = str + FS + requestData.VarName4;
			str = str + FS + buildExtDataField(requestData);
		}else if("A04".equals(strTransType)){
			// EDCType + VarName/VarValue pairs + ExtData
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + requestData.VarName;
			str = str + FS + replaceUnitSeparatorTag(requestData.VarValue);
			str = str + FS + requestData.VarName1;
			str = str + FS + replaceUnitSeparatorTag(requestData.VarValue1);
			str = str + FS + requestData.VarName2;
			str = str + FS + replaceUnitSeparatorTag(requestData.VarValue2);
			str = str + FS + requestData.VarName3;
			str = str + FS + replaceUnitSeparatorTag(requestData.VarValue3);
			str = str + FS + requestData.VarName4;
			str = str + FS + replaceUnitSeparatorTag(requestData.VarValue4);
			str = str + FS;
			if(!buildExtDataField(requestData).isEmpty()){
				str = str + buildExtDataField(requestData);
			}
		}else if("A06".equals(strTransType)){
			// Title + Button1 + Button2 + Button3 + Button4 + TimeOut + ContinuousScreen
			str = str + FS + requestData.Title;
			str = str + FS + requestData.Button1;
			str = str + FS + requestData.Button2;
			str = str + FS + requestData.Button3;
			str = str + FS + requestData.Button4;
			str = str + FS + requestData.TimeOut;
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen) ? "0" : requestData.ContinuousScreen);
		}else if("A08".equals(strTransType)){
			/* ParamIn = '0' + Timeout = '90000' */
			str = str + FS + "0";//ParamIn
			str = str + FS + "90000";//Timeout
		}else if("A10".equals(strTransType)){
			str = str + FS + requestData.DisplayMessage;
			str = str + FS + requestData.Title;
			str = str + FS + requestData.DisplayMessage2;
			str = str + FS + requestData.TopDown;
			str = str + FS + requestData.TaxLine;
			str = str + FS + requestData.TotalLine;
			str = str + FS + requestData.ImageName;
			str = str + FS + requestData.ImageDescription;
			str = str + FS + requestData.LineItemAction;
			str = str + FS + requestData.ItemIndex;
		}else if("A18".equals(strTransType)){
			str = str + FS + (NumberUtils.isEmpty(requestData.ImagePath) ? requestData.FilePath : requestData.ImagePath);
		}else if("A20".equals(strTransType)){
			str = str + FS + requestData.Upload;
			str = str + FS + requestData.HRefNum;
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + requestData.TimeOut;
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen) ? "0" : requestData.ContinuousScreen);
		}else if("A22".equals(strTransType)){
			str = str + FS + requestData.ImageName;
		}else if("A24".equals(strTransType)){
			str = str + FS + requestData.ThankYouTitle;
			str = str + FS + requestData.ThankYouMessage1;
			str = str + FS + requestData.ThankYouMessage2;
			str = str + FS + requestData.ThankYouTimeOut;
			str = str + FS + requestData.PinpadType;
		}else if("A28".equals(strTransType)){
			str = str + FS + requestData.AccountNumber;
			str = str + FS + (requestData.EncryptionType.isEmpty()? "1" : requestData.EncryptionType);
			str = str + FS + requestData.KeySlot;
			str = str + FS + requestData.PinMinLength;
			str = str + FS + requestData.PinMaxLength;
			str = str + FS + (requestData.NullPin.isEmpty()? requestData.NullPinFlag : requestData.NullPin);
			str = str + FS + requestData.PinAlgorithm;
			str = str + FS + requestData.TimeOut;
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + POSLinkCommon.getPayType(requestData.Trans);
			str = str + FS + requestData.Title;
			str = str + FS + requestData.PinpadType;
			str = str + FS + requestData.KSNFlag;
		}else if("A30".equals(strTransType)){
			str = str + FS + requestData.MagneticSwipeEntryFlag;
			str = str + FS + requestData.ManualEntryFlag;
			str = str + FS + requestData.ContactlessEntryFlag;
			str = str + FS + requestData.ScannerEntryFlag;
			str = str + FS + requestData.ExpiryDatePrompt;
			str = str + FS + requestData.TimeOut;
			str = str + FS + requestData.EncryptionFlag;
			str = str + FS + requestData.KeySlot;
			str = str + FS + requestData.MINAccountLength;
			str = str + FS + requestData.MAXAccountLength;
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + POSLinkCommon.getPayType(requestData.Trans);
			str = str + FS + buildExtDataField(requestData);
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen) ? "0" : requestData.ContinuousScreen);
		}else if("A36".equals(strTransType)){
			// Title + InputType + MINLength + MAXLength + DefaultValue + TimeOut + ContinuousScreen
			str = str + FS + requestData.Title;
			str = str + FS + requestData.InputType;
			str = str + FS + requestData.MINLength;
			str = str + FS + requestData.MAXLength;
			str = str + FS + requestData.DefaultValue;
			str = str + FS + requestData.TimeOut;
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen) ? "0" : requestData.ContinuousScreen);
		}else if("A38".equals(strTransType)){
			str = str + FS + requestData.FileName;//html file name
		}else if("A40".equals(strTransType)){
			str = str + FS + buildAmountField(requestData);
			str = str + FS + requestData.MerchantDecision;
			str = str + FS + (requestData.EncryptionType.isEmpty()? "1" : requestData.EncryptionType);
			str = str + FS + requestData.KeySlot;
			str = str + FS + requestData.PinMinLength;
			str = str + FS + requestData.PinMaxLength;
			str = str + FS + (requestData.PINBypass.isEmpty()? requestData.NullPinFlag : requestData.PINBypass);
			str = str + FS + requestData.PinAlgorithm;
			str = str + FS + buildEmvConfigField(requestData); // Emv fields
			str = str + FS + requestData.TagList;
			str = str + FS + requestData.TimeOut;
			str = str + FS + buildExtDataField(requestData);
			str = str + FS + requestData.ContinuousScreen;
			str = str + FS + requestData.PinpadType;
			str = str + FS + requestData.KSNFlag;
		}else if("A42".equals(strTransType)){
			str = str + FS + requestData.OnlineAuthorizationResult;
			str = str + FS + requestData.ResponseCode;
			str = str + FS + requestData.AuthorizationCode;
			str = str + FS + requestData.IssuerAuthenticationData;
			str = str + FS + requestData.IssuerScript1;
			str = str + FS + requestData.IssuerScript2;
			str = str + FS + requestData.TagList;
			str = str + FS + buildExtDataField(requestData);
			str = str + FS + requestData.ContinuousScreen;
		}else if("A44".equals(strTransType)){
			str = str + FS + requestData.Message1;
			str = str + FS + requestData.Message2;
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen)? "0" : requestData.ContinuousScreen);
			str = str + FS + requestData.PinpadType;
		}else if("A46".equals(strTransType)){
			// TLVType + TagList + ExtData
			str = str + FS + requestData.TLVType;
			str = str + FS + requestData.TagList;
			str = str + FS + buildExtDataField(requestData);
		}else if("A48".equals(strTransType)){
			// TLVType + EMVData + ExtData
			str = str + FS + requestData.TLVType;
			str = str + FS + requestData.EMVData;
			str = str + FS + buildExtDataField(requestData);
		}else if("A50".equals(strTransType)){
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + POSLinkCommon.getPayType(requestData.Trans);
			str = str + FS + buildAmountField(requestData);
			str = str + FS + requestData.MagneticSwipeEntryFlag;
			str = str + FS + requestData.ManualEntryFlag;
			str = str + FS + requestData.ContactlessEntryFlag;
			str = str + FS + requestData.ContactEMVEntryFlag;
			str = str + FS + requestData.FallbackSwipeEntryFlag;
			str = str + FS + requestData.ScannerEntryFlag;
			str = str + FS + requestData.FrontCameraFlag; // FrontCameraFlag
			str = str + FS + requestData.RearCameraFlag; // RearCameraFlag
			str = str + FS + buildPromptField(requestData); // prompt flags
			str = str + FS + requestData.EncryptionFlag;
			str = str + FS + requestData.KeySlot;
			str = str + FS + requestData.PaddingChar; // PaddingChar
			str = str + FS + requestData.TrackDataSentinel; // TrackDataSentinel
			str = str + FS + requestData.MINAccountLength;
			str = str + FS + requestData.MAXAccountLength;
			str = str + FS + buildEmvConfigField(requestData); // Emv fields
			str = str + FS + requestData.TagList; // TagList
			str = str + FS + requestData.TimeOut; // TimeOut
			str = str + FS + buildExtDataField(requestData); // ExtData
			str = str + FS + requestData.ContinuousScreen; // ContinuousScreen
			str = str + FS + requestData.FallbackInsertEntryFlag; // FallbackInsertEntryFlag
			str = str + FS + requestData.KSNFlag; // KSNFlag
			str = str + FS + requestData.EnableLuhnCheck; // EnableLuhnCheck
		}else if("A52".equals(strTransType)){
			str = str + FS + requestData.IssuerAuthenticationData;
			str = str + FS + requestData.IssuerScript1;
			str = str + FS + requestData.IssuerScript2;
			str = str + FS + buildExtDataField(requestData);
		}else if("A54".equals(strTransType)){
			str = str + FS + requestData.SAFMode; // SAFMode
			str = str + FS + requestData.StartDateTime; // StartDateTime
			str = str + FS + requestData.EndDateTime; // EndDateTime
			str = str + FS + requestData.DurationInDays; // DurationInDays
			str = str + FS + requestData.MaxNumber; // MaxNumber
			str = str + FS + requestData.TotalCeilingAmount; // TotalCeilingAmount
			str = str + FS + requestData.CeilingAmountPerCardType; // CeilingAmountPerCardType
			str = str + FS + requestData.HALOPerCardType; // HALOPerCardType
			str = str + FS + requestData.SAFUploadMode; // SAFUploadMode
			str = str + FS + requestData.AutoUploadIntervalTime; // AutoUploadIntervalTime
			str = str + FS + requestData.DeleteSAFConfirmation; // DeleteSAFConfirmation
		}else if("A56".equals(strTransType)){
			str = str +FS+requestData.Title;
			str = str +FS+requestData.Text;
			str = str +FS+requestData.Button1;
			str = str +FS+requestData.ButtonColor1;
			str = str +FS+requestData.Button2;
			str = str +FS+requestData.ButtonColor2;
			str = str +FS+requestData.Button3;
			str = str +FS+requestData.ButtonColor3;
			str = str +FS+requestData.TimeOut;
			str = str +FS+requestData.ButtonKey1;
			str = str +FS+requestData.ButtonKey2;
			str = str +FS+requestData.ButtonKey3;
			str = str +FS+requestData.EnableHardKey;
			str = str +FS+requestData.HardKeyList;
			str = str +FS+requestData.SignatureBox;
			str = str +FS+(NumberUtils.isEmpty(requestData.ContinuousScreen)? "0" : requestData.ContinuousScreen);
			str = str +FS+requestData.BarcodeType;
			str = str +FS+requestData.BarcodeData;
		}else if("A58".equals(strTransType)){
			str = str + FS + requestData.LastReceipt;
			str = str + FS + getEdcTypeName(requestData);
			str = str + FS + requestData.RefNum;
			str = str + FS + requestData.AuthorizationCode;
			str = str + FS + requestData.ECRRefNum;
			str = str + FS + buildExtDataField(requestData);
		}else if("A60".equals(strTransType)){
			str = str + FS + requestData.PrintCopy;
			str = str + FS + requestData.PrintData;
		}else if("A62".equals(strTransType)){
			str = str + FS + requestData.Title;
			str = str + FS + requestData.TopDown;
			str = str + FS + requestData.TaxLine;
			str = str + FS + requestData.TotalLine;
			str = str + FS + requestData.ItemData;
			str = str + FS + requestData.LineItemAction;
			str = str + FS + requestData.ItemIndex;
		}else if("A64".equals(strTransType)){
			str = str + FS + buildExtDataField(requestData);
		}else if("A66".equals(strTransType)){
			// EDCType + TokenCmd + Token + TokenSnFlag + TimeOut
			str = str + FS + getEdcTypeName(requestData); // EDCType
			str = str + FS + requestData.TokenCommand; // TokenCmd
			str = str + FS + requestData.Token; // Token
			str = str + FS + requestData.TokenSN; // TokenSnFlag
			str = str + FS + requestData.TimeOut; // TimeOut
		}else if("A68".equals(strTransType)){
			str = str + FS + requestData.Title;
			str = str + FS + requestData.Label1;
			str = str + FS + requestData.Label1Property;
			str = str + FS + requestData.Label2;
			str = str + FS + requestData.Label2Property;
			str = str + FS + requestData.Label3;
			str = str + FS + requestData.Label3Property;
			str = str + FS + requestData.Label4;
			str = str + FS + requestData.Label4Property;
			str = str + FS + requestData.ButtonType;
			str = str + FS + requestData.TimeOut;
			str = str + FS + (NumberUtils.isEmpty(requestData.ContinuousScreen) ? "0" : requestData.ContinuousScreen);
		}else if("A70".equals(strTransType)){
			str = str + FS + requestData.CameraScanReader;
			str = str + FS + requestData.TimeOut;
		}else if("A72".equals(strTransType)){
			str += FS;
			str += requestData.VASProgram;
			str += FS;
			str += requestData.VASMode;
			str += FS;
			str += buildVasField(requestData);
		}else if("A74".equals(strTransType)){
			str += FS;
			str += "2";
			str += FS;
			str += requestData.VASMode;
			str += FS;
			str += buildSmartTapPushServiceField(requestData);
		}else if("A76".equals(strTransType)){
			str += FS;
			str += requestData.M1Command;
			str += FS;
			str += requestData.BlockNo;
			str += FS;
			str += requestData.Password;
			str += FS;
			str += requestData.PasswordType;
			str += FS;
			str += requestData.BlockValue;
			str += FS;
			str += requestData.UpdateBlockNo;
			str += FS;
			str += requestData.TimeOut;
		}else if("A82".equals(strTransType)){
			str += FS;
			str += requestData.SourceKeyType;
			str += FS;
			str += requestData.SourceKeyIndex;
			str += FS;
			str += requestData.DestinationKeyType;
			str += FS;
			str += requestData.DestinationKeyIndex;
			str += FS;
			str += requestData.DestinationKeyValue;
			str += FS;
			str += requestData.CheckMode;
			str += FS;
			str += requestData.CheckBuffer;
		} 
		else if("A84".equals(strTransType)){
			str += FS;
			str += requestData.InputData;
			str += FS;
			str += requestData.EncryptionBitmap;
			str += FS;
			str += requestData.MACKeySlot;
			str += FS;
			str += requestData.MACWorkMode;
			str += FS;
			str += requestData.EncryptionKeySlot;
			str += FS;
			str += requestData.PaddingChar;
			str += FS;
			str += requestData.MACKeyType;
			str += FS;
			str += requestData.KSNFlag;
		} 
		else if("A86".equals(strTransType) ||
				"A88".equals(strTransType)){
			str += FS;
			str += requestData.KeyType;
			str += FS;
			str += requestData.KeySlot;
		}
		
		return str;
	}

    private static String getEdcTypeName(ManageRequest requestData){
    	if(requestData.EDCType >= 0 && requestData.EDCType < POSLinkCommon.EDC_TYPES.length){
    		return POSLinkCommon.EDC_TYPES[requestData.EDCType];
    	}
    	
    	return "";
    }
	
	private static ArrayList<String> buildRecordList(String strTransType, ManageRequest requestData){
		try{
			KillNullUtil.killNull(requestData);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		String str = "";		
		ArrayList<String> strList = new ArrayList<String>();
	
	    if("A18".equals(strTransType)){
	        String str1 = NumberUtils.isEmpty(requestData.ImagePath)? requestData.FilePath : requestData.ImagePath;
	        File file = new File(str1);
	        long l = 0;

	        if(!file.exists()){
	            l = -1;
	        }
	        if(l == -1){
	            return null;
	        }else{
	            l = file.length();
	        }	
	        long n = l / blockSize;
	        long i2 = l % blockSize;
	        String str2;
	        if(i2 == 0){
	            for(int i = 0; i < n; i++){
	                str2 = "A18," + str1 + ',' + requestData.FileType;
	                strList.add(str2);
	            }
	        }else{
	            for(int i = 0; i < n + 1; i++){
	                str2 = "A18," + str1 + ',' + requestData.FileType;
	                strList.add(str2);
	            }
	        }
	    }else{
			str = buildRequestBody(strTransType, requestData);
			strList.add(str);
		}
		
		return strList;
	} 
	
	private static ArrayList<String> buildSizedRecordList(String strTransType, ManageRequest requestData){
		try{
			KillNullUtil.killNull(requestData);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		String str = "";		
		ArrayList<String> strList = new ArrayList<String>();
	
	    if("A18".equals(strTransType)){
	        String str1 = NumberUtils.isEmpty(requestData.ImagePath)? requestData.FilePath : requestData.ImagePath;
	        File file = new File(str1);
	        long l = 0;

	        if(!file.exists()){
	            l = -1;
	        }
	        if(l == -1){
	            return null;
	        }else{
	            l = file.length();
	        }	
	        long n = l / blockSize;
	        long i2 = l % blockSize;
	        String str2;
	        if(i2 == 0){
	            for(int i = 0; i < n; i++){
	                str2 = "A18," + str1 + ',' + requestData.FileType+","+blockSize;
	                strList.add(str2);
	            }
	        }else{
	            for(int i = 0; i < n + 1; i++){
	                str2 = "A18," + str1 + ',' + requestData.FileType+","+blockSize;
	                strList.add(str2);
	            }
	        }
	    }else{
			str = buildRequestBody(strTransType, requestData);
			strList.add(str);
		}
		
		return strList;
	} 
		
	public static String buildFileFrame(int count, String path, String fileType, String source){
		String str = "";
		
		str = "A18";
		
		str = str + FS;
		str = str + "1.54";
		
		str = str + FS;
		str = str + count * blockSize;//ParamIn
		str = str + FS;
		str = str + path;//FilePath
		str = str + FS;
		str = str + fileType;
		str = str + FS;
		str = str + source;//Image Data
		
		str = str + ETX;				
		char charLCR = POSLinkCommon.lrc(str);
		str = STX + str + charLCR;
		return str;
	}
	
	private static String replaceUnitSeparatorTag(String input) {
		if(input == null || input.isEmpty()) {
			return "";
		}
		
		return input.replace("[US]", String.valueOf((char) 0x1F));
	}
	
	private static String buildExtDataField(ManageRequest requestData){
		StringBuilder sb = new StringBuilder("");
		String str = "";
		
		sb.append(MultiMerchantFormatter.format(requestData.MultiMerchant));
		
		str = "";
		str = NumberUtils.isEmpty(requestData.AcceptedCardType)? POSLinkCommon.readFromExt(requestData.ExtData, "CardTypeBitmap") : requestData.AcceptedCardType;
		if(!str.isEmpty()){
			if(sb.toString().contains("CARDTYPEBITMAP=") == false){
				sb.append("CARDTYPEBITMAP");
				sb.append("=");
				sb.append(str);
				sb.append("\u001F");
			}
		}
		
		str = "";
		str = NumberUtils.isEmpty(requestData.AmountLine)? POSLinkCommon.readFromExt(requestData.ExtData, "AmountLine") : requestData.AmountLine;		
		if(!str.isEmpty()){
			if(sb.toString().contains("AMOUNTLINE=") == false){
				sb.append("AMOUNTLINE");
				sb.append("=");
				sb.append(str);
				sb.append("\u001F");
			}
		}		
		
		str = "";
		str = POSLinkCommon.readFromExt(requestData.ExtData, "MM_ID");
		if(!str.isEmpty()){
			if(sb.toString().contains("MM_ID=") == false){
				sb.append("MM_ID");
				sb.append("=");
				sb.append(str);
				sb.append("\u001F");
			}
		}
		
		str = "";
		str = POSLinkCommon.readFromExt(requestData.ExtData, "MM_Name");
		if(!str.isEmpty()){
			if(sb.toString().contains("MM_NAME=") == false){
				sb.append("MM_NAME");
				sb.append("=");
				sb.append(str);
				sb.append("\u001F");
			}
		}
		
		str = "";
		str = POSLinkCommon.readFromExt(requestData.ExtData, "ReportStatus");
		if(!str.isEmpty()){
			if(sb.toString().contains("REPORTSTATUS=") == false){
				sb.append("REPORTSTATUS");
				sb.append("=");
				sb.append(str);
				sb.append("\u001F");
			}
		}
		
		if(!NumberUtils.isEmpty(requestData.ReceiptPrint)){
			sb.append("RECEIPTPRINT");
			sb.append("=");
			sb.append(requestData.ReceiptPrint);
			sb.append("\u001F");
		}

		if(!"".equals(sb.toString())){
			sb = new StringBuilder(trimTrailingSeparators(sb.toString()));
		}
		
		return sb.toString();
	}
	
	private static String buildVasField(ManageRequest requestData) {
		String vasField = "";
		// Apple Pay VAS content
		if("1".equals(requestData.VASProgram)) {
			ManageRequest.ApplePayVAS data = requestData.ApplePayVASData;
			vasField += data != null? data.MerchantID : "";
			vasField += US;
			vasField += data != null? data.UrlMode : "";
			vasField += US;
			vasField += data != null? data.Url : "";
		}
		// Google Smart Tap content
		else if("2".equals(requestData.VASProgram)) {
			ManageRequest.GoogleSmartTap data = requestData.GoogleSmartTapData;
			
			vasField += data != null? data.GoogleSmartTapCap : "";
			vasField += US;
			vasField += data != null? data.CollectID : "";
			vasField += US;
			vasField += data != null? data.StoreLocalID : "";
			vasField += US;
			vasField += data != null? data.TerminalID : "";
			vasField += US;
			vasField += data != null? data.MerchantName : "";
			vasField += US;
			vasField += data != null? data.MerchantCategory : "";
			vasField += US;
			vasField += data != null? data.ServiceType : "";
			vasField += US;
			vasField += data != null? data.Security : "";
			vasField += US;
			vasField += data != null? data.EndTap : "";
			vasField += US;
			vasField += data != null? data.OseToPpse : "";
		}
		
		return vasField;
	}
	
	private static String buildSmartTapPushServiceField(ManageRequest requestData) {
		ManageRequest.GoogleSmartTapPushService data = requestData.GoogleSmartTapPushServiceData;
		
		String pushServiceField = "";
		
		if(data == null) {
			pushServiceField += US;
			pushServiceField += US;
			pushServiceField += US;
			pushServiceField += US;
			pushServiceField += US;
			pushServiceField += US;
			return pushServiceField;
		}
		
		pushServiceField += data.Security;
		pushServiceField += US;
		
		pushServiceField += data.GoogleSmartTapCap;
		pushServiceField += US;
		
		pushServiceField += data.CollectID;
		pushServiceField += US;
		
		pushServiceField += serializeServiceUsages(data.ServiceUsages);
		pushServiceField += US;
		
		pushServiceField += serializeServiceUpdates(data.ServiceUpdates);
		pushServiceField += US;
		
		pushServiceField += serializeNewServices(data.NewServices);
		pushServiceField += US;
		
		pushServiceField += data.EndTap;
		
		return pushServiceField;
	}
	
	private static String serializeServiceUsages(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages) {
		String ret = "";
		if(serviceUsages.size() < 1) {
			return ret;
		}
		
		for(int i = 0; i < serviceUsages.size(); i++) {
			ret += serializeServiceUsage(serviceUsages.get(i));
			if(i != serviceUsages.size() -1) {
				ret += (char)0x1D;
			}
		}
		return ret;
	}
	
	private static String serializeServiceUsage(ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage) {
		String ret = "";
		
		ret += serviceUsage.UsageID;
		
		ret += (char)0x1E;
		ret += serviceUsage.State;
		
		ret += (char)0x1E;
		ret += serviceUsage.Title;
		
		ret += (char)0x1E;
		ret += serviceUsage.Describe;
		
		return ret;
	}
	
	private static String serializeServiceUpdates(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates) {
		String ret = "";
		if(serviceUpdates.size() < 1) {
			return ret;
		}
		
		for(int i = 0; i < serviceUpdates.size(); i++) {
			ret += serializeServiceUpdate(serviceUpdates.get(i));
			if(i != serviceUpdates.size() - 1) {
				ret += (char)0x1D;
			}
		}
		return ret;
	}
	
	private static String serializeServiceUpdate(ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate) {
		String ret = "";
		
		ret += serviceUpdate.UpdateID;
		
		ret += (char)0x1E;
		ret += serviceUpdate.UpdateOperation;
		
		ret += (char)0x1E;
		ret += serviceUpdate.UpdatePayload;
		
		return ret;		
	}
	
	private static String serializeNewServices(List<ManageRequest.GoogleSmartTapPushService.NewService> newServices) {
		String ret = "";
		if(newServices.size() < 1) {
			return ret;
		}
		
		for(int i = 0; i < newServices.size(); i++) {
			ret += serializeNewService(newServices.get(i));
			if(i != newServices.size() - 1) {
				ret += (char)0x1D;
			}
		}
		return ret;
	}
	
	private static String serializeNewService(ManageRequest.GoogleSmartTapPushService.NewService newService) {
		String ret = "";
		
		ret += newService.Type;
		
		ret += (char)0x1E;
		ret += newService.Title;
		
		ret += (char)0x1E;
		ret += newService.Uri;
		
		return ret;
	}
	
	private static String buildAmountField(ManageRequest requestData) {
		String str = "";
		//Amount + US + TipAmt + US + CashBackAmt + US + SurchargeAmt + US + TaxAmt
		str += requestData.Amount;
		str += US;
		str += requestData.TipAmt;
		str += US;
		str += requestData.CashBackAmt;
		str += US;
		str += requestData.SurchargeAmt;
		str += US;
		str += requestData.TaxAmt;
		str += US;
		
		return trimTrailingSeparators(str);
	}

	private static String buildPromptField(ManageRequest requestData) {
		String str = "";
		//ExpiryDatePrompt + US + CVVPrompt + US + ZipCodePrompt
		str += requestData.ExpiryDatePrompt;
		str += US;
		str += requestData.CVVPrompt;
		str += US;
		str += requestData.ZipCodePrompt;
		str += US;
		
		return str;
	}
	
	private static String buildEmvConfigField(ManageRequest requestData) {
		String str = "";
		//EmvKernelConfigurationSelection + US + TransactionDate + US + TransactionTime + US + CurrencyCode + US 
		// + CurrencyExponent + US + MerchantCategoryCode + US + TransactionSequenceNumber + US + TransactionCVMLimit

		str += requestData.EmvKernelConfigurationSelection;
		str += US;
		str += requestData.TransactionDate;
		str += US;
		str += requestData.TransactionTime;
		str += US;
		str += requestData.CurrencyCode;
		str += US;
		str += requestData.CurrencyExponent;
		str += US;
		str += requestData.MerchantCategoryCode;
		str += US;
		str += requestData.TransactionSequenceNumber;
		str += US;
		str += requestData.TransactionCVMLimit;
		
		return str;
	}

	private static String trimTrailingSeparators(String line){
		String temp = line;
		int counter = 0;
		while(counter < temp.length() &&
				temp.charAt(temp.length() - 1 -counter) == (char)0x1F){
			counter ++;
		}
		return temp.substring(0, (temp.length() - counter));
	}
}
