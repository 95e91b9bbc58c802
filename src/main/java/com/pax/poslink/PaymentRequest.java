package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.List;

public class PaymentRequest extends BaseRequest<PaymentRequest> {
    /**
     * Indicates the tender type.
     * Please use POSLinkCommon.slTrend to set.
     */
    public int TenderType = -1;
    /**
     * Indicates the transaction type.
     * Please use POSLinkCommon.slTrans to set.
     */
    public int TransType = -1;
    /**
     * (Optional) Amount of transaction. The amount is expressed in the minor unit of the currency.
     * For example, for US$10.95 the value should be 1095.
     */
    public String Amount = "";
    /**
     * (Optional) Cash Back amount. The cash back is expressed in the minor unit of the currency.
     * For example, for US$3.50 the value should be 350.
     * A value of zero (0) can be used.
     */
    public String CashBackAmt = "";
    /**
     * Merchant-defined identification code for cashier.
     * If this field is not present, a clerk ID prompt will display.
     */
    public String ClerkID = "";
    /**
     * A numeric value representing the cardholder billing address zip code, used for AVS verification.
     */
    public String Zip = "";
    /**
     * (Optional) Tip amount of transaction. The tip is expressed in the minor unit of the currency.
     * For example, for US$3.50 the value should be 350.
     * If a non-zero value is set, the tip prompt will be bypassed.
     */
    public String TipAmt = "";
    /**
     * (Optional) Tax amount of transaction. The tax is expressed in the minor unit of the currency.
     * For example, for US$2.15 the value should be 215.
     */
    public String TaxAmt = "";
    /**
     * A numeric value representing the cardholder billing address for AVS verification
     */
    public String Street = "";
    /**
     * A numeric value representing the cardholder billing street address second line.
     */
    public String Street2 = "";
    public String SurchargeAmt = "";

    @Deprecated
    public String ServerID = "";
    @Deprecated
    public String AutoSubmit = "";
    @Deprecated
    public String PONum = "";
    /**
     * Partner reference number of the original merchant transaction.
     * Used by merchant to identify the original transaction.
     * Up to 32 characters.
     * Applies to Return draft or Return
     */
    public String OrigRefNum = "";
    @Deprecated
    public String Misc3Amt = "";

    @Deprecated
    public String Misc2Amt = "";

    @Deprecated
    public String Misc1Amt = "";
    @Deprecated
    public String MerchantKey = "";
    /**
     * A unique invoice identifying this transaction
     * used for synchronizing transaction data with external system (ACX InvoiceNum)
     * 1 to 16 characters.
     */
    public String InvNum = "";
    /**
     * A unique reference number identifying this transaction.
     * It will be mapped to ACX 1241 field during TC upload.
     * 1 to 8 characters.
     */
    public String ECRRefNum = "";
    /**
     * A unique transaction ID for ECR TCP in order to avoid that ECR use the 1 to 8 ECRRefNum repeat or lengths less than 8 .
     */
    public String ECRTransID = "";

    public String OrigECRRefNum = "";

    // 	Used in Forced transactions to specify the Authorization Code of the previous transaction.
    public String AuthCode = "";
    /**
     * This field allows specified name to be parsed and returned to the host transaction request and response.
     */
    public String ExtData = "";
    /**
     * (Optional) Fuel amount of transaction. It allows to specify the fuel amount used to calculate different taxes based on the fuel amount.
     * The value is expressed in the minor unit of the currency.
     * For example, for US$10.95 the value should be 1095.
     */
    public String FuelAmt = "";
    /**
     * Configure to continue to display the screen.
     * 0 (Default): the screen will be cleared;
     * 1: the screen will display continuously.
     */
    public String ContinuousScreen = "0";
    /**
     * (Optional) The service fee value is expressed in the minor unit of the currency.
     * Set service fee amount only if request service fee to the transaction.
     * For example, for US$1.15 the value should be 115.
     */
    public String ServiceFee = "";
    /**
     * Set GiftCardType to distinguish different gift card types.
     * 1 - Discover/ValueLink.
     * 2 - PayOnCard/InComm
     * Optional.
     */
    public String GiftCardType = "";
    /**
     * Commercial Card features
     */
    public CommercialCard CommercialCard = new CommercialCard();
    /**
     * Restaurant features
     */
    public Restaurant Restaurant = new Restaurant();
    /**
     * HostGateWay fields for shift4 or token management.
     */
    public HostGateWay HostGateWay = new HostGateWay();

    /**
     * TransactionBehavior fields.
     */
    public TransactionBehavior TransactionBehavior = new TransactionBehavior();
    /**
     * Information of the original transaction.
     */
    public Original Original = new Original();
    /**
     * Fleet Card feature
     */
    public FleetCard FleetCard = new FleetCard();

    /**
     * MultiMerchant feature.
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();

    /**
     * Lodging features.
     */
    public LodgingInfo LodgingInfo = new LodgingInfo();


    @Override
    protected PaymentRequest pack() {
        return this;
    }

    /**
     * convert Tender Type
     *
     * @param strTender tender name
     * @return index of the tender type, or -1 if not found
     */
    public int ParseTenderType(final String strTender) {
        int i;
        for (i = 0; i < POSLinkCommon.slTrend.length; i++) {
            if (strTender.trim().compareTo(POSLinkCommon.slTrend[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * convert Trans Type
     *
     * @param strTrans trans type name
     * @return result
     */
    public int ParseTransType(final String strTrans) {
        return POSLinkCommon.parsePaymentTransType(strTrans, POSLinkCommon.slTrans);
    }

    public static class CommercialCard {
        /**
         * Purchase order number
         */
        public String PONumber = "";
        /**
         * Customer code
         */
        public String CustomerCode = "";
        /**
         * Merchant tax exempt or not: 1 bytes, ‘0’ – Not tax exempt, ‘1’ – Tax exempt.
         * Default: Not tax exempt.
         */
        public String TaxExempt = "";
        /**
         * Customer Tax ID
         */
        public String TaxExemptID = "";
        /**
         * Merchant Tax ID
         */
        public String MerchantTaxID = "";
        /**
         * Destination Zip code
         */
        public String DestinationZipCode = "";
        /**
         * Product description
         */
        public String ProductDescription = "";
        /**
         * Ship from Zip code
         */
        public String ShipFromZipCode = "";
        /**
         * Destination Country code
         */
        public String DestinationCountryCode = "";
        /**
         * Tax Details
         */
        public List<TaxDetail> TaxDetails = new ArrayList<>();
        /**
         * Summary commodity code
         */
        public String SummaryCommodityCode = "";
        /**
         * Discount amount
         */
        public String DiscountAmount = "";
        /**
         * (Optional) – Freight amount of transaction. Set freight amount only if request surcharge fee to the transaction.
         * The value is expressed in the minor unit of the currency.
         * For example, for US$1.15 the value should be 115.
         * Default: 0
         */
        public String FreightAmount = "";
        /**
         * Duty amount
         */
        public String DutyAmount = "";
        /**
         * Order date
         */
        public String OrderDate = "";
        /**
         * Information of the purchased item
         */
        public List<LineItemDetail> LineItemDetails = new ArrayList<>();

        private static String makeTaxDetail(List<TaxDetail> taxDetails) {
            String retBuf = "";
            if (taxDetails.size() < 1) {
                return retBuf;
            }
            for (int i = 0; i <= taxDetails.size() - 1; i++) {
                retBuf += taxDetails.get(i).pack();
                if (i != taxDetails.size() - 1) {
                    retBuf += "|";
                }
            }
            return retBuf;
        }

        public static class TaxDetail {
            /**
             * Tax Type
             */
            public String TaxType = "";
            /**
             * Tax amount
             */
            public String TaxAmount = "";
            /**
             * Tax rate
             */
            public String TaxRate = "";
            /**
             * Merchant Tax ID
             */
            public String MerChantTaxID = "";
            /**
             * Customer Tax ID
             */
            public String CustomerTaxID = "";
            /**
             * VAT invoice number
             */
            public String VATInvoiceNumber = "";

            String pack() {
                String retBuf = "";
                String ch = ",";
                retBuf += TaxType;
                retBuf += ch;
                retBuf += TaxAmount;
                retBuf += ch;
                retBuf += TaxRate;
                retBuf += ch;
                retBuf += MerChantTaxID;
                retBuf += ch;
                retBuf += CustomerTaxID;
                retBuf += ch;
                retBuf += VATInvoiceNumber;
                return retBuf;
            }
        }

        public static class LineItemDetail {
            /**
             * Line item sequence number
             * <p>
             * Note: If there are multiple items, then the first item sequence number will be 1 and increment by 1 for next item in sequence.
             */
            public String ItemSequenceNumber = "";
            /**
             * Product code
             */
            public String ProductCode = "";
            /**
             * Commodity code
             */
            public String ItemCommodityCode = "";
            /**
             * Item description
             */
            public String ItemDescription = "";
            /**
             * Quantity of item
             */
            public String ItemQuantity = "";
            /**
             * Unit of measure for item
             */
            public String ItemMeasurementUnit = "";
            /**
             * Unit cost of item
             */
            public String ItemUnitPrice = "";
            /**
             * Discount amount
             */
            public String ItemDiscountAmount = "";
            /**
             * Line Item Discount Rate
             * Line Item Discount Rate is a numerical value greater than 0 and less than 999999999999
             */
            public String ItemDiscountRate = "";
            /**
             * Tax Details
             */
            public List<TaxDetail> TaxDetails = new ArrayList<>();
            /**
             * Line item total
             */
            public String LineItemTotal = "";

            String pack() {
                String retBuf = "";
                String ch = "\u001e";
                retBuf += ItemSequenceNumber;
                retBuf += ch;
                retBuf += ProductCode;
                retBuf += ch;
                retBuf += ItemCommodityCode;
                retBuf += ch;
                retBuf += ItemDescription;
                retBuf += ch;
                retBuf += ItemQuantity;
                retBuf += ch;
                retBuf += ItemMeasurementUnit;
                retBuf += ch;
                retBuf += ItemUnitPrice;
                retBuf += ch;
                retBuf += ItemDiscountAmount;
                retBuf += ch;
                retBuf += ItemDiscountRate;
                retBuf += ch;
                retBuf += makeTaxDetail(TaxDetails);
                retBuf += ch;
                retBuf += LineItemTotal;
                return retBuf;
            }
        }
    }

    public static class HostGateWay {
        /**
         * When the field is not empty, the system will automatically put this info into Host gateway trans. field.
         */
        @ExtDataName("HREF")
        public String HRef = "";
        @ExtDataName("GATEWAYID")
        public String GatewayId = "";
        @ExtDataName("TOKENREQUEST")
        public String TokenRequestFlag = "";
        @ExtDataName("TOKEN")
        public String Token = "";
        @ExtDataName("CARDTYPE")
        public String CardType = "";
        @ExtDataName("PASSTHRUDATA")
        public String PassThruData = "";
        @ExtDataName("RETURNREASON")
        public String ReturnReason = "";
        @ExtDataName("STATIONNO")
        public String StationId = "";
        @ExtDataName("GLOBALUID")
        public String GlobalUid = "";
        @ExtDataName("CUSTOMIZEDATA1")
        public String CustomizeData1 = "";
        @ExtDataName("CUSTOMIZEDATA2")
        public String CustomizeData2 = "";
        @ExtDataName("CUSTOMIZEDATA3")
        public String CustomizeData3 = "";
        /**
         * The field is for WIC manual discount, this field is to support manual discount,
         * a formatted char string :TagID|oper#amount|MAXBENFIT@999939(next item amount)|...|isEmpty
         */
        @ExtDataName("EWICDISCOUNTAMOUNT")
        public String EwicDiscountAmount = "";
        /**
         * If the field is not empty, the token will bind the station serial number.
         */
        @ExtDataName("TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    public static class TransactionBehavior {
        /**
         * Set the value to enable digital signature capture on the POS.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("SIGN")
        public String SignatureCaptureFlag = "";
        /**
         * Set the value to bypass or request the tip prompt on the POS.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("TIPREQ")
        public String TipRequestFlag = "";
        /**
         * Set the value to upload signature to the host.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("SIGNUPLOAD")
        public String SignatureUploadFlag = "";
        /**
         * Used for iCR/iPP payment transactions. Set to 'N' to not send status report of the transaction to the host.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("REPORTSTATUS")
        public String StatusReportFlag = "";
        /**
         * This field allows setting card types acceptable by the POS to manage card types allowed for credit transactions.
         * 'A' - All card types are accepted.
         * 'PV' - Only Visa and Pay Pass card types are allowed.
         * 'PVM' - Only Visa, Mastercard, Pay Pass and MSD card types are allowed.
         */
        @ExtDataName("CARDTYPEBITMAP")
        public String AcceptedCardType = "";
        /**
         * This field allows setting the flag for programmed prompts on the POS.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("DISPROGPROMPTS")
        public String ProgramPromptsFlag = "";
        /**
         * Set the value to acquire digital signature on the POS.
         * 'Y' - Enabled.
         * 'N' - Disabled.
         */
        @ExtDataName("GETSIGN")
        public String SignatureAcquireFlag = "";
        /**
         * Set card entry mode as bitmap.
         * Bit 0 - Manual.
         * Bit 1 - Swipe.
         * Bit 2 - Manual should be disabled for debit.
         * Bit 3 - Swipe should be disabled for debit.
         * Bit 4 - Mobile must be disabled.
         * Bit 5 - Mobile SDK must be disabled.
         * <p>
         * For example, 1100000 Manually card enter and Swipe Card should be disabled for entry 0
         * 0000000 Manually card enter and Swipe Card should be enabled for entry 0
         */
        @ExtDataName("ENTRYMODEBITMAP")
        public String EntryMode = "";
        /**
         * Configure on the server side whether to print receipt in the prompt window on the POS.
         * "I" - (UX Immediate) Receipt will printed after the approved transaction.
         * "D" - (UX Delay) Delay the printing of the receipt.
         * "PS" - (Skip UX Prompt) Skip the prompt after the billing. The prompt will appear and button click will be "print".
         * "EM" - Can be used for Email/SMS receipt. It must be enabled for receipt to be emailed.
         * "PC" - (UX Prompt) Prints the receipt or prompt after the billing.
         */
        @ExtDataName("RECEIPTPRINT")
        public String ReceiptPrintFlag = "";
        /**
         * Set card present mode as bitmap.
         * Bit 0 (rightmost) - Untested.
         * Bit 1 - Card present (Credit transaction).
         * <p>
         * For example, 0 Debit card present transactions are not permitted for entry 0.
         * . 1 Debit card present transactions are permitted for entry 0.
         * . 2 Credit card present transactions are not permitted for entry 0
         * . 3 Credit card present transactions are permitted for entry 0
         * . 4 Debit not permitted, with exception to TAP transactions
         * . 5 Credit not permitted, with exception to TAP transactions
         */
        @ExtDataName("CPMODE")
        public String CardPresentMode = "";
        /**
         * Set the value for configuring network type
         * " " - (Default) Only PIN debit is allowed.
         * N - (No PIN) Only non-PIN debit is allowed.
         * B - Both PIN and non-PIN are allowed at the POS.
         */
        @ExtDataName("DEBITNETWORK")
        public String DebitNetwork = "";
        /**
         * Sets the prompt language for the payment device. The available options are:
         * 0 - None.
         * 1 - English.
         * 2 - Spanish.
         * 3 - French.
         * 4 - German.
         * 5 - Russian.
         * Default is '0'.
         */
        @ExtDataName("USERLANGUAGE")
        public String UserLanguage = "";
        /**
         * Set the setting to request additional response data from the POS.
         * Set the value to bypass or request additional response data on the POS
         * 'Y' - Enabled
         * 'N' - Disabled
         */
        @ExtDataName("ADDLRSPDATAREQUEST")
        public String AddlRspDataFlag = "";
        /**
         * Sets the force credit transaction
         * that are flagged as debit at the POS to be processed as credits.
         * 'Y' - Enabled
         * 'N' - Disabled (Default)
         */
        @ExtDataName("FORCECC")
        public String ForceCC = "";
        /**
         * 0 (Default)
         * 1
         * 2 - Open merchant FSA status. The flow will not change (merchant enables FSA, card supports FSA).
         * <p>
         * Override merchant FSA Status(1 -> 0 FSA; 2 -> non-FSA)
         * P23:0, No card eligibility check: the FSA flag will be '0',
         * P23:1, No card eligibility check: the FSA flag will be '1'
         * P23:2, open card eligibility check: only eligible card could initiate FSA flow,
         * non-HealthCare/DC card will be directly into credit card processing
         */
        @ExtDataName("FORCEFSA")
        public String ForceFsa = "";
    }

    public static class Original {
        /**
         * Original transaction date.
         */
        @ExtDataName("ORIGTRANSDATE")
        public String TransDate = "";
        /**
         * Original transaction PAN.
         */
        @ExtDataName("ORIGPAN")
        public String Pan = "";
        /**
         * Original transaction expiry date.
         */
        @ExtDataName("ORIGEXPIRYDATE")
        public String ExpiryDate = "";
        /**
         * Original transaction time.
         */
        @ExtDataName("ORIGTRANSTIME")
        public String TransTime = "";
        /**
         * Original transaction settle date.
         */
        @ExtDataName("ORIGSETTLEMENTDATE")
        public String SettlementDate = "";
        /**
         * Original transaction type.
         */
        @ExtDataName("ORIGTRANSTYPE")
        public String TransType = "";
        /**
         * Original transaction amount.
         */
        @ExtDataName("ORIGAMOUNT")
        public String Amount = "";
        /**
         * Original transaction batch number.
         */
        @ExtDataName("ORIGBATCHNUM")
        public String BatchNumber = "";
        /**
         * Original transaction ID.
         */
        @ExtDataName("ORIGTRANSID")
        public String TransId = "";
    }

    /**
     * Lodging features.
     */
    public static class LodgingInfo {
        /**
         * Room Number
         */
        public String RoomNumber = "";

        /**
         * Folio Number
         */
        public String FolioNumber = "";

        /**
         * Room Rates
         */
        public List<RoomRates> RoomRates = new ArrayList<>();

        /**
         * Lodging charge type
         */
        public String ChargeType = "";

        /**
         * No Show Lodging Flag
         *
         * Note: Should be set when ChargeType  = L (Debit;No Show Lodging Service)
         */
        public String NoShowFlag = "";

        /**
         * Check in date
         */
        public String CheckInDate = "";

        /**
         * Check out date
         */
        public String CheckOutDate = "";

        /**
         * Special Program Code
         */
        public String SpecialProgramCode = "";
        /**
         * Departure adjusted amount
         */
        public String DepartureAdjustedAmount = "";

        /**
         * Lodging related items
         */
        public List<LodgingInfo.LodgingItem> LodgingItems = new ArrayList<>();

        public static class RoomRates {
            /**
             * Stay duration
             */
            public String StayDuration = "";
            /**
             * Room rate amount
             */
            public String RoomRateAmount = "";
            /**
             * Room rate tax
             */
            public String RoomRateTax = "";
        }

        public static class LodgingItem {
            /**
             * Lodging item type
             */
            public String ItemType = "";
            /**
             * Lodging item amount
             */
            public String ItemAmount = "";
            /**
             * Lodging item code
             */
            public String ItemCode = "";
        }
    }
}
