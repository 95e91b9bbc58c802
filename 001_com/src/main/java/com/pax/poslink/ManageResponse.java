/*
 * A plain mutable record of public string fields, one per result item, with no behaviour of its
 * own; callers read and write the fields directly.
 */
package com.pax.poslink;

public class ManageResponse {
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
    public String PrimaryFirmVersion = "";
    public String MacAddress = "";
    public String LinesPerScreen = "";
    public String CharsPerLine = "";
    public String Status = "";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String EncryptionTransmissionBlock = "";
    public String PinBypassStatus = "";
    public String CVVCode = "";
    public String ZipCode = "";
    /**
     * These four fields have no initializer and so start as null, unlike the empty-string defaults
     * above, so a reader must check them for null before calling string methods on them.
     */
    public String CardHolderName;
    public String ServiceCode;
    public String ContactlessTransactionPath;
    public String OnlinePINFlag;
    /**
     * Starts as "0" rather than empty, so an unfilled response still carries a value here.
     */
    public String SignStatus="0";
    public String LabelSelected="";

    public ManageResponse() {
    }

  }
