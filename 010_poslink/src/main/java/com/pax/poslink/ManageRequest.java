/*
 * Carries the parameters of one manage request as public, mutable fields. Most are strings that
 * start as "", a few int codes start as -1, and grouped data sits in nested holder classes that
 * are created up front. ParseTransType, ParseEDCType and ParseTrans turn display names from the
 * POSLinkCommon arrays into the int codes for TransType, EDCType and Trans. Note that
 * ParseTransType is one-based and the other two are zero-based. pack hands BaseRequest this same
 * instance. ConvertSigToPic is a pass-through to SignatureConverter.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage Request Instance
 */
public class ManageRequest extends BaseRequest<ManageRequest> {
	/**
	 * -1 is the "not set" value and is also what the Parse helpers return on no match.
	 * ParseTransType's results start at 1, so they never collide with it.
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
	 * An int that defaults to 0, unlike the string fields around it.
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
	 * Starts as "1", unlike most strings here, which start empty.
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
	public String TagList = "";
	public String EMVData = "";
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
	public String EmvKernelConfigurationSelection = "";
	public String TransactionDate = "";
	public String TransactionTime = "";
	public String CurrencyExponent = "";
	public String CVVPrompt = "";
	public String ZipCodePrompt = "";
	public String FallbackSwipeEntryFlag = "";
	public String MerchantCategoryCode = "";
	public String SignatureBox = "";
	public String Label1 = "";
	public String Label2 = "";
	public String Label3 = "";
	public String Label4 = "";
	public String Label1Property = "";
	public String Label2Property = "";
	public String Label3Property = "";
	public String Label4Property = "";
	public String ButtonType = "";
	public String PaddingChar = "";
	public String TrackDataSentinel = "";
	public String CameraScanReader = "";
	public String VASProgram = "";
	public String VASMode = "";
	/**
	 * These nested holders are created here, so callers can set their fields straight away without
	 * a null check.
	 */
	public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
	public ApplePayVAS ApplePayVASData = new ApplePayVAS();
	public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
	public String TokenCommand = "";
	public String Token = "";
	public String TokenSN = "";
	/**
	 * Starts as "0" rather than "", as does TargetDevice below.
	 */
	public String ContinuousScreen = "0";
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
	public String FallbackInsertEntryFlag = "";
	public String AcceptedCardType = "";
	public String AmountLine = "";
	/**
	 * The field shares its name with its type. Inside this class, a bare MultiMerchant in an
	 * expression refers to the field, so the type must be fully qualified there. The same applies
	 * to CustomMACInformation.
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
	 * Starts as Collections.emptyList(), which is immutable, so CustomData.add throws
	 * UnsupportedOperationException. Assign a new list instead.
	 */
	public List<String> CustomData = Collections.emptyList();
	public String FallbackToManualEntryFlag = "";
	public String InputTextTitle = "";
	public String InputText = "";
	public String IconType = "";
	public String TargetDevice = "0";
	public CustomMACInformation CustomMACInformation = new CustomMACInformation();

	/**
	 * 
	 * @param TransType
	 *        can use POSLinkCommon.transTypeNames
	 * @return one-based index of the name, or -1 if not found
	 */
	public int ParseTransType(String TransType) {
		// Trims both sides and compares case-sensitively. The first match wins, and the result is
		// index + 1. For example, a name at index 2 returns 3. A null TransType throws
		// NullPointerException.
		for (int i = 0; i < POSLinkCommon.transTypeNames.length; i++) {
			if (TransType.trim().compareTo(POSLinkCommon.transTypeNames[i].trim()) == 0) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param EDCType
	 *        can use POSLinkCommon.edcTypeNames
	 * @return index of the name, or -1 if not found
	 */
	public int ParseEDCType(String EDCType) {
		// Returns the zero-based index, so the first name in edcTypeNames gives 0. Mixing this up
		// with ParseTransType's one-based result shifts the code by one.
		for (int i = 0; i < POSLinkCommon.edcTypeNames.length; i++) {
			if (EDCType.trim().compareTo(POSLinkCommon.edcTypeNames[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param TransName
	 *        can use POSLinkCommon.transNames
	 * @return index of the name, or -1 if not found
	 */
	public int ParseTrans(String TransName) {
		// Uses the same trimmed, exact, first-match lookup as ParseEDCType, and its result is also
		// zero-based.
		for (int i = 0; i < POSLinkCommon.transNames.length; i++) {
			if (TransName.trim().compareTo(POSLinkCommon.transNames[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param bsCBG
	 *        signature file
	 * @param fileType
	 *        type of pic
	 * @param picFullFileName
	 *        the saved full path
	 * @throws IOException
	 */
	public int ConvertSigToPic(String bsCBG, String fileType, String picFullFileName) throws IOException {
		// Returns whatever SignatureConverter.convertToPicture returns. Any IOException from it
		// reaches the caller.
		return SignatureConverter.convertToPicture(bsCBG, fileType, picFullFileName);
	}

	@Override
	protected ManageRequest pack() {
		return this;
	}

	/**
	 * The three lists start as empty ArrayLists, which can be modified, so entries can be added to
	 * them directly.
	 */
	public static class GoogleSmartTapPushService {
		public String Security = "";
		public String GoogleSmartTapCap = "";
		public String CollectID = "";
		public List<ServiceUsage> ServiceUsages = new ArrayList<>();
		public List<ServiceUpdate>ServiceUpdates = new ArrayList<>();
		public List<NewService> NewServices = new ArrayList<>();
		public String EndTap = "";

		/**
		 * One entry in ServiceUpdates. Each of its three strings starts as "".
		 */
		public static class ServiceUpdate {
			public String UpdateID = "";
			public String UpdateOperation = "";
			public String UpdatePayload = "";
		}

		/**
		 * One entry in ServiceUsages, with all strings starting as "".
		 */
		public static class ServiceUsage {
			public String UsageID = "";
			public String State = "";
			public String Title = "";
			public String Describe = "";
		}

		/**
		 * One entry in NewServices, with all strings starting as "".
		 */
		public static class NewService{
			public String Type = "";
			public String Title = "";
			public String Uri = "";
		}
	}

	/**
	 * Every field is a string that starts as "". There is no nested list here, unlike
	 * GoogleSmartTapPushService.
	 */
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
		public String OseToPpse = "";
	}

	public static class ApplePayVAS {
		public String MerchantID = "";
		public String UrlMode = "";
		public String Url = "";
	}

	/**
	 * Backs the CustomMACInformation field. All four strings start as "".
	 */
	public static class CustomMACInformation {
		public String KeyType = "";
		public String WorkMode = "";
		public String KeySlot = "";
		public String Data = "";
	}
}
