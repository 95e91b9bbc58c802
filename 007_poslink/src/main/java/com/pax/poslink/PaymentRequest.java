/*
 * Holds the inputs of one payment request as public, mutable fields that callers fill in before
 * handing the object on, and pack() returns the same instance unchanged. String fields start empty
 * and the nested groups are created up front, so callers can set nested values without null
 * checks. Many fields carry an ExtDataName key. Only the commercial-card part builds its own text:
 * each tax record is comma-joined, several tax records are joined with "|", and line-item fields
 * are joined with the character of code 30, with an item's tax records held in one of those slots.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.List;

public class PaymentRequest extends BaseRequest<PaymentRequest> {

	public PaymentRequest() {

	}

	/**
	 * Groups fields tagged with ORIG-prefixed keys; the last two fields here carry no ExtDataName
	 * key.
	 */
	public static class Original {
		@ExtDataName("ORIGTRANSDATE")
		public String TransDate = "";
		@ExtDataName("ORIGPAN")
		public String Pan = "";
		@ExtDataName("ORIGEXPIRYDATE")
		public String ExpiryDate = "";

		@ExtDataName("ORIGTRANSTIME")
		public String TransTime = "";
		@ExtDataName("ORIGSETTLEMENTDATE")
		public String SettlementDate = "";

		@ExtDataName("ORIGTRANSTYPE")
		public String TransType = "";

		@ExtDataName("ORIGAMOUNT")
		public String Amount = "";
		@ExtDataName("ORIGBATCHNUM")
		public String BatchNumber = "";

		@ExtDataName("ORIGTRANSID")
		public String TransId = "";

		public String PaymentService2000 = "";
		public String AuthorizationResponse = "";
	}

	/**
	 * Each setting here is tagged with a key except ForceDuplicate, which has none.
	 */
	public static class TransactionBehavior {
		@ExtDataName("SIGN")
		public String SignatureCaptureFlag = "";

		@ExtDataName("TIPREQ")
		public String TipRequestFlag = "";

		@ExtDataName("SIGNUPLOAD")
		public String SignatureUploadFlag = "";

		@ExtDataName("REPORTSTATUS")
		public String StatusReportFlag = "";

		@ExtDataName("CARDTYPEBITMAP")
		public String AcceptedCardType = "";

		@ExtDataName("DISPROGPROMPTS")
		public String ProgramPromptsFlag = "";

		@ExtDataName("GETSIGN")
		public String SignatureAcquireFlag = "";

		@ExtDataName("ENTRYMODEBITMAP")
		public String EntryMode = "";

		@ExtDataName("RECEIPTPRINT")
		public String ReceiptPrintFlag = "";

		@ExtDataName("CPMODE")
		public String CardPresentMode = "";

		@ExtDataName("DEBITNETWORK")
		public String DebitNetwork = "";

		@ExtDataName("USERLANGUAGE")
		public String UserLanguage = "";

		@ExtDataName("ADDLRSPDATAREQUEST")
		public String AddlRspDataFlag = "";

		@ExtDataName("FORCECC")
		public String ForceCC = "";

		@ExtDataName("FORCEFSA")
		public String ForceFsa = "";

		public String ForceDuplicate = "";

	}

	/**
	 * Every field here carries an ExtDataName key, and the key does not always match the field
	 * name; StationId, for example, is tagged STATIONNO.
	 */
	public static class HostGateWay {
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

		@ExtDataName("EWICDISCOUNTAMOUNT")
		public String EwicDiscountAmount = "";

		@ExtDataName("TOKENSERIALNUMBER")
		public String TokenSerialNum = "";

	}

	public static class CommercialCard {

		public static class TaxDetail{
			public String TaxType = "";
			public String TaxAmount = "";
			public String TaxRate = "";
			public String MerChantTaxID = "";
			public String CustomerTaxID = "";
			public String VATInvoiceNumber = "";
			public String AlternateTaxID = "";

			/**
			 * Builds one tax record from the seven fields in declaration order, joined by commas,
			 * with none before the first field or after the last. With TaxType "1", TaxAmount
			 * "200" and the rest empty, the result is "1,200,,,,,". Empty fields still take their
			 * slot, so each value keeps a fixed position.
			 */
			String toRecordString() {
				String result = "";

				result += this.TaxType;
				result += ",";

				result += this.TaxAmount;
				result += ",";

				result += this.TaxRate;
				result += ",";

				result += this.MerChantTaxID;
				result += ",";

				result += this.CustomerTaxID;
				result += ",";

				result += this.VATInvoiceNumber;
				result += ",";

				result += this.AlternateTaxID;

				return result;
			}
		}
		public static class LineItemDetail{
			public String ItemSequenceNumber = "";
			public String ProductCode ="";
			public String ItemCommodityCode ="";
			public String ItemDescription = "";
			public String ItemQuantity ="";
			public String ItemMeasurementUnit ="";
			public String ItemUnitPrice ="";
			public String ItemDiscountAmount ="";
			public String ItemDiscountRate ="";
			/**
			 * Tax records for this line item alone; these feed the tax slot of toRecordString, not
			 * the card-level TaxDetails list.
			 */
			public List<TaxDetail> TaxDetails = new ArrayList<TaxDetail>();
			public String LineItemTotal = "";

			/**
			 * Builds one line-item record of eleven slots separated by the character of code 30,
			 * in the order below. The tax slot holds joinTaxDetails of this item's own list, so
			 * its commas and "|" sit inside a single slot. With no tax details, that slot is empty
			 * and two separators stand side by side.
			 */
			String toRecordString() {
				String result = "";
				result += this.ItemSequenceNumber;
				result += (char) 30;

				result += this.ProductCode;
				result += (char) 30;

				result += this.ItemCommodityCode;
				result += (char) 30;

				result += this.ItemDescription;
				result += (char) 30;

				result += this.ItemQuantity;
				result += (char) 30;

				result += this.ItemMeasurementUnit;
				result += (char) 30;

				result += this.ItemUnitPrice;
				result += (char) 30;

				result += this.ItemDiscountAmount;
				result += (char) 30;

				result += this.ItemDiscountRate;
				result += (char) 30;

				result += joinTaxDetails(TaxDetails);
				result += (char) 30;

				result += this.LineItemTotal;

				return result;
			}
		
		}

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
		 * Card-level tax records, kept in a list separate from the per-line-item lists.
		 */
		public List<TaxDetail> TaxDetails = new ArrayList<TaxDetail>();
		public String SummaryCommodityCode = "";
		public String DiscountAmount = "";
		public String FreightAmount = "";
		public String DutyAmount = "";
		public String OrderDate = "";
		public List<LineItemDetail> LineItemDetails = new ArrayList<LineItemDetail>();
		public String ShippingCompany = "";
		public String ShippingTrackingNumber = "";
		public String AdditionalFees = "";

		/**
		 * Joins tax records with "|" between them and none at the ends: records a and b give
		 * "a|b", a single record gives just itself, and an empty list gives "". The list must not
		 * be null, because size() is called on it first. The method is private to CommercialCard
		 * but can still be reached from the nested LineItemDetail, as Java allows.
		 */
		private static String joinTaxDetails(List<TaxDetail> taxDetails) {
			String result = "";
			if(taxDetails.size() < 1) return result;

			for (int i = 0; i < taxDetails.size(); i++){
				TaxDetail item = taxDetails.get(i);
				result += item.toRecordString();
				// Adds the separator after every record except the last, checked by index.
				if (i != taxDetails.size() - 1) result += "|";
			}
			return result;
		}
	}

	public String CVVBypassReason = "";

	/**
	 * Lodging data; its nested item types have no record-string methods, unlike the
	 * commercial-card ones.
	 */
	public static class LodgingInfo {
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

		public String RoomNumber = "";
		public String FolioNumber = "";
		public List<RoomRates> RoomRates = new ArrayList<RoomRates>();
		public String ChargeType = "";
		public String NoShowFlag = "";
		public String CheckInDate = "";
		public String CheckOutDate = "";
		public String SpecialProgramCode = "";
		public String DepartureAdjustedAmount = "";
		public List<LodgingItem> LodgingItems = new ArrayList<LodgingItem>();
	}

	public static class AutoRentalInfo {

		public static class ExtraChargeItem{
			public String ItemType = "";
			public String ExtraChargeAmount = "";
		}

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
		public List<ExtraChargeItem> ExtraChargeItems = new ArrayList<ExtraChargeItem>();
		public String ExtraChargesAmount = "";
	}

	/**
	 * Starts at -1, the same value ParseTenderType returns when no entry matches.
	 */
	public int TenderType = -1;
	public int TransType = -1;
	public String Amount = "";
	public String CashBackAmt = "";

	/**
	 * Returns the index of the first TENDER_TYPES entry that equals value once both are trimmed,
	 * or -1 when none does. Apart from surrounding spaces, the match is exact and case-sensitive;
	 * for example, " X " matches an entry "X" at index 2 and yields 2. value must not be null,
	 * because trim() is called on it.
	 */
	public int ParseTenderType(String value) {
		for (int i = 0; i < POSLinkCommon.TENDER_TYPES.length; i++) {
			if (value.trim().compareTo(POSLinkCommon.TENDER_TYPES[i].trim()) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Hands the lookup to POSLinkCommon.parsePaymentTransType, matching against
	 * PAYMENT_TRANS_TYPES.
	 */
	public int ParseTransType(String value) {
		return POSLinkCommon.parsePaymentTransType(value, POSLinkCommon.PAYMENT_TRANS_TYPES);
	}

	public String ClerkID = "";
	public String Zip = "";
	public String TipAmt = "";
	public String TaxAmt = "";
	public String Street = "";
	public String Street2 = "";
	public String SurchargeAmt = "";
	@Deprecated
	public String ServerID = "";
	@Deprecated
	public String AutoSubmit = "";
	@Deprecated
	public String PONum = "";
	public String OrigRefNum = "";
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
	 * The other string fields of the request start empty, but this one starts as "0".
	 */
	public String ContinuousScreen = "0";

	public String ServiceFee = "";
	public String GiftCardType = "";

	/**
	 * The nested groups are created along with the request, so fields such as
	 * CommercialCard.PONumber can be set directly.
	 */
	public CommercialCard CommercialCard = new CommercialCard();

	public Restaurant Restaurant = new Restaurant();

	public HostGateWay HostGateWay = new HostGateWay();

	public TransactionBehavior TransactionBehavior = new TransactionBehavior();

	public Original Original = new Original();

	public FleetCard FleetCard = new FleetCard();

	/**MultiMerchant feature**/
	public MultiMerchant MultiMerchant = new MultiMerchant();

	public LodgingInfo LodgingInfo = new LodgingInfo();

	public AutoRentalInfo AutoRentalInfo = new AutoRentalInfo();

	public String OrigTraceNum = "";

	/**
	 * Returns this same request unchanged; no copy or conversion happens here.
	 */
	@Override
	protected PaymentRequest pack() {
		return this;
	}
}
