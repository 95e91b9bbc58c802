/*
 * Turns the item list of a terminal management response into a filled ManageResponse. unpack
 * places each item in one of 73 field slots through the pax_manage row for the command, copies the
 * slots into a MANAGEPAX_struct, and then copies them onto the response. Several slots hold nested
 * data split by the control characters 0x1F, 0x1E and 0x1D and by commas. These are parsed into
 * response sub-objects, and the extended data is also rebuilt as an XML fragment string. A
 * non-empty signature is written by saveSig to a new .sig file. saveSig reads the two folder
 * fields that unpack sets at the start of the same call.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no state between calls that matters: unpack replaces the struct and both folder paths
 * before it reads them.
 */
class ManageUnpacker {

	/**
	 * Rebuilt at the start of every unpack call, so values from an earlier response cannot show
	 * through.
	 */
	private MANAGEPAX_struct m_managepax;

	/**
	 * One string per field slot. The slot index of each member is set only by the assignment order
	 * in unpack, not by the order of declaration here.
	 */
	class MANAGEPAX_struct{
		/**
		 * Must match the number of slots unpack reads (0 to 72). A pax_manage index at or above
		 * this value is skipped by the range check in unpack.
		 */
		private final static int MEMBER_NUM = 73;
		/**
		 * Sizes the fields array in unpack.
		 */
		public int getMembernum(){
			return MEMBER_NUM;
		}
		/**
		 * Command code
		 * */
		public String command = "";
		/**
		 * Protocol version
		 * */
		public String version = "";

		public String responseCode = ""; // Response / event code
		public String responseMsg = ""; // Response message /event message

		public String sn = "";

		/**
		 * User selection value.
		 * */
		public String varvalue = "";

		/**
		 * Button number.
		 * */
		public String buttonnum = "";

		/**
		 * Slots 7 and 8 are filled only by command 9's row. They are passed to saveSig together
		 * with the signature.
		 */
		public String totallen = "";
		public String resplen = "";
		/**
		 * Signature data.
		 * */
		public String signature = "";

		/**
		 * Pin block data.
		 * */
		public String pinblock = "";

		/**
		 * Pin block keys.
		 * */
		public String ksn = "";

		/**
		 * Card data record type .
		 * */
		public String entryMode = "";

		/**
		 * Track1 data (encrypted or normal).
		 * */
		public String track1 = "";

		/**
		 * Track2 data (encrypted or normal).
		 * */
		public String track2 = "";

		/**
		 * Track3 data (encrypted or normal).
		 * */
		public String track3 = "";

		public String pan = "";

		public String expiryDate = "";

		/**
		 * QR code.
		 * */
		public String QRCode = "";

		/**
		 * TEXT DATA
		 * */
		public String Text = "";

		/**
		 * EMV data.
		 * */
		public String emvData = "";
		/**
		 * Extended data.
		 * */
		public String extData = "";

		/**
		 * Authorization Result.
		 */
		public String authorizeResult = "";
		/**
		 * Signature data Flag
		 */
		public String signatureFlag = "";

		public String tagList = "";
		
		public String ModelName = "";
		public String FirmwareVer = "";
		public String MACAddress = "";
		public String NumOfLinesPerScreen = "";
		public String NumOfCharsPerLine = "";
		public String varvalue1 = "";
		public String varvalue2 = "";
		public String varvalue3 = "";
		public String varvalue4 = "";
		public String status = "";
		public String maskedPan = "";
		public String barcodeType = "";
		public String barcodeData = "";
		public String encryptionTransmissionBlock = "";
		public String additionalPrompt = "";
		public String pinBypassStatus = "";
		/**
		 * Members without an initializer start as null, but unpack always assigns them a string
		 * from the pre-filled fields array.
		 */
		public String contactlessTransactionPath;
		public String onlinePINFlag;
		public String signStatus;
		public String labelSelected;
		public String encryptedEMVTLVData;
		public String encryptedSensitiveTLVData;
		public String token;
		public String tokenSN;
		public String blockValue;
		public String checksum;
		public String VASInfo;
		public String safMode;
		public String startDateTime;
		public String endDateTime;
		public String durationInDays;
		public String maxNumber;
		public String totalCeilingAmount;
		public String ceilingAmountPerCardType;
		public String HALOPerCardType = "";
		public String uploadMode;
		public String autoUploadIntervalTime;
		public String deleteSAFConfirmation;
		public String resultData;
		public String availableKeySlotsCount;
		public String masterKeyInfo;
		public String sessionKeyInfo;
		public String desDukptKeyInfo;
		public String sFTPParameter;
		public String uploadStatus;
		public String touchscreen;
	};

	/**
	 * Set by unpack on each call and read by saveSig as the fallback base folder for signature
	 * files.
	 */
	private String appFolder = "";
	/**
	 * Preferred signature folder. saveSig uses it only when the path exists on disk.
	 */
	private String SigSaveFolder = "";

	// Per command: the struct field index that each response item maps to
	static int pax_manage[][] = {
		{ -1 }, // 0 nothing
		{ 0,1,2,3,4,27,28,29,30,31,23,72 }, // 1
		{ -1 }, // 2 nothing
		{ 0,1,2,3,5,32,33,34,35,23 }, // 3
		{ -1 }, // 4 nothing
		{ 0,1,2,3,23 }, // 5
		{ -1 }, // 6 nothing
		{ 0,1,2,3,6 }, // 7
		{ -1 }, // 8 nothing
		{ 0,1,2,3,7,8,9 }, // 9
		{ -1 }, // 10 nothing
		{ 0,1,2,3 }, // 11
		{ -1 }, // 12 nothing
		{ 0,1,2,3 }, // 13
		{ -1 }, // 14 nothing
		{ 0,1,2,3 }, // 15
		{ -1 }, // 16 nothing
		{ 0,1,2,3 }, // 17
		{ -1 }, // 18 nothing
		{ 0,1,2,3 }, // 19
		{ -1 }, // 20 nothing
		{ 0,1,2,3 }, // 21
		{ -1 }, // 22 nothing
		{ 0,1,2,3 }, // 23
		{ -1 }, // 24 nothing
		{ 0,1,2,3 }, // 25
		{ -1 }, // 26 nothing
		{ 0,1,2,3 }, // 27
		{ -1 }, // 28 nothing
		{ 0,1,2,3,12,13 }, // 29
		{ -1 }, // 30 nothing
		{ 0,1,2,3,14,15,16,17,18,19,20,13,23 }, // 31
		{ -1 }, // 32 nothing
		{ 0,1,2,3 }, // 33
		{ -1 }, // 34 nothing
		{ -1 }, // 35 nothing
		{ -1 }, // 36 nothing
		{ 0,1,2,3,21 }, // 37
		{ -1 }, // 38 nothing
		{ 0,1,2,3,52 }, // 39
		{ -1 }, // 40 nothing
		{ 0,1,2,3,24,25,42,12,13,22,23 }, // 41
		{ -1 }, // 42 nothing
		{ 0,1,2,3,24,22,23 }, // 43
		{ -1 }, // 44 nothing
		{ 0,1,2,3,23 }, // 45
		{ -1 }, // 46 nothing
		{ 0,1,2,3,22,23 }, // 47
		{ -1 }, // 48 nothing
		{ 0,1,2,3,26,23 }, // 49
		{ -1 }, // 50 nothing
		{ 0,1,2,3,14,15,16,17,18,37,38,39,13,40,43,24,25,44,22,47,48,41,23,53 }, // 51
		{ -1 }, // 52 nothing
		{ 0,1,2,3,23 }, // 53
		{ -1 }, // 54 nothing
		{ 0,1,2,3 }, // 55
		{ -1 }, // 56 nothing
		{ 0,1,2,3,6,45,9 }, // 57
		{ -1 }, // 58 nothing
		{ 0,1,2,3 }, // 59
		{ -1 }, // 60 nothing
		{ 0,1,2,3 }, // 61
		{ -1 }, // 62 nothing
		{ 0,1,2,3 }, // 63
		{ -1 }, // 64 nothing
		{ 0,1,2,3,36 }, // 65
		{ -1 }, // 66 nothing
		{ 0,1,2,3,49,50,37,19 }, // 67
		{ -1 }, // 68 nothing
		{ 0,1,2,3,46 }, // 69
		{ -1 }, // 70 nothing
		{ 0,1,2,3,39,38 }, // 71
		{ -1 }, // 72 nothing
		{ 0,1,2,3 }, // 73
		{ -1 }, // 74 nothing
		{ 0,1,2,3 }, // 75
		{ -1 }, // 76 nothing
		{ 0,1,2,3,51 }, // 77
		{ -1 }, // 78 nothing
		{ 0,1,2,3,54,55,56,57,58,59,60,61,62,63,64 }, // 79
		{ -1 }, // 80 nothing
		{ 0,1,2,3,70,71 }, // 81
		{ -1 }, // 82 nothing
		{ 0,1,2,3 }, // 83
		{ -1 }, // 84 nothing
		{ 0,1,2,3,65,13 }, // 85
		{ -1 }, // 86 nothing
		{ 0,1,2,3,66,67,68,69 }, // 87
		{ -1 }, // 88 nothing
		{ 0,1,2,3,13 }, // 89
	};

	/**
	 * Returns 0 on success or the negative code from saveSig. On failure the response already
	 * holds all plain fields and the ExtData results, but not SigFileName and none of the VAS or
	 * key data. Example: command 7 uses the row {0,1,2,3,6}. Items ["A","B","000000","OK","2"]
	 * fill slots 0 to 3 and slot 6, so ResultCode is "000000", ResultTxt is "OK" and ButtonNum is
	 * "2". With only three items, ResultTxt and ButtonNum stay "".
	 */
	public int unpack(int iCommand, String[] items, ManageResponse response,
			String appDataFolder, String SigSavePath) {
		LogStaticWrapper.getLog().d("unpackManage start");

		// A new struct for each call. The response object itself is not reset, so its fields that
		// unpack never writes keep their earlier values.
		m_managepax = new MANAGEPAX_struct();

		appFolder = appDataFolder;
		SigSaveFolder = SigSavePath;

		LogStaticWrapper.getLog().d("SigSaveFolder:" + SigSaveFolder);

		// One slot per struct member.
		int fieldNum = m_managepax.getMembernum() ;
		String[] fields = new String[fieldNum] ;
		// Only as many items as the command's mapping row lists are used. Extra items are dropped,
		// and fields with no item stay "". An iCommand outside 0..89 throws
		// ArrayIndexOutOfBoundsException.
		int length = items.length<pax_manage[iCommand].length ? items.length : pax_manage[iCommand].length ;
		
		int i;
		// initial the parameter
		for(i=0; i<fields.length; i++) {
			fields[i] = "";
		}
		
		// Item i goes to slot pax_manage[iCommand][i]. For command 1, item 5 lands in slot 27
		// (ModelName) and item 11 in slot 72 (touchscreen).
		for (i=0; i<length; i++) {
			int j = pax_manage[iCommand][i] ;
			// Skips the -1 entry of the "nothing" rows. For those commands no item is stored, and
			// the response gets only empty strings.
			if (j<0 || j>=fieldNum) continue ;
			fields[j] = items[i] ;
		}
		
		m_managepax.command           = fields[0];	
		m_managepax.version           = fields[1];	
		m_managepax.responseCode      = fields[2];
		m_managepax.responseMsg       = fields[3];
		m_managepax.sn                = fields[4];		
		// Only varvalue is passed through Replace1F, so any 0x1F separators in it show up as the
		// text "[US]".
		m_managepax.varvalue          = Replace1F(fields[5]);
		m_managepax.buttonnum         = fields[6];	
		m_managepax.totallen          = fields[7];		
		m_managepax.resplen           = fields[8];		
		m_managepax.signature         = fields[9];
		LogStaticWrapper.getLog().d("signature:" +  m_managepax.signature);
		// Slots 12 onward follow the index list that pax_manage refers to, for example 13 for ksn
		// and 23 for extData.
		m_managepax.pinblock          = fields[12];
		m_managepax.ksn               = fields[13];
		m_managepax.entryMode         = fields[14];
		m_managepax.track1             = fields[15];
		m_managepax.track2             = fields[16];
		m_managepax.track3             = fields[17];
		m_managepax.pan               = fields[18];
		m_managepax.expiryDate        = fields[19];
		m_managepax.QRCode            = fields[20];
		m_managepax.Text              = fields[21];
		m_managepax.emvData           = fields[22];
		m_managepax.extData           = fields[23];
		m_managepax.authorizeResult   = fields[24];
		m_managepax.signatureFlag     = fields[25];
		m_managepax.tagList           = fields[26];
		
		m_managepax.ModelName         = fields[27];
		m_managepax.FirmwareVer       = fields[28];
		m_managepax.MACAddress        = fields[29];
		m_managepax.NumOfLinesPerScreen  = fields[30];
		m_managepax.NumOfCharsPerLine    = fields[31];
		
		m_managepax.varvalue1         = fields[32];
		m_managepax.varvalue2         = fields[33];
		m_managepax.varvalue3         = fields[34];
		m_managepax.varvalue4         = fields[35];
		m_managepax.status            = fields[36];
		m_managepax.maskedPan         = fields[37];
		m_managepax.barcodeType       = fields[38];
		m_managepax.barcodeData       = fields[39];
		m_managepax.encryptionTransmissionBlock = fields[40];
		m_managepax.additionalPrompt  = fields[41];
		m_managepax.pinBypassStatus   = fields[42];
		m_managepax.contactlessTransactionPath = fields[43];
		m_managepax.onlinePINFlag     = fields[44];
		m_managepax.signStatus        = fields[45];
		m_managepax.labelSelected     = fields[46];
		m_managepax.encryptedEMVTLVData = fields[47];
		m_managepax.encryptedSensitiveTLVData = fields[48];
		m_managepax.token             = fields[49];
		m_managepax.tokenSN           = fields[50];
		m_managepax.blockValue        = fields[51];
		m_managepax.checksum          = fields[52];
		m_managepax.VASInfo           = fields[53];
		m_managepax.safMode           = fields[54];
		m_managepax.startDateTime     = fields[55];
		m_managepax.endDateTime       = fields[56];
		m_managepax.durationInDays    = fields[57];
		m_managepax.maxNumber         = fields[58];
		m_managepax.totalCeilingAmount = fields[59];
		m_managepax.ceilingAmountPerCardType = fields[60];
		m_managepax.HALOPerCardType   = fields[61];
		m_managepax.uploadMode        = fields[62];
		m_managepax.autoUploadIntervalTime = fields[63];
		m_managepax.deleteSAFConfirmation   = fields[64];
		m_managepax.resultData        = fields[65];
		m_managepax.availableKeySlotsCount = fields[66];
		m_managepax.masterKeyInfo         = fields[67];
		m_managepax.sessionKeyInfo        = fields[68];
		m_managepax.desDukptKeyInfo    	  = fields[69];
		m_managepax.sFTPParameter         = fields[70];
		m_managepax.uploadStatus          = fields[71];
		m_managepax.touchscreen 		  = fields[72];

		response.ButtonNum = m_managepax.buttonnum;
		response.ResultCode = m_managepax.responseCode;
		response.ResultTxt = m_managepax.responseMsg;
		response.VarValue = m_managepax.varvalue;
		response.SN = m_managepax.sn;
		response.PinBlock = m_managepax.pinblock;
		response.KSN = m_managepax.ksn;
		response.EntryMode = m_managepax.entryMode;
		response.Track1Data = m_managepax.track1;
		response.Track2Data = m_managepax.track2;
		response.Track3Data = m_managepax.track3;
		// May be overwritten below by the expiry date carried in additionalPrompt.
		response.ExpiryDate = m_managepax.expiryDate;
		response.PAN = m_managepax.pan;

		response.QRCode = m_managepax.QRCode;
		response.Text = m_managepax.Text;
		response.EMVData = m_managepax.emvData;
		response.AuthorizationResult = m_managepax.authorizeResult;
		response.SignatureFlag = m_managepax.signatureFlag;
		response.TagList = m_managepax.tagList;
		
		response.ModelName = m_managepax.ModelName;
		// The one firmware value feeds both PrimaryFirmVersion and OSVersion.
		response.PrimaryFirmVersion = m_managepax.FirmwareVer;
		response.OSVersion = m_managepax.FirmwareVer;
		response.MacAddress = m_managepax.MACAddress ;
		response.LinesPerScreen = m_managepax.NumOfLinesPerScreen ;
		response.CharsPerLine = m_managepax.NumOfCharsPerLine ;
		
		response.VarValue1 = m_managepax.varvalue1;
		response.VarValue2 = m_managepax.varvalue2;
		response.VarValue3 = m_managepax.varvalue3;
		response.VarValue4 = m_managepax.varvalue4;
		response.CardInsertStatus = m_managepax.status;
		response.MaskedPAN = m_managepax.maskedPan;
		response.BarcodeType = m_managepax.barcodeType;
		response.BarcodeData = m_managepax.barcodeData;
		response.EncryptionTransmissionBlock = m_managepax.encryptionTransmissionBlock;
		response.PinBypassStatus = m_managepax.pinBypassStatus;
		response.ContactlessTransactionPath = m_managepax.contactlessTransactionPath;
		response.OnlinePINFlag = m_managepax.onlinePINFlag;
		response.SignStatus = m_managepax.signStatus;
		response.LabelSelected = m_managepax.labelSelected;
		response.EncryptedEMVTLVData = m_managepax.encryptedEMVTLVData;
		response.EncryptedSensitiveTLVData = m_managepax.encryptedSensitiveTLVData;
		response.Token = m_managepax.token;
		response.TokenSN = m_managepax.tokenSN;
		response.BlockValue = m_managepax.blockValue;
		response.Checksum = m_managepax.checksum;
		response.SAFMode = m_managepax.safMode;
		response.StartDateTime = m_managepax.startDateTime;
		response.EndDateTime = m_managepax.endDateTime;
		response.DurationInDays = m_managepax.durationInDays;
		response.MaxNumber = m_managepax.maxNumber;
		response.TotalCeilingAmount = m_managepax.totalCeilingAmount;
		response.CeilingAmountPerCardType= m_managepax.ceilingAmountPerCardType;
		response.HALOPerCardType= m_managepax.HALOPerCardType;		
		response.UploadMode = m_managepax.uploadMode;
		response.AutoUploadIntervalTime =m_managepax.autoUploadIntervalTime;
		response.DeleteSAFConfirmation = m_managepax.deleteSAFConfirmation;
		response.ResultData = m_managepax.resultData;
		response.Touchscreen = m_managepax.touchscreen;

		// additionalPrompt packs up to five values split by 0x1F. Positions 0 to 4 give expiry
		// date, cardholder name, service code, CVV and ZIP code, each read through
		// BaseUnpacker.elementAt.
		if(m_managepax.additionalPrompt != null && !"".equals(m_managepax.additionalPrompt)){
			// 1F
			String sep = "";
			sep += (char)0x1f;
			response.ExpiryDate  = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 0, 1);
			response.CardHolderName = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 1, 1);
			response.ServiceCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 2, 1);
			response.CVVCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 3, 1);
			response.ZipCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 4, 1);
		}
		
		// extData is a list of name=value items split by 0x1F. Each item is offered to DeviceInfo
		// and MultiMerchant through setAdditional, some names are also copied to response fields,
		// and the items are gathered as XML elements under an ExtData root.
		if (m_managepax.extData != null && !"".equals(m_managepax.extData)) {
			// 1F
			String sep = "";
			sep += (char) 0x1f;
			// String.split drops trailing empty strings, so a trailing 0x1F adds no empty item.
			String[] subitem = m_managepax.extData.split(sep);

			Document document = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.newDocument();

			} catch (ParserConfigurationException e) {
				Log.exceptionLog(e);
			}

			Element root = document.createElement("ExtData");
			document.appendChild(root);
			// loop for each name=value item
			for (i = 0; i < subitem.length; i++) {
				String additem = subitem[i];
				// Splits at the first "=" only. "A=b=c" gives the name "A" and the value "b=c".
				// Items with no "=" are ignored completely, including by setAdditional.
				int pos = additem.indexOf("=");
				if (pos == -1)
					continue; // no "=" found
				String addname  = additem.substring(0,pos);
				String addvalue = additem.substring(pos+1);
				setAdditional(addname, addvalue, response);
				
				// Elements for ExtData
				if ("MM_ID".equals(addname)) {
					Element stmp = document.createElement("MM_ID");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if ("MM_NAME".equals(addname)) {
					Element stmp = document.createElement("MM_Name");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if ("APPVERSION".equals(addname)) {
					Element stmp = document.createElement("AppVersion");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if ("APPNAME".equals(addname)) {
					Element stmp = document.createElement("AppName");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if ("WIFIMAC".equals(addname)) {
					// WIFIMAC is the only name that is kept out of the XML string. It goes only to
					// response.WifiMac and to setAdditional.
					response.WifiMac = addvalue;
				} else if("ISSUERSCRIPTRESULTS".equals(addname)){
					response.IssuerScriptResults = addvalue;
					Element stmp = document.createElement("IssuerScriptResults");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if("CVM".equals(addname)){
					response.Cvm = addvalue;
					Element stmp = document.createElement("CVM");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if("TXNPATH".equals(addname)){
					response.TxnPath = addvalue;
					Element stmp = document.createElement("TXNPATH");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else if("TXNRESULT".equals(addname)){
					response.TxnResult = addvalue;
					Element stmp = document.createElement("TXNRESULT");
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				} else {
					// Any other name becomes the element tag exactly as received.
					Element stmp = document.createElement(addname);
					stmp.appendChild(document.createTextNode(addvalue));
					root.appendChild(stmp);
				}
			}

			// gen string
			String constructedString = "";
			TransformerFactory tf = TransformerFactory.newInstance();
			try {
				// Turns on the JAXP secure-processing feature before the transformer is created,
				// so that the feature applies to it.
				tf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
				Transformer transformer = tf.newTransformer();
				DOMSource source = new DOMSource(document);
				// No indentation and no XML declaration. The output must be exactly the ExtData
				// element so that the fixed tag lengths stripped below line up.
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); // no XML declaration
				ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(bout, "UTF-8"));
				StreamResult result = new StreamResult(pw);
				transformer.transform(source, result);
				// If any caught exception occurs, constructedString stays "" and the length check
				// below sets response.ExtData to "".
				constructedString = bout.toString("UTF-8");
			} catch (TransformerConfigurationException e) {
				Log.exceptionLog(e);
			} catch (IllegalArgumentException e) {
				Log.exceptionLog(e);
			} catch (TransformerException e) {
				Log.exceptionLog(e);
			} catch (UnsupportedEncodingException e) {
				Log.exceptionLog(e);
			}

			// "<ExtData>" is 9 characters long and "</ExtData>" is 10. The item APPNAME=X
			// serializes to "<ExtData><AppName>X</AppName></ExtData>", and substring(9, length-10)
			// leaves "<AppName>X</AppName>". Shorter output, such as an empty result, gives "".
			if (constructedString.length() < 12) {
				response.ExtData = "";
			} else {
				// strip the surrounding <ExtData> and </ExtData> tags
				response.ExtData = constructedString.substring(9,
						constructedString.length() - 10);
			}
		}

		// Runs only when the command's row filled slot 9 (commands 9 and 57). A saveSig failure
		// returns its code at once, so the VAS and key parsing below is skipped.
		if (m_managepax.signature.length() > 0) {
			String tmpFileName = "";
			StringBuffer tmpSFile = new StringBuffer("");

			// tmpSFile is an output buffer that saveSig fills with the path of the written file.
			int iRet = saveSig(m_managepax.totallen, m_managepax.resplen,
					m_managepax.signature, tmpSFile);
			tmpFileName = tmpSFile.toString();
			if (iRet < 0) {
				LogStaticWrapper.getLog().e("save sig error =" + iRet);
				return iRet;
			}
			response.SigFileName = tmpFileName;
			LogStaticWrapper.getLog().d("TmpSigFileName:" + tmpFileName);
		}
		
		LogStaticWrapper.getLog().d("SigFileName:" + response.SigFileName);
		
		// Set VAS response
		if(m_managepax.VASInfo != null && !"".equals(m_managepax.VASInfo)){
			
			// 1F
			String sep = "";
			sep += (char) 0x1f;
			String[] subitem = m_managepax.VASInfo.split(sep);

			
			// loop for each sub item
			for (i = 0; i < subitem.length; i++) {
				switch(i){
					case 0:
						// Set VASCode
						response.VASResponseInfo.VASCode = subitem[0];
						break;
					case 1:
						String itemValue = subitem[1];
						// second level delimiter - ASCII 1E
						sep = "";
						// The second part is split again on 0x1E into the VASData array. Without a
						// 0x1E it becomes a one-element array.
						sep += (char) 0x1e;		
						String[] tempItems;
						if(itemValue.contains(sep)){
							tempItems = itemValue.split(sep);
						} else{
							tempItems = new String[] {itemValue};
						}
						// Set VASData
						response.VASResponseInfo.VASData = tempItems;
						break;
					case 2:
						// Set NDEFData
						response.VASResponseInfo.NDEFData = subitem[2];
						break;
				}
				
			}
		}
		
		// GetPEDInfo response
		/* The counts are in the order master key/session key/dukpt key
		 * and are delimited by a comma (,ASCII 0x2C)*/
		if (!PaxStringUtil.isEmpty(m_managepax.availableKeySlotsCount)) {
			// Up to three comma-separated counts, for master, session and DUKPT keys. "3,5" sets
			// only the master and session counts, and any fourth value is ignored.
			String[] counts = m_managepax.availableKeySlotsCount.split(",");
			for (int k = 0; k < counts.length; k++) {
				switch (k) {
				case 0:
					// Master key
					response.GetPEDInfoResponse.MasterAvailableKeySlotCount = counts[0];
					break;
				case 1:
					// Session Key
					response.GetPEDInfoResponse.SessionAvailableKeySlotCount = counts[1];
					break;
				case 2:
					// DUKPT Key
					response.GetPEDInfoResponse.DUKPTAvailableKeySlotCount = counts[2];
					break;
				}
			}
		}
		// Master key information: keys separated by ASCII 1F,
		// slot and KCV of each key separated by ",".
		if (!PaxStringUtil.isEmpty(m_managepax.masterKeyInfo)) {
			// Each 0x1F-split key in masterKeyInfo adds one slot/KCV entry to the TMK list.
			setMasterSessionKeyInfo(m_managepax.masterKeyInfo,response.GetPEDInfoResponse.TMK);
		}

		// Session key information: TPK/TAK/TDK groups separated by ASCII 1D,
		// keys in each group separated by ASCII 1F, slot and KCV by ",".
		if (!PaxStringUtil.isEmpty(m_managepax.sessionKeyInfo)) {
			// 1D
			String sep = "";
			sep += (char) 0x1d;
			// The groups are taken in order: group 0 goes to TPK, group 1 to TAK and group 2 to
			// TDK. Any groups after the third are ignored.
			String[] keys = m_managepax.sessionKeyInfo.split(sep);
			for (int k = 0; k < keys.length; k++) {
				switch (k) {
				case 0:
					setMasterSessionKeyInfo(keys[0],response.GetPEDInfoResponse.TPK);
					break;
				case 1:
					setMasterSessionKeyInfo(keys[1],response.GetPEDInfoResponse.TAK);
					break;
				case 2:
					setMasterSessionKeyInfo(keys[2],response.GetPEDInfoResponse.TDK);
					break;
				}
			}
		}

		// DUKPT key information: keys separated by ASCII 1F,
		// slot, KSN and KCV of each key separated by ",".
		if (!PaxStringUtil.isEmpty(m_managepax.desDukptKeyInfo)) {
			// 1F
			String sep = "";
			sep += (char) 0x1f;
			String[] subitem = m_managepax.desDukptKeyInfo.split(sep);
			// Adds one DUKPTKeyInfo for each 0x1F item. Missing parts become "". "1,FF,AB" gives
			// slot 1, KSN FF and KCV AB. "1,FF," gives an empty KCV, because split drops the
			// trailing empty string.
			for (String item : subitem) {
				String[] key = item.split(",");
				ManageResponse.DUKPTKeyInfo dukptKeyInfo = new ManageResponse.DUKPTKeyInfo();
				dukptKeyInfo.KeySlot = (key.length >= 1) ? key[0] : "";
				dukptKeyInfo.KSN = (key.length >= 2) ? key[1] : "";
				dukptKeyInfo.KCV = (key.length >= 3) ? key[2] : "";
				response.GetPEDInfoResponse.DUKPTKey.add(dukptKeyInfo);
			}
		}

		// Reached only when any signature file was saved.
		return 0;
	}

	/**
	 * Appends to the given list and never clears it, so the entries add to whatever the response
	 * list already holds. "1,AB", 0x1F, "2" appends (1, AB) and then (2, "").
	 */
	private void setMasterSessionKeyInfo(String keyStr, List<ManageResponse.MasterSessionKeyInfo> list) {
		String sep = "";
		sep += (char) 0x1f;
		String[] subitem = keyStr.split(sep);
		for (String item : subitem) {
            String[] key = item.split(",");
            ManageResponse.MasterSessionKeyInfo masterSessionKeyInfo = new ManageResponse.MasterSessionKeyInfo();
            masterSessionKeyInfo.KeySlot = (key.length >= 1) ? key[0] : "";
            masterSessionKeyInfo.KCV = (key.length >= 2) ? key[1] : "";
            list.add(masterSessionKeyInfo);
        }
	}

	/**
	 * Offers the pair to DeviceInfo first. When BaseUnpacker.setObjectValue returns true there,
	 * MultiMerchant is not tried.
	 */
	private void setAdditional(String itemName , String itemValue , ManageResponse resp) {
		if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.DeviceInfo)) return ;
		if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.MultiMerchant)) return ;
	}
	
	/**
	 * Writes the signature text to a new .sig file and puts its full path into tmpFileName.
	 * Returns 0 on success, -1 when the file cannot be created or opened, -2 when the fallback app
	 * folder is empty and -3 when the app folder does not exist. totallen and resplen are accepted
	 * but not read.
	 */
	private int saveSig(String totallen, String resplen, String signature,
			StringBuffer tmpFileName) {
		String folder = "";

		File tmpFolder1 = new File(SigSaveFolder);
		if (tmpFolder1.exists()) {
			// Adds a "/" unless the path already ends with a separator, so that the file name can
			// be appended directly.
			if (!SigSaveFolder.endsWith("/") && !SigSaveFolder.endsWith("\\")
					&& SigSaveFolder.length() > 0) {
				folder = SigSaveFolder + "/";
			} else {
				folder = SigSaveFolder;
			}
		} else {
			// The fallback is used only when SigSaveFolder does not exist. Files then go to
			// img/receipt under the app folder.
			if (appFolder.length() == 0) {
				return -2;
			}
			File tmpFolder = new File(appFolder);
			if (!tmpFolder.exists()) {
				LogStaticWrapper.getLog().e("The sig save path invalid");
				return -3;
			}

			if (!appFolder.endsWith("/") && !appFolder.endsWith("\\")
					&& appFolder.length() > 0) {
				folder = appFolder + "/img/receipt/";
			} else {
				folder = appFolder + "img/receipt/";
			}
		}

		File fileDis = new File(folder);
		// Creates the folder chain, such as img/receipt, when it is missing.
		fileDis.mkdirs();

		// file name from the current time
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = df.format(now);
		// Names are unique only to the second. A name already taken falls back to time_0.sig, then
		// time_1.sig and so on, until a free name is found.
		String fileName = folder + time + ".sig";

		File file = new File(fileName);
		int i = 0;
		while (file.exists()) {
			fileName = folder + time + "_" + i + ".sig";
			i++;
			file = new File(fileName);
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.exceptionLog(e);
			return -1;
		}

		FileWriter resultFile = null;
		// The text is written in the finally block, which does so only when the FileWriter opened.
		// When opening fails, resultFile is null and -1 is returned without writing.
		try {
			resultFile = new FileWriter(fileName);
		} catch (IOException e) {
			Log.exceptionLog(e);
			return -1;
		} finally {
			if (resultFile != null) { // First, to make sure resultFile is not
										// null.
				PrintWriter myFile = new PrintWriter(resultFile);
				// The signature is written as-is, exactly as received in slot 9.
				myFile.print(signature);
				myFile.flush();
				myFile.close();
				try {
					resultFile.close();
				} catch (IOException e) {
					Log.exceptionLog(e);
				}
			}
		}

		// Replaces any earlier content so that the buffer holds only this path.
		tmpFileName.setLength(0);
		tmpFileName.append(fileName);

		return 0;
	}

	/**
	 * Replaces each 0x1F with the literal "[US]", for example "a", 0x1F, "b" becomes "a[US]b".
	 * replaceAll treats the pattern as a regex, which is harmless here because 0x1F is not a regex
	 * metacharacter.
	 */
	private static String Replace1F(String str) {
		char c = (char) 0x1f;
		return str.replaceAll(String.valueOf(c), "[US]");
	}
}
