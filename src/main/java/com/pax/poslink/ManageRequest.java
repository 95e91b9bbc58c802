/*
 * Carries the input for a manage command as public fields, with no checking in this class. Most
 * fields are strings that start empty. TransType, EDCType and Trans start at -1, and
 * EncryptionType, TargetDevice and ContinuousScreen start with non-empty strings. Grouped inputs
 * live in nested objects that are created together with the request, so callers can set their
 * fields without null checks. The Parse methods turn names into the int codes that fit TransType,
 * EDCType and Trans by searching POSLinkCommon tables, and pack hands back this same object.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageRequest extends BaseRequest<ManageRequest> {

	/**
	 * -1 is the same value the Parse methods return when a name is not found, so both a field that
	 * was never set and a name that did not match leave -1 here.
	 */
	public int TransType = -1;
	public int EDCType = -1;
	public int Trans = -1;
	public String VarName = "";
	public String VarValue = "";
	public String VarName1 = "";
	public String VarValue1 = "";
	public String VarName2 = "";
	public String VarValue2 = "";
	public String VarName3 = "";
	public String VarValue3 = "";
	public String VarName4 = "";
	public String VarValue4 = "";
	public String Title = "";
	public String Button1 = "";
	public String Button2 = "";
	public String Button3 = "";
	public String Button4 = "";
	public String DisplayMessage = "";
	public String DisplayMessage2 = "";
	public String X = "";
	public String Y = "";
	public String W = "";
	public String H = "";
	public String ImagePath = "";
	public String ImageName = "";
	/**
	 * The one int among the display and image settings; it defaults to 0 rather than to an empty
	 * string.
	 */
	public int Upload = 0;
	public String HRefNum = "";
	public String TimeOut = "";
	public String ThankYouTitle = "";
	public String ThankYouMessage1 = "";
	public String ThankYouMessage2 = "";
	public String ThankYouTimeOut = "";

	public String AccountNumber = "";
	/**
	 * One of the few fields with a non-empty default, so it is "1" unless the caller clears or
	 * changes it.
	 */
	public String EncryptionType = "1";
	public String KeySlot = "";
	public String PinMinLength = "";
	public String PinMaxLength = "";
	@Deprecated
	public String NullPinFlag = "";
	public String NullPin = "";
	public String PINBypass = "";
	public String PinAlgorithm = "";
	public String MagneticSwipeEntryFlag = "";
	public String ManualEntryFlag = "";
	public String ContactlessEntryFlag = "";
	public String ContactEMVEntryFlag = "";
	public String ScannerEntryFlag = "";
	public String FrontCameraFlag = "";
	public String RearCameraFlag = "";
	public String ExpiryDatePrompt = "";
	public String EncryptionFlag = "";
	public String MINAccountLength = "";
	public String MAXAccountLength = "";
	public String InputType = "";
	public String DefaultValue = "";
	public String MINLength = "";
	public String MAXLength = "";
	public String FileName = "";
	public String SigSavePath = "";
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
	public String TagList="";
	public String EMVData="";
	
	public String SAFMode = "";
	public String StartDateTime = "";
	public String EndDateTime = "";
	public String DurationInDays = "";
	public String MaxNumber = "";
	public String TotalCeilingAmount = "";
	public String CeilingAmountPerCardType = "";
	public String HALOPerCardType = "";
	public String SAFUploadMode = "";
	public String AutoUploadIntervalTime = "";
	public String DeleteSAFConfirmation = "";
	public String ButtonColor1 = "";
	public String ButtonColor2 = "";
	public String ButtonColor3 = "";
	public String Text = "";
	public String ButtonKey1 = "";
	public String ButtonKey2 = "";
	public String ButtonKey3 = "";
	public String EnableHardKey = "";
	public String HardKeyList = "";
	public String LastReceipt = "";
	public String RefNum = "";
	public String ECRRefNum = "";
	public String PrintCopy = "";
	public String PrintData = "";
	public String TopDown = "";
	public String TaxLine = "";
	public String TotalLine = "";
	public String ImageDescription = "";
	public String ItemData = "";
	public String EmvKernelConfigurationSelection="";
	public String TransactionDate="";
	public String TransactionTime="";

	public String CurrencyExponent="";
	public String CVVPrompt="";
	public String ZipCodePrompt="";
	public String FallbackSwipeEntryFlag="";
	public String MerchantCategoryCode="";
	public String SignatureBox = "";
	public  String Label1 = "";
	public  String Label2 = "";
	public  String Label3 = "";
	public  String Label4 	= "";
	public  String Label1Property = "";
	public  String Label2Property = "";
	public  String Label3Property = "";
	public  String Label4Property = "";
	public String ButtonType = "";
	public String PaddingChar = "";
	public String TrackDataSentinel="";
	public String CameraScanReader = "";
	public String VASProgram = "";
	public String VASMode = "";
	/**
	 * All three VAS groups exist from construction, and each of their string fields starts empty.
	 */
	public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
	public ApplePayVAS ApplePayVASData = new ApplePayVAS();
	public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
	
	public static class GoogleSmartTap {
		public String GoogleSmartTapCap = "";
		public String CollectID="";
        public String StoreLocalID = "";
        public String TerminalID = "";
        public String MerchantName = "";
        public String MerchantCategory = "";
        public String ServiceType = "";
        public String Security = "";
        public String EndTap = "";
        public String OseToPpse = "";
	}

    public static class ApplePayVAS {
        public String MerchantID = "";
        public String UrlMode = "";
        public String Url = "";
    }
    
    public static class GoogleSmartTapPushService {
        public String Security = "";
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        /**
         * These three lists are mutable ArrayLists, so entries can be added directly.
         */
        public List<ServiceUsage> ServiceUsages= new ArrayList<ServiceUsage>();
        public List<ServiceUpdate> ServiceUpdates= new ArrayList<ServiceUpdate>();
        public List<NewService> NewServices = new ArrayList<NewService>();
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
    
	public String M1Command = "";
	public String BlockNo = "";
	public String Password = "";
	public String PasswordType = "";
	public String BlockValue = "";
	public String UpdateBlockNo = "";
	
	public String TransactionSequenceNumber = "";
	public String LineItemAction = "";
	public String ItemIndex = "";
	public String PinpadType = "";
	public String SourceKeyType = "";
	public String SourceKeyIndex = "";
	public String DestinationKeyType = "";
	public String DestinationKeyValue = "";
	public String DestinationKeyIndex = "";
	public String CheckMode = "";
	public String CheckBuffer = "";
	public String InputData = "";
	public String EncryptionBitmap = "";
	public String MACKeySlot = "";
	public String MACWorkMode = "";
	public String EncryptionKeySlot = "";
	public String FallbackInsertEntryFlag="";
	public String AcceptedCardType = "";
	public String AmountLine = "";
	/**
	 * Created together with the request, so its fields can be assigned without a null check.
	 */
	public MultiMerchant MultiMerchant = new MultiMerchant();
	public String KeyType = "";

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
	 * Starts as the shared immutable empty list, so calling add on it throws
	 * UnsupportedOperationException. Assign a new list instead.
	 */
	public List<String> CustomData = Collections.emptyList();
	public String FallbackToManualEntryFlag = "";
	
	public String InputTextTitle = "";
	public String InputText = "";
	public String IconName = "";
	
	/**
	 * Defaults to "0" rather than to empty, as does ContinuousScreen.
	 */
	public String TargetDevice = "0";
	public CustomMACInformation CustomMACInformation = new CustomMACInformation();

    public static class CustomMACInformation {
        public String KeyType = "";
        public String WorkMode = "";
        public String KeySlot = "";
        public String Data = "";
    }

	public String TokenCommand = "";
	public String Token = "";
	public String TokenSN = "";
	public String ExpiryDate = "";

	public String ContinuousScreen = "0";

	// Returns the 1-based position of the named manage transaction type, or -1
	public int ParseTransType(String type) {
		int i = 0;

		// Both the argument and each table entry are trimmed, and compareTo == 0 means an exact,
		// case-sensitive match. The result is 1-based, so a match at index 2 returns 3 and 0 is
		// never returned. type must be non-null.
		for (i = 0; i < POSLinkCommon.slManageTrans.length; i++) {

			if ((type.trim())
					.compareTo(POSLinkCommon.slManageTrans[i].trim()) == 0) {
				return i + 1;
			}
		}

		return -1;
	}

	// Returns the index of the named EDC type, or -1
	public int ParseEDCType(String type) {
		int i = 0;

		// Same trimmed, exact comparison as ParseTransType, but the result is the 0-based table
		// index, so the first entry gives 0.
		for (i = 0; i < POSLinkCommon.slTrend_x.length; i++) {
			if ((type.trim())
					.compareTo(POSLinkCommon.slTrend_x[i].trim()) == 0) {
				return i;
			}
		}

		return -1;
	}

	// Returns the index of the named transaction, or -1
	public int ParseTrans(String type) {
		int i = 0;

		// Also 0-based over POSLinkCommon.slTrans. Any name not found returns -1, which is the
		// default value of Trans.
		for (i = 0; i < POSLinkCommon.slTrans.length; i++) {

			if ((type.trim()).compareTo(POSLinkCommon.slTrans[i].trim()) == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Delegates to SignatureConverter, which has no signature conversion on Android and throws.
	 */
	public int ConvertSigToPic(String sigpath, String type, String outFilepath) throws IOException {
		// The return value and any IOException come straight from SignatureConverter.convert.
		return SignatureConverter.convert(sigpath, type, outFilepath);
	}

	@Override
	protected ManageRequest pack() {
		return this;
	}

}
