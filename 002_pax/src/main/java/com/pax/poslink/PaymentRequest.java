/*
 * Holds the caller's input for a payment: tender and transaction type codes, amounts and
 * references as strings, and nested groups for commercial card, host gateway, transaction
 * behavior, original transaction and lodging data. Restaurant, FleetCard and MultiMerchant come
 * from the entity package. Every nested group is created with the request, so callers fill in
 * subfields directly. A commercial card line item can render itself as one delimited string:
 * fields are split by the record separator, and its tax details are comma-separated records joined
 * by "|". ParseTenderType and ParseTransType map names to int codes, and pack returns this
 * instance unchanged.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.ResponseField;

import java.util.ArrayList;
import java.util.List;

public class PaymentRequest extends BaseRequest<PaymentRequest> {
    /**
     * -1 is the unset value and also ParseTenderType's result when no name matches; a match gives
     * a 0-based table index.
     */
    public int TenderType = -1;
    public int TransType = -1;
    public String Amount = "";
    public String CashBackAmt = "";
    public String ClerkID = "";
    public String Zip = "";
    public String TipAmt = "";
    public String TaxAmt = "";
    public String Street = "";
    public String Street2 = "";
    public String SurchargeAmt = "";
    /**
     * The fields marked deprecated still start empty, but any use of them draws a compiler
     * warning.
     */
    @Deprecated
    public String ServerID = "";
    @Deprecated
    public String AutoSubmit = "";
    @Deprecated
    public String PONum = "";
    public String OrigRefNum ="";
    @Deprecated
    public String Misc3Amt = "";
    @Deprecated
    public String Misc2Amt = "";
    @Deprecated
    public String Misc1Amt = "";
    @Deprecated
    public String MerchantKey = "";
    public String InvNum = "";
    public String ECRRefNum = "";
    public String ECRTransID = "";
    public String OrigECRRefNum = "";
    public String AuthCode = "";
    public String ExtData = "";
    public String FuelAmt = "";
    /**
     * This is the only string field in the class with a non-empty default.
     */
    public String ContinuousScreen = "0";
    public String ServiceFee = "";
    public String GiftCardType = "";
    public CommercialCard CommercialCard = new CommercialCard();
    public Restaurant Restaurant = new Restaurant();
    public HostGateWay HostGateWay = new HostGateWay();
    public TransactionBehavior TransactionBehavior = new TransactionBehavior();
    public Original Original = new Original();
    public FleetCard FleetCard = new FleetCard();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public LodgingInfo LodgingInfo = new LodgingInfo();

    /**
     * Also hosts the record-building helpers: TaxDetail.toCsv, LineItemDetail.toRecordString and
     * the private joinTaxDetails that links them.
     */
    public static class CommercialCard {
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
                 * Both lists start empty and mutable. Card-level TaxDetails use the same TaxDetail
                 * type as each line item's own list.
                 */
                public List<TaxDetail> TaxDetails = new ArrayList<>();
                public String SummaryCommodityCode = "";
                public String DiscountAmount = "";
                public String FreightAmount = "";
                public String DutyAmount = "";
                public String OrderDate = "";
                public List<LineItemDetail> LineItemDetails = new ArrayList<>();
                public String ShippingCompany = "";
                public String ShippingTrackingNumber = "";
                public String AdditionalFees = "";

            public static class TaxDetail {
                        public String TaxType = "";
                        public String TaxAmount = "";
                        public String TaxRate = "";
                        public String MerChantTaxID = "";
                        public String CustomerTaxID = "";
                        public String VATInvoiceNumber = "";
                        public String AlternateTaxID = "";

                /**
                 * Concatenates the seven fields in declaration order with six commas and no
                 * quoting, so a value that contains a comma adds a field when the record is split.
                 * Empty fields keep their commas: TaxType "1", TaxAmount "100" and the rest empty
                 * give "1,100,,,,,".
                 */
                String toCsv() {
                    String recordString = "";
                    recordString = recordString + TaxType + ",";
                    recordString = recordString + TaxAmount + ",";
                    recordString = recordString + TaxRate + ",";
                    recordString = recordString + MerChantTaxID + ",";
                    recordString = recordString + CustomerTaxID + ",";
                    recordString = recordString + VATInvoiceNumber + ",";
                    recordString = recordString + AlternateTaxID;
                    return recordString;
                }
            }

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
                 * Joins the eleven fields with U+001E, the ASCII record separator, and always
                 * writes ten separators, even for empty values. The TaxDetails slot holds
                 * joinTaxDetails' output, so the inner levels use "|" and ",". For example, one
                 * tax detail with TaxType "1" and all other values empty fills that slot with
                 * "1,,,,,,".
                 */
                String toRecordString() {
                    String recordString = "";
                    String separator = "\u001e";
                    recordString = recordString + ItemSequenceNumber + separator;
                    recordString = recordString + ProductCode + separator;
                    recordString = recordString + ItemCommodityCode + separator;
                    recordString = recordString + ItemDescription + separator;
                    recordString = recordString + ItemQuantity + separator;
                    recordString = recordString + ItemMeasurementUnit + separator;
                    recordString = recordString + ItemUnitPrice + separator;
                    recordString = recordString + ItemDiscountAmount + separator;
                    recordString = recordString + ItemDiscountRate + separator;
                    // An empty TaxDetails list contributes an empty string, which leaves two
                    // separators side by side.
                    recordString = recordString + joinTaxDetails(TaxDetails) + separator;
                    recordString = recordString + LineItemTotal;
                    return recordString;
                }
            }

            // Joins the tax details' records with "|"
            private static String joinTaxDetails(List<TaxDetail> taxDetailList) {
                String joinTaxDetails = "";
                // An empty list returns "" at once, and a null list throws NullPointerException on
                // size().
                if (taxDetailList.size() < 1) {
                    return joinTaxDetails;
                }
                for (int i = 0; i < taxDetailList.size(); i++) {
                    joinTaxDetails = joinTaxDetails + taxDetailList.get(i).toCsv();
                    // The "|" goes after every record except the last, so three details give
                    // r0|r1|r2 with no trailing bar. Records are not escaped, so a "|" inside a
                    // field value reads the same as the joiner.
                    if (i != taxDetailList.size() - 1) {
                        joinTaxDetails = joinTaxDetails + "|";
                    }
                }
                return joinTaxDetails;
            }
    }

    /**
     * Each field carries a ResponseField key. Most keys are the field name in upper case, but some
     * differ, such as TokenRequestFlag under "TOKENREQUEST", StationId under "STATIONNO" and
     * TokenSerialNum under "TOKENSERIALNUMBER", so a key cannot always be derived from the field
     * name.
     */
    public static class HostGateWay {
        @ResponseField(key = "HREF")
        public String HRef = "";
        @ResponseField(key = "GATEWAYID")
        public String GatewayId = "";
        @ResponseField(key = "TOKENREQUEST")
        public String TokenRequestFlag = "";
        @ResponseField(key = "TOKEN")
        public String Token = "";
        @ResponseField(key = "CARDTYPE")
        public String CardType = "";
        @ResponseField(key = "PASSTHRUDATA")
        public String PassThruData = "";
        @ResponseField(key = "RETURNREASON")
        public String ReturnReason = "";
        @ResponseField(key = "STATIONNO")
        public String StationId = "";
        @ResponseField(key = "GLOBALUID")
        public String GlobalUid = "";
        @ResponseField(key = "CUSTOMIZEDATA1")
        public String CustomizeData1 = "";
        @ResponseField(key = "CUSTOMIZEDATA2")
        public String CustomizeData2 = "";
        @ResponseField(key = "CUSTOMIZEDATA3")
        public String CustomizeData3 = "";
        @ResponseField(key = "EWICDISCOUNTAMOUNT")
        public String EwicDiscountAmount = "";
        @ResponseField(key = "TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    /**
     * Keys here often differ from the field names, for example SignatureCaptureFlag under "SIGN"
     * and AcceptedCardType under "CARDTYPEBITMAP".
     */
    public static class TransactionBehavior {
                @ResponseField(key = "SIGN")
                public String SignatureCaptureFlag = "";
                @ResponseField(key = "TIPREQ")
                public String TipRequestFlag = "";
                @ResponseField(key = "SIGNUPLOAD")
                public String SignatureUploadFlag = "";
                @ResponseField(key = "REPORTSTATUS")
                public String StatusReportFlag = "";
                @ResponseField(key = "CARDTYPEBITMAP")
                public String AcceptedCardType = "";
                @ResponseField(key = "DISPROGPROMPTS")
                public String ProgramPromptsFlag = "";
                @ResponseField(key = "GETSIGN")
                public String SignatureAcquireFlag = "";
                @ResponseField(key = "ENTRYMODEBITMAP")
                public String EntryMode = "";
                @ResponseField(key = "RECEIPTPRINT")
                public String ReceiptPrintFlag = "";
                @ResponseField(key = "CPMODE")
                public String CardPresentMode = "";
                @ResponseField(key = "DEBITNETWORK")
                public String DebitNetwork = "";
                @ResponseField(key = "USERLANGUAGE")
                public String UserLanguage = "";
                @ResponseField(key = "ADDLRSPDATAREQUEST")
                public String AddlRspDataFlag = "";
                @ResponseField(key = "FORCECC")
                public String ForceCC = "";
                @ResponseField(key = "FORCEFSA")
                public String ForceFsa = "";
            }

    /**
     * Each annotated key is the field name with an ORIG prefix, such as "ORIGTRANSDATE" for
     * TransDate, with BatchNumber shortened to "ORIGBATCHNUM". The last two fields carry no
     * ResponseField key.
     */
    public static class Original {
                @ResponseField(key = "ORIGTRANSDATE")
                public String TransDate = "";
                @ResponseField(key = "ORIGPAN")
                public String Pan = "";
                @ResponseField(key = "ORIGEXPIRYDATE")
                public String ExpiryDate = "";
                @ResponseField(key = "ORIGTRANSTIME")
                public String TransTime = "";
                @ResponseField(key = "ORIGSETTLEMENTDATE")
                public String SettlementDate = "";
                @ResponseField(key = "ORIGTRANSTYPE")
                public String TransType = "";
                @ResponseField(key = "ORIGAMOUNT")
                public String Amount = "";
                @ResponseField(key = "ORIGBATCHNUM")
                public String BatchNumber = "";
                @ResponseField(key = "ORIGTRANSID")
                public String TransId = "";
                public String PaymentService2000 = "";
                public String AuthorizationResponse = "";
    }

    /**
     * RoomRates and LodgingItems start as empty mutable lists; each element is a set of string
     * fields.
     */
    public static class LodgingInfo {
                public String RoomNumber = "";
                public String FolioNumber = "";
                public List<RoomRates> RoomRates = new ArrayList<>();
                public String ChargeType = "";
                public String NoShowFlag = "";
                public String CheckInDate = "";
                public String CheckOutDate = "";
                public String SpecialProgramCode = "";
                public String DepartureAdjustedAmount = "";
                public List<LodgingItem> LodgingItems = new ArrayList<>();

            public static class RoomRates {
                        public String StayDuration = "";
                        public String RoomRateAmount = "";
                        public String RoomRateTax = "";
            }

            public static class LodgingItem {
                        public String ItemType = "";
                        public String ItemAmount = "";
                        public String ItemCode = "";
            }
    }

    /**
     * Trims both the argument and each entry and compares them case-sensitively against
     * POSLinkCommon.TENDER_TYPES. Returns the first match's 0-based index, or -1, and a null
     * argument throws NullPointerException.
     */
    public int ParseTenderType(String TenderType) {
        for (int i = 0; i < POSLinkCommon.TENDER_TYPES.length; i++) {
            if (TenderType.trim().compareTo(POSLinkCommon.TENDER_TYPES[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Delegates to POSLinkCommon.parsePaymentTransType with the TRANS_TYPES table, the same table
     * ManageRequest.ParseTrans searches, and returns its result as is.
     */
    public int ParseTransType(String TransType) {
        return POSLinkCommon.parsePaymentTransType(TransType, POSLinkCommon.TRANS_TYPES);
    }

    /**
     * Returns this same instance, with no copy or conversion.
     */
    @Override
    protected PaymentRequest pack() {
        return this;
    }
}
