package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ManageRequest extends BaseRequest<ManageRequest> {
	public int TransType = -1;
	public int EDCType = -1;
	public int Trans = -1;
	public String VarName="";
	public String VarValue="";
	public String VarName1="";
	public String VarValue1="";
	public String VarName2="";
	public String VarValue2="";
	public String VarName3="";
	public String VarValue3="";
	public String VarName4="";
	public String VarValue4="";
	
	public String Title="";
	public String Button1="";
	public String Button2="";
	public String Button3="";
	public String Button4="";
	public String DisplayMessage="";
	public String DisplayMessage2 ="";
	public String X="";
	public String Y="";
	public String W="";
	public String H="";
	public String ImagePath="";
	public String ImageName="";
	/**
	 * 0 and 1 are the only values the inline comment defines.
	 */
	public int Upload = 0; //  0:Do not need to upload 1: need to upload
	public String HRefNum="";

	public String TimeOut = "";
	public String ThankYouTitle="";
	public String ThankYouMessage1="";
	public String ThankYouMessage2="";
	public String ThankYouTimeOut ="";
	public String AccountNumber ="";
    /**
     * Defaults to "1", unlike most fields in this class, which default to empty strings.
     */
    public String EncryptionType ="1"; //0:no encryption 1:encryption && encryption + Tokenize 2:tokenizeOnly 3:Ingenico encryption + no TOkenize
	public String KeySlot ="";
	public String PinMinLength ="";
	public String PinMaxLength ="";
	@Deprecated
	public String NullPinFlag ="";
	public String NullPin = "";//0 or no set Null Btn enable   1:disable Null Btn
    public String PINBypass="";//0 or no set Null Btn enable   1:disable Null Btn
	public String PinAlgorithm = "";

	//L3 output msg
	public String MagneticSwipeEntryFlag = "";
	public String ManualEntryFlag = "";
	public String ContactlessEntryFlag = "";
	public String ContactEMVEntryFlag = "";
	public String ScannerEntryFlag = "";
	public String FrontCameraFlag = "";
	public String RearCameraFlag = "";

	public String ExpiryDatePrompt = "";
	//Request Encryption Flag,0-no encryption 1-encryption/encryption+Tokenize
	public String EncryptionFlag ="";

	public String	MINAccountLength ="";
	public String	MAXAccountLength ="";
	public String	InputType ="";
	public String	DefaultValue ="";
	public String	MINLength ="";
	public String	MAXLength ="";

	public String  FileName="";
	public String  SigSavePath="";

	public String Amount = "";
	public String CashBackAmt = "";
	public String SurchargeAmt = "";
	public String TipAmt = "";
	public String TaxAmt = "";
	public String CurrencyCode = "";
	public String CountryCode = "";
	public String MerchantDecision = "";
	public String ExtData = "";

	public String OnlineAuthorizationResult = "";
	public String ResponseCode = "";
	public String AuthorizationCode = "";
	public String IssuerAuthenticationData = "";
	public String IssuerScript1 = "";
	public String IssuerScript2 = "";
	public String Message1 = "";
	public String Message2 = "";
	public String TLVType = "";
    public String TagList = "";
    public String EMVData = "";

	//0x00=default value;  0x01= close SAF
	public String SAFMode = "";
	//YYYYMMddhhmmss
	public String StartDateTime = "";
	//YYYYMMddhhmmss
	public String EndDateTime = "";
	//limit 0-999
	public String DurationInDays = "";
	//limit 0-999
	public String MaxNumber = "";
	public String TotalCeilingAmount = "";
	public String CeilingAmountPerCardType = "";
	public String HALOPerCardType = "";

	/**
	 * 0x00=default;0x01=open and deliver the file(only safdata.pkg) to platform;0x02=open no deliver file to platform;0x03=close SAF and delete the file;0x04=open and no resend data; 0x05-0xFF valid
	 */
	public String SAFUploadMode = "";
    public String AutoUploadIntervalTime = "";
	//0x00=default
	//0x01=Show SAF dialog when EMV Trans Done for card not detected case
	//0x02=do not show SAF dialog when EMV Trans Done as card detected
	//0x03-0xFF Valid
	public String DeleteSAFConfirmation = "";

	public String ButtonColor1 = "";
	public String ButtonColor2 = "";
	public String ButtonColor3 = "";
	public String Text = "";

	public String ButtonKey1 = "";
	public String ButtonKey2 = "";
	public String ButtonKey3 = "";

    //0x01: only ui user case;  0x02:only ui manager case;  0x03  :ui user and manager case
	public String EnableHardKey = "";
	//0x00 for default string format[01xxyyzz], for exp:0x0100040C, for the hardkey 01, if true,flag = 4, msg = 0C(cancel);else flag=0,msg = 0C.
	//      0x11 input hash type[11xxyyyyzzzz]for exp:0x110001(00 is byte,01 is flag, 01 is key code),  
	//      0x10 input byte array   [10xxyyyyzzzz]1100 01 3031323334353637  (flag=0at deault)
	public String HardKeyList = "";


	public String  LastReceipt="";

	public String RefNum="";
	public String ECRRefNum="";

	public String PrintCopy ="";

	public String PrintData ="";
	public String TopDown ="";
	public String TaxLine ="";
	public String TotalLine ="";
	public String ImageDescription ="";
	public String ItemData ="";



	public String EmvKernelConfigurationSelection = "";
	public String TransactionDate = "";
	public String TransactionTime = "";
	public String CurrencyExponent = "";
	public String CVVPrompt ="";
	public String ZipCodePrompt ="";
	public String FallbackSwipeEntryFlag = "";
	public String MerchantCategoryCode = "";
	public String SignatureBox = "";

	//clearscreen Func.
	public String Label1 = "";
	public String Label2 = "";
	public String Label3 = "";
	public String Label4 = "";
	public String Label1Property = "";
	public String Label2Property = "";
	public String Label3Property = "";
	public String Label4Property = "";
	public String ButtonType = "";
	//clearscreen Func.

	public String PaddingChar = "";

	public String TrackDataSentinel = "";

	//control Demonstration App power
	public String CameraScanReader = "";

	public String VASProgram = "";//0x01:GooglePay(Transit), 0x02:ApplePay(VAS Mode)  0x03:GooglePay(Smart tap) 02 only support A920 Pro
	public String VASMode = "";//0x01:get data for merchant server, 0x02:store and auth in the local db of client. Only support Apple VAS mode.

	public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
	public ApplePayVAS ApplePayVASData = new ApplePayVAS();
	public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();

	public String TokenCommand = "";
	public String Token = "";
	public String TokenSN = "";

	/**
	 * Defaults to "0", unlike most fields in this class, which default to empty strings.
	 */
	public String ContinuousScreen = "0";//0x00£ºClose user interface 0x01£ºShow user interface, show title by default 0x02£ºShow keep user interface

	//***********************Mifare ***********************************
	public String M1Command = "";			   //0x01£ºRFMF_ActiveAll£¬0x02£ºM1_Authority£¬0x03£ºM1_Read£¬0x04£ºM1_Write£¬0x05£ºM1_DebitAndCredit£¬0x06£ºM1_ChangeKey£¬0x07:M1_ContactInitByPass
	public String BlockNo = "";                 //PICC region block number£¨0~0x3F£©£¬M1_Authority£¬M1_Read£¬M1_Write£¬M1_DebitAndCredit
	public String Password = "";                //RFMF_ActiveAll£¬M1_Authority£¬M1_ChangeKey
	public String PasswordType = "";            //0X00£º Use default password£»0X01£ºUse user custom password£»0XFF:Use seed password to generate password before using it
	public String BlockValue = "";              //M1_DebitAndCredit
	public String UpdateBlockNo = "";           //Update to the blocks PICC region block number£¨0~0x3F£©£¬M1_DebitAndCredit
	public String TransactionSequenceNumber = ""; //Transaction serial number£¬M1_DebitAndCredit,M1_Write
	public String LineItemAction = "";           //Single item operation£¬M1_ChangeKey£¬aaaabbbbcc£¬aaaa£ºCharacter 0-3£¬represent a user-defined card InfoPanel word£»bbbb£ºCharacter 4-7£¬represent the amount of the item£›cc£ºCharacter 8-9£¬Total number of items£¬represent the amount of the full payment
	public String ItemIndex = "";                //M1_ChangeKey

	public String PinpadType = "";
	public String SourceKeyType = "";
	public String SourceKeyIndex = "";
	public String DestinationKeyType = "";
	public String DestinationKeyValue = "";
	public String DestinationKeyIndex = "";

	public String CheckMode = "";
	public String CheckBuffer = "";
	public String InputData = "";
	//Ingenico
	public String EncryptionBitmap = "";
	public String MACKeySlot = "";
	public String MACWorkMode = "";
	public String EncryptionKeySlot = "";

	public String FallbackInsertEntryFlag = "";
    
    public String AcceptedCardType = "";
	public String AmountLine = "";
	public MultiMerchant MultiMerchant = new MultiMerchant();

	public String KeyType = "";

	//GenerateBarcode
	public String BarcodeType = "";
	public String BarcodeData = "";

    public String FileType = "";
    public String FilePath = "";
    public String ReceiptPrint = "";
	public String TransactionCVMLimit = "";
	public String MACKeyType = "";
    public String KSNFlag = "";
	@Deprecated
	public String EnableLuhnCheck = "";

	/**
	 * API to get ManageRequest - TransType
	 *
	 * @param Trans set value of Trans
	 * @return index of Trans
	 */
	public int ParseTransType(String Trans) {
		for (int i = 0; i < POSLinkCommon.manageTransTypes.length; i++) {
			if (Trans.trim().compareTo(POSLinkCommon.manageTransTypes[i].trim()) == 0)
				return i + 1;
		}
		return -1;
	}

	/**
	 * API to get ManageRequest - EDCType
	 *
	 * @param edcType set value of edcType
	 * @return index of edcType
	 */
	public int ParseEDCType(String edcType) {
		for (int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
			if (edcType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the 0-based index into POSLinkCommon.transTypes, which is a different base from
	 * ParseTransType.
	 */
	public int ParseTrans(String Trans) {
		for (int i = 0; i < POSLinkCommon.transTypes.length; i++) {
			if (Trans.trim().compareTo(POSLinkCommon.transTypes[i].trim()) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Returns 0 after the conversion completes; failures from the converter are reported as
	 * IOException.
	 */
	public int ConvertSigToPic(String SignatureString, String SignatureFormat, String PicFullPathName) throws IOException {
		SignatureConverter.convert(SignatureString, SignatureFormat, PicFullPathName);
		return 0;
	}

	public ManageRequest() {

	}

	@Override
	protected ManageRequest pack() {
		return this;
	}


	public static class GoogleSmartTapPushService {
		public String Security = "";
		public String GoogleSmartTapCap = "";
		public String CollectID = "";
		/**
		 * The lists start empty rather than null, so callers can add entries directly.
		 */
		public List<ServiceUsage> ServiceUsages = new ArrayList<>();
		public List<ServiceUpdate> ServiceUpdates = new ArrayList<>();
		public List<NewService> NewServices = new ArrayList<>();

		public String EndTap = "";

		public static class ServiceUsage {
			public String UsageID = "";
			public String State = "";
			public String Title = "";
			public String Describe = "";
		}

		public static class ServiceUpdate {
			public String UpdateID = "";
			public String UpdateOperation = "";
			public String UpdatePayload = "";
		}

		public static class NewService {
			public String Type = "";
			public String Title = "";
			public String Uri = "";
		}

	}

	public static class GoogleSmartTap {
		public String GoogleSmartTapCap = "";
		public String CollectID = "";
		public String StoreLocalID = "";
		public String TerminalID = "";
		public String MerchantName = "";
		public String MerchantCategory = "";
		public String ServiceType = "";

		public String Security = "";

		public String EndTap = "";

        /**
         * Jump to whole PPSE, and select OSE with priority
         */
		public String OseToPpse = "";
	}

	public static class ApplePayVAS {
		public String MerchantID = "";
		public String UrlMode = "";
		public String Url = "";
	}
}
