/*
 * Describes one payment transaction request as public fields that callers fill in directly.
 * Top-level amounts and identifiers are strings that default to empty, while the tender and
 * transaction types are int codes that default to -1. Nested objects hold commercial card,
 * restaurant, host gateway, behavior flag, original transaction, fleet, multi-merchant, lodging,
 * auto rental and host credential details. The two Parse methods turn text names into the int
 * codes using tables in POSLinkCommon, and pack returns the same instance without transforming any
 * field. Commercial card tax details and line items are flattened into delimited strings by their
 * toFieldString methods.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.List;

/**
 * class used to do payment transaction, it also contains sub-items which are used to describe extra info about the payment transaction and may be needed
 */
public class PaymentRequest extends BaseRequest<PaymentRequest>
{
    /**
     * Tender Type
     */
    public int TenderType = -1;

    /**
     * Trans Type
     */
    public int TransType = -1;
    /**
     * Transaction Amount
     */
    public String Amount = "";
    /**
     * Cash Back Amount
     */
    public String CashBackAmt = "";
    /**
     * Clerk ID
     */
    public String ClerkID = "";
    public String Zip = "";
    /**
     * Tip Amount
     */
    public String TipAmt = "";
    /**
     * Tax Amount
     */
    public String TaxAmt = "";
    public String Street = "";
    public String Street2 = "";
    /**
     * Surcharge Amount
     */
    public String SurchargeAmt = "";
    /**
     * Server ID
     */
    @Deprecated public String ServerID = "";
    @Deprecated public String AutoSubmit = "";
    /**
     * Purchase Order (PO) Number
     */
    @Deprecated public String PONum = "";
    public String OrigRefNum = "";
    @Deprecated public String Misc3Amt = "";
    @Deprecated public String Misc2Amt = "";
    @Deprecated public String Misc1Amt = "";
    @Deprecated public String MerchantKey = "";
    /**
     * Invoice number.
     */
    public String InvNum = "";
    /**
     * ECR Reference Number.
     */
    public String ECRRefNum = "";
    public String ECRTransID = "";
    public String OrigECRRefNum = "";
    public String AuthCode = "";
    /**
     * Extended data.
     */
    public String ExtData = "";
    /**
     * Fuel Amount
     */
    public String FuelAmt = "";
    /**
     * Continuous screen flag. Default : “0”
     */
    public String ContinuousScreen = "0";
    /**
     * Service fee
     */
    public String ServiceFee = "";
    /**
     * Card type of GIFT tender.
     */
    public String GiftCardType = "";
    /**
     * commercial card info
     */
    public CommercialCard CommercialCard = new CommercialCard();
    /**
     * restaurant info
     */
    public Restaurant Restaurant = new Restaurant();
    /**
     * Like CommercialCard and Restaurant above, these nested objects are created along with the
     * request. Each request therefore owns its own instances, and callers can set a nested field
     * such as Original.Pan without a null check. Each field has the same name as its type.
     */
    public HostGateWay HostGateWay = new HostGateWay();
    public TransactionBehavior TransactionBehavior = new TransactionBehavior();
    public Original Original = new Original();
    public FleetCard FleetCard = new FleetCard();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public LodgingInfo LodgingInfo = new LodgingInfo();
    public AutoRentalInfo AutoRentalInfo = new AutoRentalInfo();
    public String CVVBypassReason = "";
    public String GiftTenderType = "";
    public String OrigTraceNum = "";
    public HostCredentialInformation HostCredentialInformation = new HostCredentialInformation();

    public String PayloadData = "";

    /**
     * Returns this instance unchanged; no field is converted or copied here.
     */
    @Override
    protected PaymentRequest pack() {
        return this;
    }

    /**
     * parse TenderType value
     * @param stype TenderType value
     * @return parsed TenderType value
     */
    public int ParseTenderType(String stype) {
        // Scans the table linearly and compares the trimmed input with each trimmed entry,
        // case-sensitively through compareTo. The first exact match's index becomes the code, so
        // input with surrounding spaces matches the same entry as its trimmed form. stype must be
        // non-null because trim is called on it.
        for (int i = 0; i < POSLinkCommon.tenderTypes.length; i++) {
            if (stype.trim().compareTo(POSLinkCommon.tenderTypes[i].trim()) == 0) {
                return i;
            }
        }
        // No match returns -1, the same value as the unset default of TenderType.
        return -1;
    }

    /**
     * parse TransType value
     * @param stype TransType value
     * @return parsed TransType value
     */
    public int ParseTransType(String stype) {
        // Delegates to POSLinkCommon with the payment-specific table, so the matching rules for
        // transaction types live there rather than here.
        return POSLinkCommon.parsePaymentTransType(stype, POSLinkCommon.paymentTransTypes);
    }

    /**
     * an instance to hold Commercial Card details. All pack-needed data members are public, thus getters/setters are omitted
     */
    public static class CommercialCard
    {
        public String PONumber = "";
        public String CustomerCode = "";
        public String TaxExempt = "";
        public String TaxExemptID = "";
        public String MerchantTaxID = "";
        public String DestinationZipCode = "";
        public String ProductDescription = "";
        public String ShipFromZipCode = "";
        public String DestinationCountryCode = "";
        /**
         * The list starts empty; each LineItemDetail keeps its own separate TaxDetails list.
         */
        public List<TaxDetail> TaxDetails = new ArrayList<>();
        public String SummaryCommodityCode = "";
        public String DiscountAmount = "";
        public String FreightAmount = "";
        public String DutyAmount = "";
        public String OrderDate = "";
        /**
         * Starts empty; entries are serialized one at a time by LineItemDetail.toFieldString.
         */
        public List<LineItemDetail> LineItemDetails = new ArrayList<>();
        public String ShippingCompany = "";
        public String ShippingTrackingNumber = "";
        public String AdditionalFees = "";

        /**
         * Joins each tax detail's comma-separated string, putting a pipe between entries and none
         * after the last. An empty list gives "", one entry gives its own string, and three
         * entries give "a|b|c". The list must be non-null. LineItemDetail.toFieldString calls this
         * for its tenth value.
         */
        private static String joinTaxDetails(List<TaxDetail> taxes) {
            if (taxes.size() < 1)
                return "";

            String result = "";
            for (int i = 0; i < taxes.size(); i++) {
                result += taxes.get(i).toFieldString();
                // The index check keeps a pipe from trailing the last entry.
                if (i != taxes.size()-1)
                    result += "|";  // pipe delimiter
            }

            return result;
        }

        /**
         * One tax entry; toFieldString turns its seven values into a single comma-separated
         * string.
         */
        public static class TaxDetail {
            public String TaxType = "";
            public String TaxAmount = "";
            public String TaxRate = "";
            public String MerChantTaxID = "";
            public String CustomerTaxID = "";
            public String VATInvoiceNumber = "";
            public String AlternateTaxID = "";

            /**
             * Emits the seven fields in declaration order with six commas between them, so
             * positions stay fixed even when values are empty; an all-empty detail yields
             * ",,,,,,". A value that itself contains a comma cannot be told apart from a delimiter
             * in the result.
             */
            String toFieldString() {
                String r = "";
                r += TaxType; r += ","; // comma delimiter
                r += TaxAmount; r += ",";
                r += TaxRate; r += ",";
                r += MerChantTaxID; r += ",";
                r += CustomerTaxID; r += ",";
                r += VATInvoiceNumber; r += ",";
                r += AlternateTaxID;
                return r;
            }
        }

        /**
         * One purchased item; its own TaxDetails list is serialized inside the item's string.
         */
        public static class LineItemDetail {
            public String ItemSequenceNumber = "";
            public String ProductCode = "";
            public String ItemCommodityCode = "";
            public String ItemDescription = "";
            public String ItemQuantity = "";
            public String ItemMeasurementUnit = "";
            public String ItemUnitPrice = "";
            public String ItemDiscountAmount = "";
            public String ItemDiscountRate = "";
            public List<TaxDetail> TaxDetails = new ArrayList<>();
            public String LineItemTotal = "";

            /**
             * Joins eleven values with the U+001E character, giving ten separators. The tenth
             * value is this item's tax list, already joined with pipes and commas, so three
             * nesting levels use three different delimiters. With a single tax, for example, the
             * tenth value looks like "t,a,r,m,c,v,x".
             */
            String toFieldString() {
                String r = "";

                r += ItemSequenceNumber; r+= "\u001e";
                r += ProductCode; r+= "\u001e";
                r += ItemCommodityCode; r+= "\u001e";
                r += ItemDescription; r+= "\u001e";
                r += ItemQuantity; r+= "\u001e";
                r += ItemMeasurementUnit; r+= "\u001e";
                r += ItemUnitPrice; r+= "\u001e";
                r += ItemDiscountAmount; r+= "\u001e";
                r += ItemDiscountRate; r+= "\u001e";
                r += joinTaxDetails(TaxDetails); r+= "\u001e";
                r += LineItemTotal;

                return r;
            }
        }
    }

    public static class HostGateWay {
        @ExtDataName("HREF") public String HRef = "";
        @ExtDataName("GATEWAYID") public String GatewayId = "";
        @ExtDataName("TOKENREQUEST") public String TokenRequestFlag = "";
        @ExtDataName("TOKEN") public String Token = "";
        @ExtDataName("CARDTYPE") public String CardType = "";
        @ExtDataName("PASSTHRUDATA") public String PassThruData = "";
        @ExtDataName("RETURNREASON") public String ReturnReason = "";
        @ExtDataName("STATIONNO") public String StationId = "";
        @ExtDataName("GLOBALUID") public String GlobalUid = "";
        @ExtDataName("CUSTOMIZEDATA1") public String CustomizeData1 = "";
        @ExtDataName("CUSTOMIZEDATA2") public String CustomizeData2 = "";
        @ExtDataName("CUSTOMIZEDATA3") public String CustomizeData3 = "";
        @ExtDataName("EWICDISCOUNTAMOUNT") public String EwicDiscountAmount = "";
        @ExtDataName("TOKENSERIALNUMBER") public String TokenSerialNum = "";
        @ExtDataName("STATEMENTDESCRIPTOR") public String StatementDescriptor = "";
    }

    public static class TransactionBehavior {
        @ExtDataName("SIGN") public String SignatureCaptureFlag = "";
        @ExtDataName("TIPREQ") public String TipRequestFlag = "";
        @ExtDataName("SIGNUPLOAD") public String SignatureUploadFlag = "";
        /**
         * Request status report for this transaction.
         */
        @ExtDataName("REPORTSTATUS") public String StatusReportFlag = "";
        /**
         * Accepted card type bitmap.
         */
        @ExtDataName("CARDTYPEBITMAP") public String AcceptedCardType = "";
        /**
         * Display program prompts.
         */
        @ExtDataName("DISPROGPROMPTS") public String ProgramPromptsFlag = "";
        /**
         * Get Signature.
         */
        @ExtDataName("GETSIGN") public String SignatureAcquireFlag = "";
        /**
         * Entry mode bitmap.
         */
        @ExtDataName("ENTRYMODEBITMAP") public String EntryMode = "";
        /**
         * Receipt print flag.
         */
        @ExtDataName("RECEIPTPRINT") public String ReceiptPrintFlag = "";
        /**
         * Card present mode.
         */
        @ExtDataName("CPMODE") public String CardPresentMode = "";
        /**
         * Debit network.
         */
        @ExtDataName("DEBITNETWORK") public String DebitNetwork = "";
        /**
         * User display language.
         */
        @ExtDataName("USERLANGUAGE") public String UserLanguage = "";

        @ExtDataName("ADDLRSPDATAREQUEST") public String AddlRspDataFlag = "";

        @ExtDataName("FORCECC") public String ForceCC = "";
        @ExtDataName("FORCEFSA") public String ForceFsa = "";
        /**
         * Accessibility Pinpad flag
         */
        @ExtDataName("ACCESSIBILITYPINPAD") public String AccessibilityPinPad = "";
        /**
         * Duplicate flag
         */
        public String ForceDuplicate = "";
        /**
         * Disable Transaction Prompt
         */
        @ExtDataName("DISTRANSPROMPTS") public String DistransPrompts = "";
        /**
         * COF-related.
         */
        @ExtDataName("COFINDICATOR") public String CoFIndicator = "";
        @ExtDataName("COFINITIATOR") public String CoFInitiator = "";
        @ExtDataName("GIFTCARDINDICATOR") public String GiftCardIndicator = "";
    }

    public static class Original
    {
        @ExtDataName("ORIGTRANSDATE") public String TransDate = "";
        @ExtDataName("ORIGPAN") public String Pan = "";
        @ExtDataName("ORIGEXPIRYDATE") public String ExpiryDate = "";
        @ExtDataName("ORIGTRANSTIME") public String TransTime = "";
        @ExtDataName("ORIGSETTLEMENTDATE") public String SettlementDate = "";
        @ExtDataName("ORIGTRANSTYPE") public String TransType = "";
        @ExtDataName("ORIGAMOUNT") public String Amount = "";
        @ExtDataName("ORIGBATCHNUM") public String BatchNumber = "";

        /**
         * Original Host Transaction ID.
         */
        @Deprecated @ExtDataName("ORIGTRANSID") public String TransId = "";
        public String PaymentService2000 = "";
        public String AuthorizationResponse = "";
        public String TransactionIdentifier = "";
    }

    /**
     * Both lists start empty. RoomRates and LodgingItem describe the individual entries those
     * lists hold.
     */
    public static class LodgingInfo
    {
        public String RoomNumber = "";
        public String FolioNumber = "";
        /**
         * The field has the same name as its element type, RoomRates.
         */
        public List<RoomRates> RoomRates = new ArrayList<>();
        public String ChargeType = "";
        public String NoShowFlag = "";
        public String CheckInDate = "";
        public String CheckOutDate = "";
        public String SpecialProgramCode = "";
        public String DepartureAdjustedAmount = "";
        public List<LodgingItem> LodgingItems = new ArrayList<>();

        public static class LodgingItem{
            public String ItemType = "";
            public String ItemAmount = "";
            public String ItemCode = "";
        }
        public static class RoomRates{
            public String StayDuration = "";
            public String RoomRateAmount = "";
            public String RoomRateTax = "";
        }
    }

    /**
     * ExtraChargesAmount is a separate string; nothing in this class sums ExtraChargeItems into
     * it.
     */
    public static class AutoRentalInfo
    {
        public String AgreementNumber = "";
        public String DailyRate = "";
        public String RentalDuration = "";
        public String InsuranceAmount = "";
        public String AllocatedMiles = "";
        public String MileRate = "";
        public String Name = "";
        public String DriverLicenseNumber = "";
        public String RentalProgramType = "";
        public String PickupLocationName = "";
        public String PickupCity = "";
        public String PickupState = "";
        public String PickupCountryCode = "";
        public String PickupDatetime = "";
        public String ReturnLocation = "";
        public String ReturnCity = "";
        public String ReturnState = "";
        public String ReturnCountryCode = "";
        public String ReturnDatetime = "";
        public String TotalMiles = "";
        public String CustomerTaxID = "";
        public String VehicleClassID = "";
        public List<ExtraChargeItem> ExtraChargeItems = new ArrayList<>();
        public String ExtraChargesAmount = "";

        public static class ExtraChargeItem{
            public String ItemType = "";
            public String ExtraChargeAmount = "";
        }
    }

    /**
     * Three plain string fields, all empty by default, with no encoding applied in this class.
     */
    public static class HostCredentialInformation
    {
        public String MID = "";//Merchant ID
        public String ServiceUser = "";
        public String ServicePassword = "";
    }
}
