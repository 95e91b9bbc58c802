/*
 * Holds the parsed reply to a management command as public string fields, plus nested groups for
 * device info, PED key slots, VAS data and multi-merchant data. MultipleUnpacker creates one
 * instance for each reply whose command starts with "A" and hands it to ManageUnpacker.unpack
 * along with the data folder and the request's signature save path. If that unpack fails, the
 * instance is dropped and a null entry goes into the response list instead.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.model.ExtDataName;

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
    public String OSVersion="";
    public String MacAddress="";
    public String LinesPerScreen="";
    public String CharsPerLine="";
    public String CardInsertStatus="";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String EncryptionTransmissionBlock = "";
    public String PinBypassStatus = "";
    public String CVVCode = "";
    public String ZipCode = "";
    /**
     * This field and the other strings declared without an initializer start as null, not empty,
     * so read them with a null check.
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
     * Nested groups are created with the response, so their fields can be read on a fresh instance
     * without a null check on the group.
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public String ResultData;
    public MultiMerchant MultiMerchant = new MultiMerchant();

    public DeviceInfo DeviceInfo = new DeviceInfo();

    /**
     * One DUKPT key slot, listed in GetPEDInfoResponse.DUKPTKey; unlike the master and session
     * entries it also carries a KSN.
     */
    public static class DUKPTKeyInfo {
        public String KeySlot = "";
        public String KSN = "";
        public String KCV = "";
    }

    public GetPEDInfoResponse GetPEDInfoResponse = new GetPEDInfoResponse();

    /**
     * Slot counts are kept as strings, and every key list starts empty rather than null.
     */
    public static class GetPEDInfoResponse {
        public String DUKPTAvailableKeySlotCount;
        public List<DUKPTKeyInfo> DUKPTKey = new ArrayList<>();
        public String MasterAvailableKeySlotCount;
        public List<MasterSessionKeyInfo> TMK = new ArrayList<>();
        public String SessionAvailableKeySlotCount;
        /**
         * TPK, TAK and TDK reuse MasterSessionKeyInfo, so each entry holds only a slot and a KCV.
         */
        public List<MasterSessionKeyInfo> TPK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TAK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TDK = new ArrayList<>();
    }

    public static class MasterSessionKeyInfo{
        public String KeySlot = "";
        public String KCV = "";
    }
    public String Cvm = "";
    public String TxnResult = "";
    public String TxnPath = "";
    public String IssuerScriptResults = "";
    public String Touchscreen = "";

    /**
     * The override ignores srcResponse and changes no field of this response.
     */
    @Override
    protected void unpack(ManageResponse srcResponse) {

    }

    /**
     * Each field carries the ExtData name given in its annotation: APPNAME and APPVERSION.
     */
    public static class DeviceInfo{
        @ExtDataName("APPNAME")
        public String AppName = "";
        @ExtDataName("APPVERSION")
        public String AppVersion = "";
    }
}
