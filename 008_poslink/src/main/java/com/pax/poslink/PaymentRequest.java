package com.pax.poslink;

public class PaymentRequest {
	public int TenderType = -1;// Tender type
	public int TransType = -1;// transaction type
	public String Amount = "";
	public String CashBackAmt = "";// cash back amount
	public String ClerkID = "";
	public String CssPath = "";// CSS path
	public String CustomFields = "";
	public String UserID = "";
	public String PassWord = "";
	public String CustomerName = "";// Customer name
	public String Zip = "";
	public String TipAmt = "";// tip amount
	public String TaxAmt = "";
	public String Street = "";
	public String Street2 = "";
	public String SurchargeAmt = "";
	public String ServerID = "";
	public String AutoSubmit = "";// should be submit
	public String PONum = "";
	public String OrigRefNum = "";
	public String Misc3Amt = "";// Misc3Amt
	public String Misc2Amt = "";// Misc2Amt
	public String Misc1Amt = "";// Misc1Amt
	public String MerchantKey = "";// MerchantKey number
	public String InvNum = "";// Invoice number
	public String ECRRefNum = "";// ECR reference num
	public String ECRTransID = "";// ECR Transaction ID
	public String AuthCode = "";// Authorization code
	public String ExtData = "";// Extended data
	public String FuelAmt = "";// Fuel Amount

	public int ParseTenderType(String type) {
		int i = 0;
		for (i = 0; i < common.slTrend.length; i++) {
			if (type.trim().compareTo(common.slTrend[i].trim()) == 0) {

				return i;
			}
		}
		return -1;
	}

	public int ParseTransType(String type) {
		int i = 0;
		for (i = 0; i < common.slTrans.length; i++) {
			if (type.trim().compareTo(common.slTrans[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

}
