/*
 * Holds the fields of one manage response as public, mutable values. Nested holders are created up
 * front, and the GetPEDInfoResponse group carries key-slot lists. unpack is empty, so nothing is
 * copied from the source response.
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
	 * CardHolderName through OnlinePINFlag have no initializer, so they are null until assigned.
	 * Calling isEmpty() on them without a null check throws NullPointerException.
	 */
	public String CardHolderName;
	public String ServiceCode;
	public String ContactlessTransactionPath;
	public String OnlinePINFlag;
	public String SignStatus = "";
	public String LabelSelected = "";
	/**
	 * The fields from here through DeleteSAFConfirmation also start as null, except
	 * HALOPerCardType, which starts as "".
	 */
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
	public VASResponseInfo VASResponseInfo = new VASResponseInfo();
	/**
	 * Also starts as null, unlike the holder objects around it.
	 */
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
	 * Starts as the immutable Collections.emptyList(), so adding to it throws
	 * UnsupportedOperationException. Replace the list instead.
	 */
	public List<String> CustomEncryptedData = Collections.emptyList();
	public CustomMACInfo CustomMACInfo = new CustomMACInfo();
	public String AppActivated = "";
	public String LicenseExpiry = "";

	public static class DeviceInfo {
		/**
		 * The ExtDataName annotation records "APPNAME" for this field, a name separate from the
		 * Java field name. AppVersion below is tagged the same way with "APPVERSION".
		 */
		@ExtDataName("APPNAME")
		public String AppName = "";

		@ExtDataName("APPVERSION")
		public String AppVersion = "";
	}

	/**
	 * One DUKPT key slot entry. Its strings start as "", unlike the counts in GetPEDInfoResponse.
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
	 * The available-slot counts are strings that start as null. Every key list starts as an empty,
	 * modifiable ArrayList.
	 */
	public static class GetPEDInfoResponse {
		// DUKPT Key Information Fields
		public String DUKPTAvailableKeySlotCount;
		public String AESDUKPTAvailableKeySlotCount;
		public List<DUKPTKeyInfo> DUKPTKey = new ArrayList<>();
		public List<DUKPTKeyInfo> AESDUKPTKey = new ArrayList<>();

		// Master/Session Key Information Fields
		public String MasterAvailableKeySlotCount;
		public List<MasterSessionKeyInfo> TMK = new ArrayList<>();
		public String SessionAvailableKeySlotCount;
		public List<MasterSessionKeyInfo> TPK = new ArrayList<>();
		public List<MasterSessionKeyInfo> TAK = new ArrayList<>();
		public List<MasterSessionKeyInfo> TDK = new ArrayList<>();
	}

	@Override
	protected void unpack(ManageResponse srcResponse) {}

	/**
	 * Both strings start as "".
	 */
	public static class CustomMACInfo {
		public String Data = "";
		public String KSN = "";
	}
}
