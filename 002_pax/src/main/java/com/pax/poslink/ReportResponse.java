/*
 * Holds the values of a report reply as public fields that callers read and write directly. Every
 * String field except InvNum starts as an empty string, and every nested entity is created when
 * the object is constructed, so a fresh instance holds no nulls apart from InvNum. Counts and
 * amounts are kept as text, and nothing in this class parses, totals or checks them.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;

/**
 * Response of report transaction
 */

public class ReportResponse extends BaseResponse<ReportResponse> {
    /**
     * The Result code.
     */
    public String ResultCode = "";
    /**
     * The Result txt.
     */
    public String ResultTxt = "";
    /**
     * The Edc type.
     */
    public String EDCType = "";

    /**
     * Record counters are stored as text like the other fields; nothing here parses them, so a
     * value that is not a number is kept exactly as it was set.
     */
    public String TotalRecord = "";
    public String RecordNumber = "";

    /**
     * The Payment type.
     */
    public String PaymentType = "";

    /**
     * The Orig payment type.
     */
    public String OrigPaymentType = "";
    /**
     * The Host trace num.
     */
    public String HostTraceNum = "";
    /**
     * The Batch num.
     */
    public String BatchNum = "";
    /**
     * The Auth code.
     */
    public String AuthCode = "";
    /**
     * The Host code.
     */
    public String HostCode = "";
    /**
     * The Host response.
     */
    public String HostResponse = "";
    /**
     * The Message.
     */
    public String Message = "";
    /**
     * The Approved amount.
     */
    public String ApprovedAmount = "";
    /**
     * The Remaining balance.
     */
    public String RemainingBalance = "";
    /**
     * The Extra balance.
     */
    public String ExtraBalance = "";
    /**
     * The Bogus account num.
     */
    public String BogusAccountNum = "";
    /**
     * The Card type.
     */
    public String CardType = "";
    /**
     * The Cv response.
     */
    public String CvResponse = "";
    /**
     * The Ref num.
     */
    public String RefNum = "";
    /**
     * The Transaction identifier.
     */
    public String TransactionIdentifier = "";

    /**
     * A plain String with an empty default, like its neighbours; this class attaches no format or
     * length rule to it.
     */
    public String ECRRefNum = "";

    /**
     * The Timestamp.
     */
    public String Timestamp = "";

    public String ClerkID = "";

    public String ShiftID = "";

    public String ReportType = "";

    /**
     * Each count and amount below is a separate String, so this class does not keep a count
     * consistent with its amount; any arithmetic on them needs parsing by the caller, which must
     * handle the empty default.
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

    /**
     * Unlike every other String field here, InvNum has no initializer and starts as null, so
     * readers must check for null before calling methods on it.
     */
    public String InvNum;

    public String TransactionIntegrityClass = "";
    public String HostDetailedMessage = "";
    public String GatewayTransactionID = "";
    public String TransactionRemainingAmount = "";
    public String RetrievalReferenceNumber = "";
    public String GiftCardType = "";
    public String DebitAccountType = "";
    public String PaymentService2000 = "";
    public String AuthorizationResponse = "";
    public String IssuerResponseCode = "";

    /**
     * Each nested object is built once per response instance, so each starts non-null; because
     * these fields are public and not final, a caller can still replace them, including with null.
     */
    public AddlRspData AddlRspData = new AddlRspData();

    public TORResponseInfo TORResponseInfo = new TORResponseInfo();

    public Restaurant Restaurant = new Restaurant();

    public MultiMerchant MultiMerchant = new MultiMerchant();

    public CardInfo CardInfo = new CardInfo();

    public FleetCard FleetCard = new FleetCard();

    public ReportTransInfo ReportTransInfo = new ReportTransInfo();

    public ReportEmvTag ReportEmvTag = new ReportEmvTag();

    public com.pax.poslink.entity.MOTOECommerce MOTOECommerce = new com.pax.poslink.entity.MOTOECommerce();

    public com.pax.poslink.entity.AVSInformation AVSInformation = new com.pax.poslink.entity.AVSInformation();

    @Override
    protected void unpack(ReportResponse report) {
    }

    /**
     * An empty subclass that inherits all of TransInfo's members unchanged and only gives the
     * report its own nested type name.
     */
    public static class ReportTransInfo extends TransInfo {
    }

    /**
     * Follows the same pattern as ReportTransInfo, inheriting every member of EmvTag without
     * adding or overriding any.
     */
    public static class ReportEmvTag extends EmvTag {
    }

}
