/*
 * Holds the result of a report request as public fields for callers to read. These cover result
 * and host codes, per-record transaction details, and counts and amounts per payment type and per
 * card brand. Nested objects hold additional response data, restaurant, multi-merchant, card,
 * fleet, transaction info, EMV tag, MOTO/e-commerce and AVS information. The constructor gives
 * every field except InvNum a non-null starting value. unpack is empty, so this class copies
 * nothing from another response by itself.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.AVSInformation;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MOTOECommerce;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;

public class ReportResponse extends BaseResponse<ReportResponse> {

	/**
	 * 响应码
	 */
	public String ResultCode;

	/**
	 * 响应信息
	 */
	public String ResultTxt;

	/**
	 * EDC type
	 */
	public String EDCType;

	/**
	 * 明细记录总数量
	 */
	public String TotalRecord;

	/**
	 * Current record number of the record
	 */
	public String RecordNumber;

	/**
	 * Payment type
	 */
	public String PaymentType;

	/**
	 * 原始支付方式
	 */
	public String OrigPaymentType;

	/**
	 * Host trace number
	 */
	public String HostTraceNum;

	/**
	 * Batch number for the transaction
	 */
	public String BatchNum;

	/**
	 * 授权码
	 */
	public String AuthCode;

	/**
	 * Specific response code from the host
	 */
	public String HostCode;

	/**
	 * 主机响应信息
	 */
	public String HostResponse;

	/**
	 * Extra info from the host
	 */
	public String Message;

	/**
	 * Approved amount
	 */
	public String ApprovedAmount;

	/**
	 * Remaining balance on the card
	 */
	public String RemainingBalance;

	/**
	 * Extra balance on the card
	 */
	public String ExtraBalance;

	/**
	 * 加密卡号
	 */
	public String BogusAccountNum;

	/**
	 * Card type
	 */
	public String CardType;

	/**
	 * Card verification response code
	 */
	public String CvResponse;

	/**
	 * Reference Number
	 */
	public String RefNum;

	/**
	 * Transaction identifier in the card Brand
	 */
	public String TransactionIdentifier;

	/**
	 * ECR reference number
	 */
	public String ECRRefNum;

	/**
	 * The date and time of the transaction
	 */
	public String Timestamp;

	/**
	 * Clerk ID
	 */
	public String ClerkID;

	/**
	 * Shift ID
	 */
	public String ShiftID;

	/**
	 * Fields are initialised here rather than at their declarations, so a newly added field must
	 * also be added to this list, or it stays null the way InvNum does.
	 */
	public ReportResponse(){
		this.ResultCode = "";
		this.ResultTxt = "";
		this.EDCType = "";
		this.TotalRecord = "";
		this.RecordNumber = "";
		this.PaymentType = "";
		this.OrigPaymentType = "";
		this.HostTraceNum = "";
		this.BatchNum = "";
		this.AuthCode = "";
		this.HostCode = "";
		this.HostResponse = "";
		this.Message = "";
		this.ApprovedAmount = "";
		this.RemainingBalance = "";
		this.ExtraBalance = "";
		this.BogusAccountNum = "";
		this.CardType = "";
		this.CvResponse = "";
		this.RefNum = "";
		this.TransactionIdentifier = "";
		this.ECRRefNum = "";
		this.Timestamp = "";
		this.ClerkID = "";
		this.ShiftID = "";
		this.ReportType = "";
		this.CreditCount = "";
		this.CreditAmount = "";
		this.DebitCount = "";
		this.DebitAmount = "";
		this.EBTCount = "";
		this.EBTAmount = "";
		this.GiftCount = "";
		this.GiftAmount = "";
		this.LoyaltyCount = "";
		this.LoyaltyAmount = "";
		this.CashCount = "";
		this.CashAmount = "";
		this.CHECKCount = "";
		this.CHECKAmount = "";
		this.ExtData = "";
		this.TransTotal = "";
		this.VisaAmount = "";
		this.MasterCardAmount ="";
		this.AMEXAmount ="";
		this.DinersAmount ="";
		this.DiscoverAmount ="";
		this.JCBAmount ="";
		this.enRouteAmount ="";
		this.ExtendedAmount ="";
		this.VisaCount = "";
		this.MasterCardCount ="";
		this.AMEXCount ="";
		this.DinersCount ="";
		this.DiscoverCount ="";
		this.JCBCount ="";
		this.enRouteCount ="";
		this.ExtendedCount ="";
		this.VisaFleetCount="";
		this.VisaFleetAmount="";
		this.MasterCardFleetAmount="";
		this.MasterCardFleetCount="";
		this.FleetOneAmount="";
		this.FleetOneCount="";
		this.FleetwideAmount="";
		this.FleetwideCount="";
		this.FuelmanCount="";
		this.FuelmanAmount="";
		this.GascardAmount="";
		this.GascardCount="";
		this.VoyagerAmount="";
		this.VoyagerCount="";
		this.WrightExpressAmount="";
		this.WrightExpressCount="";
		this.TransactionIntegrityClass = "";
		this.HostDetailedMessage = "";
		this.GatewayTransactionID = "";
		this.TransactionRemainingAmount = "";
		this.RetrievalReferenceNumber = "";
		this.GiftCardType = "";
		this.DebitAccountType = "";
		this.PaymentService2000 = "";
		this.AuthorizationResponse = "";
		this.IssuerResponseCode = "";
		this.ECRTransID = "";
		// Each nested object is created up front, so callers can read or set its fields without
		// first checking the container for null.
		this.AddlRspData = new AddlRspData();
		this.TORResponseInfo = new TORResponseInfo();
		this.Restaurant = new Restaurant();
		this.MultiMerchant = new MultiMerchant();
		this.CardInfo = new CardInfo();
		this.FleetCard = new FleetCard();
		this.ReportTransInfo = new ReportTransInfo();
		this.ReportEmvTag = new ReportEmvTag();
		this.MOTOECommerce = new MOTOECommerce();
		this.AVSInformation = new AVSInformation();
	}

	/**
	 * Leaves this object unchanged, whatever srcResponse holds.
	 */
	@Override
	protected void unpack(ReportResponse srcResponse) {

	}

	/**
	 * 报告类型
	 */
	public String ReportType;
	/**
	 * Counts and amounts come in pairs per payment type and are kept as text, so arithmetic needs
	 * parsing first; an empty string means the value was never filled.
	 */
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

	public String ExtData;
	/**
	 * TransTotal and the per-brand Amount and Count fields below are also text that starts as an
	 * empty string.
	 */
	public String TransTotal;
	public String VisaAmount;
	public String MasterCardAmount;
	public String AMEXAmount;
	public String DinersAmount;
	public String DiscoverAmount;
	public String JCBAmount;
	public String enRouteAmount;
	public String ExtendedAmount;
	public String VisaCount;
	public String MasterCardCount;
	public String AMEXCount;
	public String DinersCount;
	public String DiscoverCount;
	public String JCBCount;
	public String enRouteCount;
	public String ExtendedCount;
	/**
	 * InvNum is not initialised by the constructor, so it is null on a new object and, unlike its
	 * neighbours, needs a null check before use.
	 */
	public String InvNum;
	
	/**
	 * The fleet-card totals follow the same Count and Amount pairing as the brand totals above,
	 * also as text that starts empty.
	 */
	public String VisaFleetCount;
	public String VisaFleetAmount;
	public String MasterCardFleetAmount;
	public String MasterCardFleetCount;
    public String FleetOneAmount;
	public String FleetOneCount;
	public String FleetwideAmount;
	public String FleetwideCount;
	public String FuelmanCount;
	public String FuelmanAmount;
	public String GascardAmount;
	public String GascardCount;
	public String VoyagerAmount;
	public String VoyagerCount;
	public String WrightExpressAmount;
	public String WrightExpressCount;
	
	
	/**
	 * These references hold fresh objects after construction, but they are public, so any caller
	 * may replace them, including with null.
	 */
	public AddlRspData AddlRspData;
	public TORResponseInfo TORResponseInfo;
	public Restaurant Restaurant;
	public MultiMerchant MultiMerchant;
	public CardInfo CardInfo;
	public FleetCard FleetCard;
	public ReportTransInfo ReportTransInfo;
	public ReportEmvTag ReportEmvTag;
	public MOTOECommerce MOTOECommerce;
	public AVSInformation AVSInformation;
	/**
	 * These empty subclasses add no members; they give the report's transaction info and EMV tags
	 * their own types while behaving exactly like TransInfo and EmvTag.
	 */
	public static class ReportTransInfo extends TransInfo {

	}
	public static class ReportEmvTag extends EmvTag {

	}









	/**
	 * These fields and ECRTransID at the end follow the same rule as the rest: each holds an empty
	 * string after construction until filled.
	 */
	public String TransactionIntegrityClass; //交易完整性类别
	public String HostDetailedMessage; //主机详细消息

	public String GatewayTransactionID; //网关交易ID
	public String TransactionRemainingAmount; //剩余金额
	public String RetrievalReferenceNumber; //检索参考号
	public String GiftCardType; //礼品卡类型
	public String DebitAccountType; //借方账户类型
	public String PaymentService2000; //支付服务2000
	public String AuthorizationResponse; //授权反馈
	public String IssuerResponseCode; //发卡行反馈
	public String ECRTransID;
}
