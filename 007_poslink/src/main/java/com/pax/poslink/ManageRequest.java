/*
 * Holds the input for manage commands as public fields that the caller fills in, grouped by the
 * command each serves. It also offers three lookups that turn a name into a table position, and a
 * helper that converts a saved signature file into an image. Every field starts with a default:
 * mostly an empty string, -1 for the three type codes and pre-built objects for the nested groups.
 * Callers therefore set only what their command needs and never meet a null field. pack() hands
 * back this same instance rather than a copy, so field changes made after packing are still seen
 * by whoever holds the result.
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
     * -1 marks the type as not set. ParseTransType returns a match's position plus one, so a value
     * it produces is never 0 or -1 for a matched name.
     */
    public int TransType = -1;
    /**
     * -1 means not set. ParseEDCType returns the 0-based table index, so 0 is a valid value here
     * and is not the same as unset.
     */
    public int EDCType = -1;
    /**
     * -1 means not set. It pairs with ParseTrans, which also returns a 0-based index, so 0 is a
     * real value.
     */
    public int Trans = -1;

    //[VAR1_VAR6]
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

    //[BUTTON1-4]
    public String Button1 = "";
    public String Button2 = "";
    public String Button3 = "";
    public String Button4 = "";

    //[DISPLAY_MESSAGE]
    public String DisplayMessage = "";
    public String DisplayMessage2 = "";
    public String X = "";
    public String Y = "";
    public String W = "";
    public String H = "";

    //[DISPLAY_MESSAGE_BMP]
    public String ImagePath = "";
    public String ImageName = "";
    /**
     * Unlike the string fields, this is an int whose default 0 cannot be told apart from a 0 the
     * caller set on purpose.
     */
    public int Upload = 0;

    //[CANCEL_DISPLAY_MESSAGE]
    public String HRefNum = "";

    //for both [DISPLAY_MESSAGE] and [GET_AMOUNT]
    public String TimeOut = "";

    //[DISPLAY_MESSAGE_THANKYOU]
    public String ThankYouTitle = "";
    public String ThankYouMessage1 = "";
    public String ThankYouMessage2 = "";
    public String ThankYouTimeOut = "";

    //[SELECT_ACCOUNT]
    public String AccountNumber = "";

    //[DATA_ENTRY]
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

    //[INPUT_DATA]
    public String MINAccountLength = "";
    public String MAXAccountLength = "";
    public String InputType = "";
    public String DefaultValue = "";
    public String MINLength = "";
    public String MAXLength = "";

    //[GET_SIG]
    public String FileName = "";
    public String SigSavePath = "";

    //[GET_AMOUNT]
    public String Amount = "";

    //[GET_AMOUNT]
    public String CashBackAmt = "";
    public String SurchargeAmt = "";
    public String TipAmt = "";
    public String TaxAmt = "";

    //[GET_AMOUNT]
    public String CurrencyCode = "";

    //[GET_AMOUNT]
    public String CountryCode = "";

    //[MERCHANT_DECISION]
    public String MerchantDecision = "";

    //[ONLINE_AUTH]
    public String ExtData = "";
    public String OnlineAuthorizationResult = "";
    public String ResponseCode = "";
    public String AuthorizationCode = "";
    public String IssuerAuthenticationData = "";
    public String IssuerScript1 = "";
    public String IssuerScript2 = "";
    public String Message1 = "";
    public String Message2 = "";

    //[ONLINE_AUTH]
    public String TLVType = "";

    //[GET_EMV_TLV]
    public String TagList = "";

    //[DATA_ENTRY]
    public String EMVData = "";

    //[UPDATE_EMV_PARAMETERS]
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

    //[SELECT_BUTTON]
    public String ButtonColor1 = "";
    public String ButtonColor2 = "";
    public String ButtonColor3 = "";
    public String Text = "";
    public String ButtonKey1 = "";
    public String ButtonKey2 = "";
    public String ButtonKey3 = "";
    public String EnableHardKey = "";
    public String HardKeyList = "";

    //[PRINT_TRANSACTION_RECEIPT]
    public String LastReceipt = "";
    public String RefNum = "";
    public String ECRRefNum = "";
    public String PrintCopy = "";

    //[PRINT_STRING] [PRINT_TEXT]
    public String PrintData = "";

    //[PRINT_STRING] [PRINT_BMP] [PRINT_RECEIPT] [PRINT_RECEIPT_BY_POSITION]
    public String TopDown = "";

    //[PRINT_RECEIPT]
    public String TaxLine = "";
    public String TotalLine = "";

    //[PRINT_RECEIPT_BY_POSITION]
    public String ImageDescription = "";
    public String ItemData = "";

    //[QUERY_EMVKERNEL_ATTRIBUTE]
    public String EmvKernelConfigurationSelection = "";

    public String TransactionDate = "";
    public String TransactionTime = "";
    public String CurrencyExponent = "";

    //[DATA_ENTRY]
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

    //[SELECT_BUTTON]
    public String ButtonType = "";

    public String PaddingChar = "";
    public String TrackDataSentinel = "";
    public String CameraScanReader = "";
    public String VASProgram = "";
    public String VASMode = "";
    /**
     * The nested groups are created when the request is built, so callers can assign their fields
     * directly without creating the holder or checking for null.
     */
    public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
    public ApplePayVAS ApplePayVASData = new ApplePayVAS();
    public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
    public String TokenCommand = "";
    public String Token = "";
    public String TokenSN = "";
    /**
     * Like EncryptionType, this defaults to a non-empty value ("0") rather than an empty string.
     */
    public String ContinuousScreen = "0";

    /*[MIFARE_COMMAND]*/
    public String M1Command = "";
    public String BlockNo = "";
    public String Password = "";
    public String PasswordType = "";
    public String BlockValue = "";
    public String UpdateBlockNo = "";

    /*[ERP_SERVICE]*/
    public String TransactionSequenceNumber = "";
    public String LineItemAction = "";
    public String ItemIndex = "";

    /*[GET_PINPAD]*/
    public String PinpadType = "";

    /*[LOAD_TWK]*/
    public String SourceKeyType = "";
    public String SourceKeyIndex = "";
    public String DestinationKeyType = "";
    public String DestinationKeyValue = "";
    public String DestinationKeyIndex = "";


    /*[CHECK_BARCODE]*/
    public String CheckMode = "";
    public String CheckBuffer = "";

    //[CUSTOMIZED_SCREEN]
    public String InputData = "";

    public String EncryptionBitmap = "";
    public String MACKeySlot = "";
    public String MACWorkMode = "";
    public String EncryptionKeySlot = "";

    public String FallbackInsertEntryFlag = "";
    public String AcceptedCardType = "";
    public String AmountLine = "";
    /**
     * This is created up front like the other nested groups, so its fields can be set straight
     * away.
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
     * The default is the shared immutable empty list, and calling add on it throws
     * UnsupportedOperationException. Assign a new mutable list before filling it.
     */
    public List<String> CustomData = Collections.emptyList();

    /**
     * This is a plain holder of string fields that all start empty. The caller fills in only those
     * it needs.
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
        public String UrlMode= "";
        public String Url = "";
    }

    /**
     * The three lists start as empty ArrayLists, so entries can be appended at once. The
     * single-value fields start empty like the other nested groups.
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
         * The entry types ServiceUsage, ServiceUpdate and NewService are plain string holders that
         * are added to the matching list above.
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

    /**
     * This trims the input and each table name, then compares them in table order, returning the
     * first match's index plus one. For example, a name equal to the element at index 2 yields 3,
     * and no match yields -1. If two entries trim to the same text, the earlier one wins. A null
     * type throws NullPointerException because trim is called on it.
     */
    public int ParseTransType(String type) {
        for (int i = 0; i < POSLinkCommon.TRANS_TYPE_NAMES.length; i++) {
            if (type.trim().compareTo(POSLinkCommon.TRANS_TYPE_NAMES[i].trim()) == 0)
                return i + 1;
        }

        return -1;
    }

    /**
     * This uses the same trimmed, first-match search as ParseTransType but returns the 0-based
     * index itself. So the element at index 2 yields 2 and the first name yields 0, while -1 still
     * means no match.
     */
    public int ParseEDCType(String type) {
        for (int i = 0; i < POSLinkCommon.EDC_TYPE_NAMES.length; i++) {
            if (type.trim().compareTo(POSLinkCommon.EDC_TYPE_NAMES[i].trim()) == 0)
                return i;
        }

        return -1;
    }
    /**
     * This works like ParseEDCType against the transaction-name table, returning the 0-based index
     * or -1. A null input throws NullPointerException.
     */
    public int ParseTrans(String type) {
        for (int i = 0; i < POSLinkCommon.TRANS_NAMES.length; i++) {
            if (type.trim().compareTo(POSLinkCommon.TRANS_NAMES[i].trim()) == 0)
                return i;
        }

        return -1;
    }

    /**
     * Returns 0 after the conversion completes; failures from the converter are reported as
     * IOException.
     */
    public int ConvertSigToPic(String sigpath,String type,String outFilepath) throws IOException {
        // The three arguments are passed through unchanged, with no checks added here. If the
        // converter throws, the exception reaches the caller and 0 is not returned.
        SignatureImageConverter.convert(sigpath,type,outFilepath);
        return 0;
    }
    @Override
    protected ManageRequest pack() {
        // This returns the live instance, not a snapshot, so the packed result and this request
        // share every field.
        return this;
    }
}
