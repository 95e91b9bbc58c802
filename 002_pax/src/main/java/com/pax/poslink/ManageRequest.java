/*
 * Holds the caller's input for a manage-category command as flat public fields, plus the nested
 * GoogleSmartTap, ApplePayVAS, GoogleSmartTapPushService and MultiMerchant objects. Callers set
 * the fields directly, and every string field starts with a value rather than null. TransType,
 * EDCType and Trans start at -1, which is also what each Parse method returns when a name is not
 * found. Storing a failed lookup in one of these fields therefore keeps its unset value. The Parse
 * methods search a POSLinkCommon table for a name and return its position, and pack hands this
 * same object on unchanged.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as BaseRequest's type argument, so pack can declare ManageRequest as its return
 * type instead of a base type.
 */
public class ManageRequest extends BaseRequest<ManageRequest> {
    /**
     * ParseTransType returns either -1 or a 1-based position, never 0.
     */
    public int TransType = -1;
	/**
	 * EDCType and Trans share the -1 default, but ParseEDCType and ParseTrans return 0-based
	 * positions, so 0 is a real match for them.
	 */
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
	 * Unlike the three type codes above, this integer starts at 0 rather than -1.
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
	 * Apart from ContinuousScreen's "0", this is the only string field with a non-empty default,
	 * so it holds "1" unless the caller changes it.
	 */
	public String EncryptionType = "1";
	public String KeySlot = "";
	public String PinMinLength = "";
	public String PinMaxLength = "";
	/**
	 * Marked deprecated, so any use of it draws a compiler warning. It still starts as an empty
	 * string like NullPin.
	 */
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
     * These nested objects are created with the request, so callers can assign their fields
     * without a null check.
     */
    public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
    public ApplePayVAS ApplePayVASData = new ApplePayVAS();
    public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();

    public String TokenCommand = "";
    public String Token = "";
    public String TokenSN = "";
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
    public String EnableLuhnCheck = "";
	
	// Returns the 1-based position of the name in the manage transaction type list, or -1
	public int ParseTransType(String transType) {
        // The input and each table entry are both trimmed before a case-sensitive compareTo.
        // Surrounding spaces are ignored but letter case is not, the first matching entry wins,
        // and a null transType throws NullPointerException on trim().
        for (int i = 0; i < POSLinkCommon.MANAGE_TRANS_TYPES.length; i++) {
            if (transType.trim().compareTo(POSLinkCommon.MANAGE_TRANS_TYPES[i].trim()) == 0) {
                // Adds 1 to the index, so a match on entry 0 yields 1, whereas ParseEDCType and
                // ParseTrans return the raw index.
                return i+1;
            }
        }
        return -1;
    }

    /**
     * Searches POSLinkCommon.EDC_TYPES with the same trimmed, case-sensitive match as
     * ParseTransType, but returns the 0-based index. A match on the first entry therefore gives 0,
     * no match gives -1, and a null edcType throws NullPointerException.
     */
    public int ParseEDCType(String edcType) {
        for (int i = 0; i < POSLinkCommon.EDC_TYPES.length; i++) {
            if (edcType.trim().compareTo(POSLinkCommon.EDC_TYPES[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the same search over POSLinkCommon.TRANS_TYPES, the table PaymentRequest.ParseTransType
     * also passes on, and returns the 0-based index or -1.
     */
    public int ParseTrans(String Trans) {
        for (int i = 0; i < POSLinkCommon.TRANS_TYPES.length; i++) {
            if (Trans.trim().compareTo(POSLinkCommon.TRANS_TYPES[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes the three arguments unchanged to SignatureConverter.convert and returns its int
     * result. Any IOException it throws reaches the caller.
     */
    public int ConvertSigToPic(String sigpath, String type, String outFilepath) throws IOException {
	    return SignatureConverter.convert(sigpath, type, outFilepath);
	}

    /**
     * Returns this instance itself, not a copy, so later changes to its fields are visible through
     * the returned reference.
     */
    @Override
    protected ManageRequest pack() {
        return this;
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
        public String OseToPpse = "";
    }

    /**
     * The three lists start empty and mutable, so entries can be added to them directly.
     */
    public static class GoogleSmartTapPushService {
        public String Security = "";
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public List<ServiceUsage> ServiceUsages = new ArrayList<>();
        public List<ServiceUpdate> ServiceUpdates = new ArrayList<>();
        public List<NewService> NewServices = new ArrayList<>();
        public String EndTap = "";

        /**
         * Element types for the three lists above; each is a set of string fields that start
         * empty.
         */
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

    public static class ApplePayVAS {
        public String MerchantID = "";
        public String UrlMode = "";
        public String Url = "";
    }
}
