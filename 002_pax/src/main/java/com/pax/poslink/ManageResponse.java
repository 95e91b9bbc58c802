/*
 * Holds the fields of a manage-category reply as public fields, with nested DeviceInfo and
 * GetPEDInfoResponse types for device and key-slot details. Many string fields start as empty
 * strings. Others, such as CardHolderName, Token and the SAF settings, have no initializer and
 * stay null until assigned, so code reading them must allow for null. unpack leaves this instance
 * as it is.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.ResponseField;

import java.util.ArrayList;
import java.util.List;

public class ManageResponse extends BaseResponse<ManageResponse> {
	public String ResultCode = "";
	public String ResultTxt = "";
	public String SN = "";
	public String VarValue = "";
	public String VarValue1 = "";
	public String VarValue2 = "";
	public String VarValue3 = "";
	public String VarValue4 = "";
	public String ButtonNum = "";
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
	public String EMVData = "";
	public String ExtData = "";
	public String AuthorizationResult = "";
	public String SignatureFlag = "";
	public String TagList = "";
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
     * From here on several fields have no initializer and default to null, unlike the empty-string
     * fields above.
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
	public String Checksum;
	public String SAFMode;
	public String StartDateTime;
	public String EndDateTime;
	public String DurationInDays;
	public String MaxNumber;
	public String TotalCeilingAmount;
    public String CeilingAmountPerCardType;
    public String HALOPerCardType = "";
	public String UploadMode;
	public String AutoUploadIntervalTime;
	public String DeleteSAFConfirmation;
	/**
	 * These nested objects are created with the response, so their own fields can be reached
	 * without a null check on the object.
	 */
	public VASResponseInfo VASResponseInfo = new VASResponseInfo();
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

	/**
	 * Slot counts are kept as strings, and each key family has its own list that starts empty.
	 * TMK, TPK, TAK and TDK share MasterSessionKeyInfo, which holds only a slot and KCV, while
	 * DUKPTKey entries also carry a KSN.
	 */
	public static class GetPEDInfoResponse {
        public String DUKPTAvailableKeySlotCount;
        public List<DUKPTKeyInfo> DUKPTKey = new ArrayList<>();
        public String MasterAvailableKeySlotCount;
        public List<MasterSessionKeyInfo> TMK = new ArrayList<>();
        public String SessionAvailableKeySlotCount;
        public List<MasterSessionKeyInfo> TPK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TAK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TDK = new ArrayList<>();
    }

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
     * Each field is tagged through ResponseField with a key equal to its name in upper case.
     */
    public static class DeviceInfo {
        @ResponseField(key = "APPNAME")
        public String AppName = "";
        @ResponseField(key = "APPVERSION")
        public String AppVersion = "";
    }

    /**
     * Has an empty body: srcResponse is not read, and no field of this instance changes.
     */
    @Override
    protected void unpack(ManageResponse srcResponse) {

    }
}
