/*
 * Holds the results of a batch operation in public string fields, each starting as an empty string
 * rather than null, so a field the response never sets reads as empty text.
 */
package com.pax.poslink;

/**
 * Batch type to fill in
 **/

public class BatchResponse
{
	public String ResultCode = "";//6 digits
	public String ResultTxt = "";
	/**
	 * Each tender type has a count and an amount, both kept as text with no numeric parsing here.
	 */
	public String CreditCount = "";
	public String  CreditAmount = "";
	public String DebitCount = "";
	public String DebitAmount = "";
	public String EBTCount = "";
	public String EBTAmount ="";
	public String GiftCount = "";
	public String GiftAmount = "";
	public String LoyaltyCount = "";
	public String LoyaltyAmount = "";
	public String CashCount = "";
	public String CashAmount = "";
	public String CHECKCount = "";
	public String CHECKAmount ="";
	public String Timestamp = "";//Time of Host Transaction
	public String TID = "";
	public String MID = "";
	public String HostTraceNum = "";
	public String BatchNum = "";

	public String AuthCode = "";
	public String HostCode = "";
	public String HostResponse = "";
	public String Message = "";
	public String ExtData = "";

	/**
	 * The SAF figures are kept apart from the per-tender totals above.
	 */
	public String SAFTotalCount = "";
	public String SAFTotalAmount = "";
	public String SAFUploadedCount = "";
	public String SAFUploadedAmount = "";
	public String SAFFailedCount = "";
	public String SAFFailedTotal = "";
	public String SAFDeletedCount = "";

	public String BatchFailedRefNum = "";//BatchFailCount * ( RefNum,HostTraceNum, ResultCode, ResultTxt);
	/**
	 * Number of failed entries packed into BatchFailedRefNum, in the format noted there.
	 */
	public String BatchFailedCount = "";
}
