/*
 * Holds the terminal's reply to a manage command as public mutable fields; a new instance is
 * handed to ManageUnpacker.unpack with the split reply fields, and callers read the fields
 * afterward. Most strings start empty, but a group of later ones start null. Nested holder objects
 * are created up front, so chained reads such as DeviceInfo.AppName need no null check. The
 * inherited unpack hook is empty, so nothing is copied in from another response.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.model.ExtDataName;

public class ManageResponse extends BaseResponse<ManageResponse> {

    /**
     * Result code and text start empty, so an unfilled response reads as blanks rather than null.
     */
    public  String ResultCode = "";
    public  String ResultTxt = "";
    public  String SN = "";
    public  String VarValue = "";
    public  String VarValue1 = "";
    public  String VarValue2 = "";
    public  String VarValue3 = "";
    public  String VarValue4 = "";
    public  String ButtonNum = "";
    public  String SigFileName = "";
    public  String PinBlock = "";
    public  String KSN = "";
    public  String EntryMode = "";
    public  String Track1Data = "";
    public  String Track2Data = "";
    public  String Track3Data = "";
    public  String PAN = "";
    public  String MaskedPAN = "";
    public  String ExpiryDate = "";
    public  String QRCode = "";
    public  String Text = "";
    public  String EMVData = "";
    public  String ExtData = "";
    public  String AuthorizationResult = "";
    public  String SignatureFlag = "";
    public  String TagList = "";
    public  String ModelName = "";
    @Deprecated
    public  String PrimaryFirmVersion = "";
    public  String OSVersion = "";
    public  String MacAddress = "";
    public  String LinesPerScreen = "";
    public  String CharsPerLine = "";
    public  String CardInsertStatus = "";
    public  String BarcodeType = "";
    public  String BarcodeData = "";
    public  String EncryptionTransmissionBlock = "";
    public  String PinBypassStatus = "";
    public  String CVVCode = "";
    public  String ZipCode = "";
    /**
     * Unlike the fields above, this one and several below have no initializer and stay null until
     * set, so check for null before calling methods on them.
     */
    public  String CardHolderName;
    public  String ServiceCode;
    public  String ContactlessTransactionPath;
    public  String OnlinePINFlag;
    public  String SignStatus = "";
    public  String LabelSelected = "";
    public  String EncryptedEMVTLVData;
    public  String EncryptedSensitiveTLVData;
    public  String Token;
    public  String TokenSN;
    public  String WifiMac;
    public  String BlockValue;
    public  String Checksum;
    public  String SAFMode;
    public  String StartDateTime;
    public  String EndDateTime;
    public  String DurationInDays;
    public  String MaxNumber;
    public  String TotalCeilingAmount;
    public  String CeilingAmountPerCardType;

    public String HALOPerCardType = "";

    public  String UploadMode;
    public  String AutoUploadIntervalTime;
    public  String DeleteSAFConfirmation;
    /**
     * This holder and the nested ones below are created with the response, so their fields can be
     * written or read without allocating them first.
     */
    public  VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public  String ResultData;
    public  MultiMerchant MultiMerchant = new MultiMerchant();
    public  DeviceInfo DeviceInfo = new DeviceInfo();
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
     * The slot counts start null, while every key list starts as an empty mutable ArrayList that
     * can be appended to directly.
     */
    public static class GetPEDInfoResponse {
        public String DUKPTAvailableKeySlotCount;
        public String AESDUKPTAvailableKeySlotCount;
        public java.util.List<DUKPTKeyInfo> DUKPTKey = new java.util.ArrayList<>();
        public java.util.List<DUKPTKeyInfo> AESDUKPTKey = new java.util.ArrayList<>();
        public String MasterAvailableKeySlotCount;
        public java.util.List<MasterSessionKeyInfo> TMK = new java.util.ArrayList<>();
        public String SessionAvailableKeySlotCount;
        public java.util.List<MasterSessionKeyInfo> TPK = new java.util.ArrayList<>();
        public java.util.List<MasterSessionKeyInfo> TAK = new java.util.ArrayList<>();
        public java.util.List<MasterSessionKeyInfo> TDK = new java.util.ArrayList<>();
    }

    /**
     * One key entry, with every field defaulting to an empty string.
     */
    public static class DUKPTKeyInfo {
        public String KeySlot = "";
        public String KSN = "";
        public String KCV = "";
    }

    public static class MasterSessionKeyInfo {
        public String KeySlot = "";
        public String KCV = "";
    }

    /**
     * Starts as Collections.emptyList(), which is immutable: add throws
     * UnsupportedOperationException, so assign a new list instead of appending.
     */
    public java.util.List<String> CustomEncryptedData = java.util.Collections.emptyList();

    public static class CustomMACInfo {
        public String Data = "";
        public String KSN = "";
    }

    public CustomMACInfo CustomMACInfo = new CustomMACInfo();

    public String AppActivated = "";

    public String LicenseExpiry = "";

    /**
     * Empty override: the base hook receives another ManageResponse, but no field is copied from
     * it.
     */
    @Override
    protected void unpack(ManageResponse srcResponse) {

    }

    /**
     * Each field carries an ExtDataName annotation giving its key, and both default to empty
     * strings.
     */
    public static class DeviceInfo {
        @ExtDataName("APPNAME")
        public String AppName = "";
        @ExtDataName("APPVERSION")
        public String AppVersion = "";
    }
}
