/*
 * Holds the fields that manage commands return as public fields, grouped by command, with nested
 * holders for device information and PED key information. Initialization is mixed. Many strings
 * start empty, but several fields have no initializer and start null, such as CardHolderName,
 * Token, BlockValue and most SAF query fields. Readers must check these for null before calling
 * string methods on them. The nested holders and their lists are created with the response, so
 * they can be walked without null checks on the holder itself.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageResponse extends BaseResponse<ManageResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String SN = "";
    //[TRANSACTION_STATUS]
    public String VarValue = "";
    public String VarValue1 = "";
    public String VarValue2 = "";
    public String VarValue3 = "";
    public String VarValue4 = "";

    //[DISPLAY_MESSAGE] [DISPLAY_MESSAGE_BMP]
    public String ButtonNum = "";

    //[GET_SIG]
    public String SigFileName = "";
    public String PinBlock = "";
    public String KSN = "";
    public String EntryMode = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String PAN = "";
    public String MaskedPAN = "";
    public String ExpiryDate = "";
    public String QRCode = "";
    public String Text = "";

    //[GET_EMV_TLV]
    public String EMVData = "";

    //[ONLINE_AUTH]
    public String ExtData = "";
    public String AuthorizationResult = "";
    public String SignatureFlag = "";
    public String TagList = "";

    //[EMVPARAM_DOWNLOAD]
    public String ModelName = "";
    @Deprecated
    public String PrimaryFirmVersion = "";
    public String OSVersion = "";
    public String MacAddress = "";
    public String LinesPerScreen = "";
    public String CharsPerLine = "";
    public String CardInsertStatus = "";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String EncryptionTransmissionBlock = "";
    public String PinBypassStatus = "";
    public String CVVCode = "";
    public String ZipCode = "";
    /**
     * From here on, fields without an initializer stay null until something sets them, unlike the
     * empty-string fields above.
     */
    public String CardHolderName;
    public String ServiceCode;
    public String ContactlessTransactionPath;
    public String OnlinePINFlag;
    public String SignStatus = "";
    public String LabelSelected = "";
    public String EncryptedEMVTLVData;
    public String EncryptedSensitiveTLVData;
    public String Token;
    public String TokenSN;

    public String WifiMac;
    public String BlockValue;

    /*[UPDATE_EMV_PARAMETERS]*/
    public String Checksum;

    /*[QUERY_SAF_RECORD]*/
    public String SAFMode;
    public String StartDateTime;
    public String EndDateTime;
    public String DurationInDays;
    public String MaxNumber;
    public String TotalCeilingAmount;
    public String CeilingAmountPerCardType;
    /**
     * This is the only field in this group that starts as an empty string; its neighbours start
     * null.
     */
    public String HALOPerCardType = "";
    public String UploadMode;
    public String AutoUploadIntervalTime;
    public String DeleteSAFConfirmation;

    /**
     * This holder, like the other nested holders below, exists from construction, so its own
     * fields can be read without first checking it for null.
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();

    /*[GET_SSI_RESULT]*/
    public String ResultData;
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public DeviceInfo DeviceInfo = new DeviceInfo();
    public String Cvm = "";
    public String TxnResult = "";
    public String TxnPath = "";
    public String IssuerScriptResults = "";
    public String Touchscreen = "";

    public GetPEDInfoResponse GetPEDInfoResponse = new GetPEDInfoResponse();
    public String PinpadType = "";
    public String LuhnValidationResult = "";
    public String HardwareConfigurationBitmap = "";
    /**
     * The default is the shared immutable empty list, and calling add on it throws
     * UnsupportedOperationException, so a new list must be assigned to hold data.
     */
    public List<String> CustomEncryptedData = Collections.emptyList();

    /**
     * Each field carries an ExtDataName annotation whose value (APPNAME, APPVERSION) is a separate
     * string name tied to that field, which differs from the field name.
     */
    public static class DeviceInfo {

        @ExtDataName("APPNAME")
        public String AppName = "";

        @ExtDataName("APPVERSION")
        public String AppVersion = "";

    }

    public static class MasterSessionKeyInfo {
        public String KeySlot = "";
        public String KCV = "";
    }

    public static class DUKPTKeyInfo {
        public String KeySlot = "";
        public String KSN = "";
        public String KCV = "";
    }

    /**
     * The key-slot counts are strings that start null, while every key list starts as an empty
     * ArrayList. A list can therefore be iterated even when no count was set. DUKPTKey and
     * AESDUKPTKey share DUKPTKeyInfo entries (slot, KSN, KCV), while TMK, TPK, TAK and TDK share
     * MasterSessionKeyInfo entries (slot, KCV).
     */
    public static class GetPEDInfoResponse {
        public String DUKPTAvailableKeySlotCount;
        public String AESDUKPTAvailableKeySlotCount;
        public List<DUKPTKeyInfo> DUKPTKey = new ArrayList<>();
        public List<DUKPTKeyInfo> AESDUKPTKey = new ArrayList<>();
        public String MasterAvailableKeySlotCount;
        public List<MasterSessionKeyInfo> TMK = new ArrayList<>();
        public String SessionAvailableKeySlotCount;
        public List<MasterSessionKeyInfo> TPK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TAK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TDK = new ArrayList<>();
    }

    @Override
    protected void unpack(ManageResponse ref) {
    }
}
