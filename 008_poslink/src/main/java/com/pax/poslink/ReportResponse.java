/*
 * Plain holder for the fields of a report reply, each a public String that starts empty rather
 * than null, so callers can read or join any field without a null check even when the reply left
 * it unset.
 */
package com.pax.poslink;

/**
 * 一般查询时用到的对象 
 */
public class ReportResponse {
	public String ResultCode="";
	public String ResultTxt="";
	public String EDCType="";
	public String TotalRecord="";
	public String RecordNumber="";
	public String PaymentType="";
	public String OrigPaymentType="";
	public String HostTraceNum="";
	public String BatchNum ="";
	public String AuthCode="";
	public String HostCode="";
	public String HostResponse="";
	public String Message="";
	public String ApprovedAmount="";
	public String RemainingBalance="";
	public String ExtraBalance="";
	public String BogusAccountNum="";
	public String CardType="";
	public String CvResponse="";
	public String RefNum="" ;
	public String ECRRefNum="";
	public String Timestamp="";
	public String ClerkID="";
	public String ShiftID="";
	public String ReportType="";
	/**
	 * Totals per tender come as count and amount pairs, both kept as text rather than parsed
	 * numbers.
	 */
	public String CreditCount="";
	public String CreditAmount="";
	public String DebitCount="";
	public String DebitAmount="";
	public String EBTCount="";
	public String EBTAmount="";
	public String GiftCount="";
	public String GiftAmount="";
	public String LoyaltyCount="";
	public String LoyaltyAmount="";
	public String CashCount="";
	public String CashAmount="";
	public String CHECKCount="";
	public String CHECKAmount="";
	public String ExtData="";
	public String TransTotal="";
	/**
	 * Amounts per card brand come first, with the matching counts listed after them from VisaCount
	 * on.
	 */
	public String VisaAmount="";
	public String MasterCardAmount="";
	public String AMEXAmount="";
	public String DinersAmount="";
	public String DiscoverAmount="";
	public String JCBAmount="";
	public String enRouteAmount="";
	public String ExtendedAmount="";
	public String VisaCount="";
	public String MasterCardCount="";
	public String AMEXCount="";
	public String DinersCount="";
	public String DiscoverCount="";
	public String JCBCount="";
	public String enRouteCount="";
	public String ExtendedCount="";
}
