package com.pax.poslink;

public class ManageResponse {
	public String ResultCode = "";
	public String ResultTxt = "";
	public String SN = "";// S/N could be returned for some kind of PAX terminal.
	public String VarValue = "";// This is the value chosen as variant name.
	public String VarValue1 = "";// This is the value chosen as variant name.
	public String VarValue2 = "";// This is the value chosen as variant name.
	public String VarValue3 = "";// This is the value chosen as variant name.
	public String VarValue4 = "";// This is the value chosen as variant name.
	public String ButtonNum = "";// This returns the button number that was pressed.
	public String SigFileName = "";// This is the name of the image captured that was generated from signature.
									// (example "aa.png")
	public String PinBlock = "";// Pin block
	public String KSN = "";// Key serial number.
	public String EntryMode = "";// Entry mode.
	public String Track1Data = "";// Track 1 data.
	public String Track2Data = "";// Track 2 data.
	public String Track3Data = "";// Track 3 data.
	public String PAN = "";// Encrypted PAN.
	public String ExpiryDate = "";// Encrypted expiry date.
	public String QRCode = "";// Barcode data.
	public String Text = "";// This is the text to be displayed as the message.
	public String EMVData = "";// it is the EMV data.
	public String ExtData = "";// Extended transaction data
	public String AuthorizationResult = "";// Authorization result.
	public String SignatureFlag = "";// It will return 1 for amount less than floor limit.
	public String TagList = "";// Retrieve tags information according to the tag list set in
								// EMVIsoSwipe\Contact.
	public String ModelName = "";// Model name
	public String PrimaryFirmVersion = "";
	public String MacAddress = "";
	public String LinesPerScreen = "";
	public String CharsPerLine = "";

}
