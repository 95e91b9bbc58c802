/*
 * Holds the result of a batch operation: result code and text, a count and amount per payment kind
 * (credit, debit, EBT, gift, loyalty, cash, check), host and terminal identifiers, and free-form
 * messages and extra data. Every value, counts and amounts included, is kept as a string.
 */
package com.pax.poslink;

public class BatchResponse {
	public String ResultCode;
	public String ResultTxt;
	public String CreditCount;
	public String CreditAmount;
	public String DebitCount;
	public String DebitAmount;
	public String EBTCount;
	public String EBTAmount;
	public String GiftCount;
	public String GiftAmount;
	public String LoyaltyCount;
	public String LoyaltyAmount;
	public String CashCount;
	public String CashAmount;
	public String CHECKCount;
	public String CHECKAmount;
	public String Timestamp;
	public String TID;
	public String MID;
	public String HostTraceNum;
	public String BatchNum;
	public String AuthCode;
	public String HostCode;
	public String HostResponse;
	public String Message;
	public String ExtData;

	/**
	 * Starts every field as an empty string rather than null, so callers can read any field
	 * without a null check even when the response did not supply it.
	 */
	public BatchResponse(){
		ResultCode = "";
		ResultTxt = "";
		CreditCount = "";
		CreditAmount = "";
		DebitCount = "";
		DebitAmount = "";
		EBTCount = "";
		EBTAmount = "";
		GiftCount = "";
		GiftAmount = "";
		LoyaltyCount = "";
		LoyaltyAmount = "";
		CashCount = "";
		CashAmount = "";
		CHECKCount = "";
		CHECKAmount = "";
		Timestamp = "";
		TID = "";
		MID = "";
		HostTraceNum = "";
		BatchNum = "";
		AuthCode = "";
		HostCode = "";
		HostResponse = "";
		Message = "";
		ExtData = "";
	}
}
