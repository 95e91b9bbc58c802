/*
 * Holds the fields of a report reply as public, mutable members: general result data, per-tender
 * and per-card-brand counts and amounts, fleet card totals, and nested entity objects. Every
 * string field except InvNum starts as an empty string and every entity field starts as a new
 * instance, so a freshly built response holds no null members other than InvNum.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.TransInfo;

/**
 * report response message
 */
public class ReportResponse extends BaseResponse<ReportResponse> {
    public String ResultCode = "";//result code
    public String ResultTxt = "";//result text
    public String EDCType = "";
    /**
     * TotalRecord and RecordNumber are held as strings like every count in this class, so any
     * arithmetic on them needs parsing first.
     */
    public String TotalRecord = "";
    public String RecordNumber = "";
    public String PaymentType = "";
    public String OrigPaymentType = "";
    public String HostTraceNum = "";
    public String BatchNum = "";
    public String AuthCode = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";
    public String ApprovedAmount = "";
    public String RemainingBalance = "";
    public String ExtraBalance = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String CvResponse = "";
    public String RefNum = "";
    public String TransactionIdentifier = "";
    public String ECRRefNum = "";
    public String Timestamp = "";
    public String ClerkID = "";
    public String ShiftID = "";
    public String ReportType = "";
    /**
     * Counts and amounts come in Count/Amount pairs per tender type, all as strings; an unset pair
     * reads as two empty strings, not as zero.
     */
    public String CreditCount = "";
    public String CreditAmount = "";
    public String DebitCount = "";
    public String DebitAmount = "";
    public String EBTCount = "";
    public String EBTAmount = "";
    public String GiftCount = "";
    public String GiftAmount = "";
    public String LoyaltyCount = "";
    public String LoyaltyAmount = "";
    public String CashCount = "";
    public String CashAmount = "";
    public String CHECKCount = "";
    public String CHECKAmount = "";
    public String ExtData = "";
    public String TransTotal = "";
    /**
     * Per-brand amounts are listed first, and their matching counts follow below in the same brand
     * order.
     */
    public String VisaAmount = "";
    public String MasterCardAmount = "";
    public String AMEXAmount = "";
    public String DinersAmount = "";
    public String DiscoverAmount = "";
    public String JCBAmount = "";
    public String enRouteAmount = "";
    public String ExtendedAmount = "";
    public String VisaCount = "";
    public String MasterCardCount = "";
    public String AMEXCount = "";
    public String DinersCount = "";
    public String DiscoverCount = "";
    public String JCBCount = "";
    public String enRouteCount = "";
    public String ExtendedCount = "";

    /**
     * Fleet card totals do not keep a fixed Count-then-Amount order (VisaFleet puts Count first,
     * MasterCardFleet puts Amount first), so match these fields by name, not by position.
     */
    public String VisaFleetCount = "";
    public String VisaFleetAmount = "";
    public String MasterCardFleetAmount = "";
    public String MasterCardFleetCount = "";
    public String FleetOneAmount = "";
    public String FleetOneCount = "";
    public String FleetwideAmount = "";
    public String FleetwideCount = "";
    public String FuelmanCount = "";
    public String FuelmanAmount = "";
    public String GascardAmount = "";
    public String GascardCount = "";

    public String VoyagerAmount = "";
    public String VoyagerCount = "";
    public String WrightExpressAmount = "";
    public String WrightExpressCount = "";

    // InvNum (Invoice Number)
    public String InvNum;
    public String TransactionIntegrityClass = "";
    public String HostDetailedMessage = "";
    public String GatewayTransactionID= "";
    public String TransactionRemainingAmount= "";
    public String RetrievalReferenceNumber= "";
    public String GiftCardType= "";
    public String DebitAccountType = "";

    /**
     * Adds no members to TransInfo; it only gives the report response its own nested type for the
     * ReportTransInfo field below.
     */
    public static class ReportTransInfo extends TransInfo {
    }

    /**
     * Adds no members to EmvTag; it only gives the report response its own nested type for the
     * ReportEmvTag field below.
     */
    public static class ReportEmvTag extends EmvTag {

    }

    @Override
    protected void unpack(ReportResponse srcResponse){

    }
    /**
     * Each nested entity is created together with the response, so its members can be reached even
     * if nothing has filled it.
     */
    public AddlRspData AddlRspData = new AddlRspData();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    public com.pax.poslink.entity.Restaurant Restaurant = new com.pax.poslink.entity.Restaurant();
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();
    public com.pax.poslink.entity.CardInfo CardInfo = new com.pax.poslink.entity.CardInfo();
    public com.pax.poslink.entity.FleetCard FleetCard = new com.pax.poslink.entity.FleetCard();
    public com.pax.poslink.entity.MOTOECommerce MOTOECommerce = new com.pax.poslink.entity.MOTOECommerce();
    public com.pax.poslink.entity.AVSInformation AVSInformation = new com.pax.poslink.entity.AVSInformation();
    public ReportTransInfo ReportTransInfo = new ReportTransInfo();
    public ReportEmvTag ReportEmvTag = new ReportEmvTag();
}
