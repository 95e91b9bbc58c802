/*
 * Turns a PaymentRequest into one framed request string for the payment terminal. pack calls
 * packItems, which writes a header of command code, protocol version and transaction type, each
 * ended by FS (0x1C), then calls pacEachType. pacEachType joins, with FS, the sections built by
 * the make* helpers in an order that depends on the command code. Inside a section, subfields are
 * separated by US (0x1F), and removeUnuseUS trims empty trailing subfields. Values come from
 * PaymentRequest fields, its nested objects and its ExtData keys; the only shared state is the
 * constant tag map.
 */
package com.pax.poslink;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class PaymentPacker {
	/**
	 * Maps ExtData keys to the NAME used in NAME=value pairs of the additional-info section.
	 * makeAdds reads every key here from ExtData. A key whose name is already set by a nested
	 * request object is skipped, so the object's value wins.
	 */
	private static final Map<String, String> XML_TAG_NAME_MAP_NAME_VAL = MapBuilder.<String, String>create()
			.put("TableNum", "TABLE")
			.put("GuestNum", "GUEST")
			.put("SignatureCapture", "SIGN")
			.put("TicketNum", "TICKET")
			.put("HRefNum", "HREF")
			.put("TipRequest", "TIPREQ")
			.put("SignUploadFlag", "SIGNUPLOAD")
			.put("ReportStatus", "REPORTSTATUS")
			.put("Token", "TOKEN")
			.put("TokenRequest", "TOKENREQUEST")
			.put("CardType", "CARDTYPE")
			.put("CardTypeBitmap", "CARDTYPEBITMAP")
			.put("PassthruData", "PASSTHRUDATA")
			.put("Odometer", "ODOMETER")
			.put("VehicleNo", "VEHICLENO")
			.put("JobNo", "JOBNO")
			.put("DriverID", "DRIVERID")
			.put("EmployeeNo", "EMPLOYEENO")
			.put("LicenseNo", "LICENSENO")
			.put("JobID", "JOBID")
			.put("DepartmentNo", "DEPARTMENTNO")
			.put("CustomerData", "CUSTOMERDATA")
			.put("UserID", "USERID")
			.put("VehicleID", "VEHICLEID")
			.put("ReturnReason", "RETURNREASON")
			.put("OrigTransDate", "ORIGTRANSDATE")
			.put("OrigPAN", "ORIGPAN")
			.put("OrigExpiryDate", "ORIGEXPIRYDATE")
			.put("OrigTransTime", "ORIGTRANSTIME")
			.put("DisProgPrompts", "DISPROGPROMPTS")
			.put("GatewayID", "GATEWAYID")
			.put("EntryModeBitmap", "ENTRYMODEBITMAP")
			.put("GetSign", "GETSIGN")
			.put("ReceiptPrint", "RECEIPTPRINT")
			.put("CPMode", "CPMODE")
			.put("Track1Data", "TRACK1DATA")
			.put("Track2Data", "TRACK2DATA")
			.put("Track3Data", "TRACK3DATA")
			.put("DebitNetwork", "DEBITNETWORK")
			.put("MM_ID", "MM_ID")
			.put("MM_Name", "MM_NAME")
			.put("FleetPromptCode", "FLEETPROMPTCODE")
			.put("CustomerEnrollmentCode", "CUSTOMERENROLLMENTCODE")
			.put("StationNo", "STATIONNO")
			.put("OrigSettlementDate", "ORIGSETTLEMENTDATE")
			.put("OrigTransType", "ORIGTRANSTYPE")
			.put("CustomizeData1", "CUSTOMIZEDATA1")
			.put("CustomizeData2", "CUSTOMIZEDATA2")
			.put("CustomizeData3", "CUSTOMIZEDATA3")
			.put("ForceFSA", "FORCEFSA")
			.put("AddlRspDataRequest", "ADDLRSPDATAREQUEST")
			.put("UserLanguage", "USERLANGUAGE")
			.put("ForceCC", "FORCECC")
			.put("GlobalUID", "GLOBALUID")
			.put("OrigAmount", "ORIGAMOUNT")
			.put("OrigBatchNum", "ORIGBATCHNUM")
			.put("OrigTransID", "ORIGTRANSID")
			.toMap();

	/**
	 * Packs the request and appends each framed message to packSBuf. It returns 0 on success or
	 * the negative error code from packItems, and in that case adds nothing to packSBuf. packItems
	 * adds exactly one string on success, so one frame is produced.
	 */
	static int pack(PaymentRequest paymentrequest, ArrayList<String> packSBuf) {
		String items = "";
		ArrayList<String> SItem = new ArrayList<String>();
		String packBuf = "";

		// Error codes are passed on unchanged so the caller can tell a missing tender type from a
		// missing transaction type.
		int iRet = packItems(paymentrequest, SItem);
		if (iRet < 0) {
			return iRet;
		}

		for (int i = 0; i < SItem.size(); i++) {
			items = SItem.get(i);
			// ETX is added before the LRC is computed, so the checksum covers the body plus ETX
			// but not the STX prepended below.
			items += (char) 3;

			char cl = POSLinkCommon.lrc(items);

			// Frame layout is STX, body, ETX, then the one-character LRC.
			packBuf = (char) 2 + items + cl;
			packSBuf.add(packBuf);
		}
		return 0;
	}

	/**
	 * Builds the unframed body. It checks that TenderType and TransType are set (not -1) and that
	 * each maps to a non-empty code before any section is built.
	 */
	private static int packItems(PaymentRequest paymentrequest, ArrayList<String> packSBuf) {
		String tmp = "";
		String eachTypes = "";
		String scommand = "";

		String packBuf = "";

		if (paymentrequest.TenderType == -1) {
			LogStaticWrapper.getLog().e("packPayment,tender type not set");
			return POSLinkCommon.TENDERTYPEERROR;
		}

		// The command code comes from the tender type through EDCMap. pacEachType later branches
		// on this same string, for example "T00" or "T12".
		tmp = getPayCommand(paymentrequest.TenderType);

		// An unmapped tender type yields an empty string from getPayCommand, which is reported as
		// PACKERROR.
		if (tmp.length() == 0) {
			LogStaticWrapper.getLog().e("packPayment,tender type error");
			return POSLinkCommon.PACKERROR;
		}

		scommand = tmp;
		packBuf = tmp;

		packBuf += (char) 0x1C;

		// The protocol version string sent in every request header, between two FS separators.
		packBuf += "1.54";
		packBuf += (char) 0x1C;

		if (paymentrequest.TransType == -1) {
			LogStaticWrapper.getLog().e("packPayment,trans type not set");
			return POSLinkCommon.TRANSTYPEERROR;
		}

		tmp = POSLinkCommon.getPayType(paymentrequest.TransType);

		if (tmp.length() == 0) {
			LogStaticWrapper.getLog().e("packPayment,trans type error");
			// A transaction type with no mapped code returns -1004 directly, a separate code from
			// TRANSTYPEERROR, which means the type was not set.
			return -1004;
		}

		packBuf += tmp;
		packBuf += (char) 0x1C;

		try {
			// Runs on the whole request before the sections are built. If it throws, the stack
			// trace is printed and packing goes on with the request as it is.
			KillNullUtil.killNull(paymentrequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		eachTypes = pacEachType(scommand, paymentrequest);

		packBuf += eachTypes;
		packSBuf.add(packBuf);

		return 0;
	}

	/**
	 * Scans EDCMap linearly, comparing the decimal text of type with column 0 of each row, and
	 * returns column 1 of the first match. For example, type 5 is compared as "5". It returns ""
	 * when no row matches.
	 */
	private static String getPayCommand(int type) {
		String trend = "";

		for (int i = 0; i < POSLinkCommon.EDCMap.length; i++) {
			if (Integer.toString(type).compareTo(POSLinkCommon.EDCMap[i][0]) == 0) {
				trend = POSLinkCommon.EDCMap[i][1];
				break;
			}
		}
		return trend;
	}

	/**
	 * All sections are built before the command code is examined, so every make* helper runs for
	 * every command even when its result is discarded. An unknown command code returns "", leaving
	 * the body with only its header.
	 */
	private static String pacEachType(String type, PaymentRequest paymentrequest) {
		String retBuf = "";
		String amounts = makeAmount(paymentrequest);
		String accounts = makeAccount(paymentrequest);
		String traces = makeTrace(paymentrequest);
		String avss = makeAvs(paymentrequest);
		String cashiers = makeCashier(paymentrequest);
		String commerials = makeCommercial(paymentrequest);
		String MOTOs = makeMOTO(paymentrequest);
		String adds = makeAdds(paymentrequest);
		String checks = makeChecks(paymentrequest);

		// T00 carries the most sections: amount, account, trace, AVS, cashier, commercial, MOTO,
		// additional info, POS echo data, continuous-screen flag, then lodging. Lodging is built
		// only in this branch.
		if ("T00".equals(type)) {
			String lodgingInfo = makeLodging(paymentrequest);
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += accounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += avss;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += commerials;
			retBuf += (char) 0x1C;
			retBuf += MOTOs;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			// An empty ContinuousScreen is sent as "0", so this field is never blank.
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
			retBuf += (char) 0x1C;
			retBuf += lodgingInfo;
		} else if ("T02".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += accounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T04".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += accounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T06".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += accounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T08".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += accounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T10".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T12".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += checks;
			retBuf += (char) 0x1C;
			retBuf += traces;
			retBuf += (char) 0x1C;
			retBuf += cashiers;
			retBuf += (char) 0x1C;
			retBuf += adds;
			retBuf += (char) 0x1C;
			retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "POSEchoData");
			retBuf += (char) 0x1C;
			retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
		} else if ("T14".equals(type)) {
			retBuf += amounts;
			retBuf += (char) 0x1C;
			retBuf += traces;
		}
		return retBuf;
	}

	/**
	 * Seven amount subfields in fixed order: amount, tip, cash back, surcharge, tax, fuel, service
	 * fee.
	 */
	private static String makeAmount(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += paymentrequest.Amount;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.TipAmt;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CashBackAmt;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.SurchargeAmt;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.TaxAmt;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.FuelAmt;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.ServiceFee;
		// Only trailing empties are removed. Amount "100" with the rest empty gives "100". Amount
		// "" with tip "5" keeps the leading US and gives US followed by "5".
		retBuf = removeUnuseUS(retBuf);

		return retBuf;
	}

	/**
	 * Account subfields come mostly from ExtData. The EBT type is derived from the tender type,
	 * and GiftCardType is the only direct request field.
	 */
	private static String makeAccount(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Account");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ExpDate");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CVV");
		retBuf += (char) 0x1F;
		retBuf += getEBTtype(paymentrequest);
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "VoucherNum");
		retBuf += (char) 0x1F;
		String force = POSLinkCommon.readFromExt(paymentrequest.ExtData, "Force");
		// Force is sent as "1" only when the ExtData value is exactly "T"; any other value leaves
		// the subfield empty.
		retBuf += "T".equals(force) ? "1" : "";
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "FirstName");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "LastName");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CountryCode");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "StateCode");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CityName");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "EmailAddress");
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.GiftCardType;
		// The US after GiftCardType is always trailing, so removeUnuseUS drops it along with any
		// empty subfields before it.
		retBuf += (char) 0x1F;

		retBuf = removeUnuseUS(retBuf);

		return retBuf;
	}

	/**
	 * Trace subfields: ECR reference, invoice, auth code, original reference, timestamp, ECR
	 * transaction ID and original ECR reference.
	 */
	private static String makeTrace(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += paymentrequest.ECRRefNum;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.InvNum;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.AuthCode;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.OrigRefNum;
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "TimeStamp");
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.ECRTransID;
		retBuf += (char) 0x1F;
		String origECRRefNum = paymentrequest.OrigECRRefNum;
		// The request field takes priority; ExtData "OrigECRRefNum" is used only when the field is
		// null or empty.
		if (origECRRefNum == null || origECRRefNum.isEmpty()) {
			origECRRefNum = POSLinkCommon.readFromExt(paymentrequest.ExtData, "OrigECRRefNum");
		}
		retBuf += origECRRefNum;
		retBuf = removeUnuseUS(retBuf);
		return retBuf;
	}

	/**
	 * Three AVS subfields: zip and two street lines, with trailing empties trimmed.
	 */
	private static String makeAvs(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += paymentrequest.Zip;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.Street;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.Street2;

		retBuf = removeUnuseUS(retBuf);

		return retBuf;
	}


	/**
	 * Clerk ID plus the ExtData shift ID. If ShiftID is empty, the US is trimmed and only the
	 * clerk ID remains.
	 */
	private static String makeCashier(PaymentRequest paymentrequest) {
		String retBuf = "";
		retBuf += paymentrequest.ClerkID;
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ShiftID");

		retBuf = removeUnuseUS(retBuf);
		return retBuf;

	}

	/**
	 * Commercial-card section. The result is not passed through removeUnuseUS, so empty trailing
	 * subfields keep their US separators. CommercialCard and its TaxDetails and LineItemDetails
	 * lists must be non-null, because they are read without checks.
	 */
	private static String makeCommercial(PaymentRequest paymentrequest) {
		String retBuf = "";
		// For the PO number the top-level PONum wins and CommercialCard.PONumber is the fallback.
		// The next six subfields use the other order: the CommercialCard value wins, and ExtData
		// is the fallback.
		retBuf += PaxStringUtil.isEmpty(paymentrequest.PONum) ? paymentrequest.CommercialCard.PONumber : paymentrequest.PONum;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.CustomerCode) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "CustomerCode") : paymentrequest.CommercialCard.CustomerCode;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.TaxExempt) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "TaxExempt") : paymentrequest.CommercialCard.TaxExempt;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.TaxExemptID) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "TaxExemptID") : paymentrequest.CommercialCard.TaxExemptID;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.MerchantTaxID) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "MerchantTaxID") : paymentrequest.CommercialCard.MerchantTaxID;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.DestinationZipCode) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "DestinationZipCode") : paymentrequest.CommercialCard.DestinationZipCode;
		retBuf += (char) 0x1F;
		retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard.ProductDescription) ?
				POSLinkCommon.readFromExt(paymentrequest.ExtData, "ProductDescription") : paymentrequest.CommercialCard.ProductDescription;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.ShipFromZipCode;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.DestinationCountryCode;
		retBuf += (char) 0x1F;
		// The tax-detail list fills one subfield, with entries separated by "|" instead of US.
		retBuf += makeTaxDetail(paymentrequest);
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.SummaryCommodityCode;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.DiscountAmount;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.FreightAmount;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.DutyAmount;
		retBuf += (char) 0x1F;
		retBuf += paymentrequest.CommercialCard.OrderDate;
		retBuf += (char) 0x1F;
		// Line items come last, separated by GS (0x1D), so they cannot be confused with the US and
		// "|" separators used elsewhere in this section.
		retBuf += makeLineItemDetail(paymentrequest);

		return retBuf;
	}

	/**
	 * Joins each TaxDetail's own packed form with "|" between entries and none after the last. For
	 * example, three entries give "a|b|c", and an empty list gives "".
	 */
	private static String makeTaxDetail(PaymentRequest paymentrequest) {
		String retBuf = "";
		List<PaymentRequest.CommercialCard.TaxDetail> taxDetails = paymentrequest.CommercialCard.TaxDetails;
		if (taxDetails.size() < 1) {
			return retBuf;
		}
		for (int i = 0; i < taxDetails.size(); i++) {
			retBuf += taxDetails.get(i).pack();
			if (i != taxDetails.size() - 1) {
				retBuf += "|";
			}
		}
		return retBuf;
	}

	/**
	 * Same joining scheme as makeTaxDetail, but with GS (0x1D) between LineItemDetail entries.
	 */
	private static String makeLineItemDetail(PaymentRequest paymentrequest) {
		String retBuf = "";
		List<PaymentRequest.CommercialCard.LineItemDetail> lineItemDetails = paymentrequest.CommercialCard.LineItemDetails;
		if (lineItemDetails.size() < 1) {
			return retBuf;
		}
		for (int i = 0; i < lineItemDetails.size(); i++) {
			retBuf += lineItemDetails.get(i).pack();
			if (i != lineItemDetails.size() - 1) {
				retBuf += (char) 0x1D;
			}
		}
		return retBuf;
	}

	/**
	 * Six MOTO/e-commerce subfields, all read from ExtData, with trailing empties trimmed.
	 */
	private static String makeMOTO(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceMode");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceTransType");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ECommerceSecureType");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceOrderNum");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Installments");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CurrentInstallment");
		retBuf = removeUnuseUS(retBuf);
		return retBuf;
	}

	/**
	 * Builds the additional-info field as NAME=value pairs: HREF entries go first,
	 * TOKEN and CARDTYPE entries go last, and names already present are skipped.
	 */
	public static String makeAdds(PaymentRequest paymentRequest) {
		// retBuf collects the main pairs. HREF, TOKEN and CARDTYPE pairs from ExtData are held
		// apart so they can be placed at fixed positions at the end.
		StringBuilder retBuf = new StringBuilder("");
		StringBuilder tokenBuf = new StringBuilder();
		StringBuilder cardTypeBuf = new StringBuilder();
		StringBuilder hrefBuf = new StringBuilder();

		// Pairs from the nested request objects are added first. This lets the duplicate check
		// below see them and skip ExtData keys with the same name.
		retBuf.append(makeAdditional(paymentRequest.Restaurant));
		retBuf.append(makeAdditional(paymentRequest.HostGateWay));
		retBuf.append(makeAdditional(paymentRequest.TransactionBehavior));
		retBuf.append(makeAdditional(paymentRequest.Original));
		retBuf.append(makeAdditional(paymentRequest.FleetCard));
		retBuf.append(makeAdditional(paymentRequest.MultiMerchant));

		// Each mapped ExtData key is looked up. Keys with an empty value add nothing.
		Set<String> keySet = XML_TAG_NAME_MAP_NAME_VAL.keySet();
		for (String xmlTag : keySet) {
			String value = POSLinkCommon.readFromExt(paymentRequest.ExtData, xmlTag);

			if (value.isEmpty()) {
				continue;
			}

			String name = XML_TAG_NAME_MAP_NAME_VAL.get(xmlTag);

			// A name counts as present when it starts the buffer or follows a US. For example,
			// with retBuf "TABLE=5" plus US, ExtData TableNum "7" matches the second pattern and
			// is skipped, so TABLE=5 stays. Only retBuf is searched, so HREF, TOKEN and CARDTYPE
			// pairs added from ExtData earlier in this loop are not seen by this check.
			if (!Pattern.matches(".*" + ((char) 0x1F) + name + "=.*", retBuf)
					&& !Pattern.matches("^" + name + "=.*", retBuf)) {

				if ("Token".equals(xmlTag)) {
					tokenBuf.append(name).append("=").append(value);
					tokenBuf.append(((char) 0x1F));
				} else if ("CardType".equals(xmlTag)) {
					cardTypeBuf.append(name).append("=").append(value);
					cardTypeBuf.append(((char) 0x1F));
				} else if ("HRefNum".equals(xmlTag)) {
					hrefBuf.append(name).append("=").append(value);
					hrefBuf.append(((char) 0x1F));
				} else if ("OrigTransType".equals(xmlTag)) {
					// OrigTransType is given as a numeric transaction type and sent as the code
					// that getPayType maps it to.
					String transType = POSLinkCommon.getPayType(PaxStringUtil.parseInt(value));
					retBuf.append(name).append("=").append(transType);
					retBuf.append(((char) 0x1F));
				} else {
					retBuf.append(name).append("=").append(value);
					retBuf.append(((char) 0x1F));
				}
			}
		}

		// Final order: HREF pairs first, then the object and ExtData pairs, then ExtData TOKEN and
		// CARDTYPE pairs. The last pair's trailing US is then removed.
		retBuf.insert(0, hrefBuf.toString());
		retBuf.append(tokenBuf.toString());
		retBuf.append(cardTypeBuf.toString());
		retBuf = new StringBuilder(removeUnuseUS(retBuf.toString()));
		return retBuf.toString();
	}

	/**
	 * Reflects over the fields declared by the object's class. Each field is read as a String and
	 * sent under the name in its ExtDataName annotation, so every declared field needs that
	 * annotation and a String type. Empty values are skipped. Each non-empty pair ends with a US,
	 * which is kept here.
	 */
	private static String makeAdditional(Object object) {

		StringBuilder retBuf = new StringBuilder();
		StringBuilder tokenBuf = new StringBuilder();
		StringBuilder cardTypeBuf = new StringBuilder();
		// getDeclaredFields covers only the class's own fields, not inherited ones.
		Field[] fields = object.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			try {
				// The previous accessibility flag is saved so it can be restored after the private
				// field is read.
				boolean accessFlag = field.isAccessible();
				field.setAccessible(true);
				String value = (String) field.get(object);
				if (!PaxStringUtil.isEmpty(value)) {
					ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
					if ("TOKEN".equals(extDataName.value())) {
						tokenBuf.append(extDataName.value()).append("=").append(value);
						tokenBuf.append(((char) 0x1F));
					} else if ("CARDTYPE".equals(extDataName.value())) {
						cardTypeBuf.append(extDataName.value()).append("=").append(value);
						cardTypeBuf.append(((char) 0x1F));
					} else if ("ORIGTRANSTYPE".equals(extDataName.value())) {
						String transType = POSLinkCommon.getPayType(PaxStringUtil.parseInt(value));
						retBuf.append(extDataName.value()).append("=").append(transType);
						retBuf.append(((char) 0x1F));
					} else {
						retBuf.append(extDataName.value()).append("=").append(value);
						retBuf.append(((char) 0x1F));
					}
				}
				field.setAccessible(accessFlag);
			} catch (IllegalAccessException e) {
				LogStaticWrapper.getLog().exceptionLog(e);
			}
		}
		// TOKEN and CARDTYPE pairs go after this object's other pairs. When makeAdds concatenates
		// several objects, these pairs end each object's block rather than the whole field.
		retBuf.append(tokenBuf.toString());
		retBuf.append(cardTypeBuf.toString());
		return retBuf.toString();
	}

	/**
	 * Check section for T12. It has ten subfields ending with the zip code, with trailing empties
	 * trimmed.
	 */
	private static String makeChecks(PaymentRequest paymentrequest) {
		String retBuf = "";

		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckSaleType");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckRoutingNum");
		retBuf += (char) 0x1F;
		// Uses the same ExtData "Account" key as makeAccount, so one stored value serves as the
		// card account or the check account depending on the command.
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Account");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckNum");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckType");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckIDType");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckIDValue");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Birth");
		retBuf += (char) 0x1F;
		retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "PhoneNum");
		retBuf += (char) 0x1F;
		// Reuses the request's Zip, which makeAvs also sends.
		retBuf += paymentrequest.Zip;
		retBuf = removeUnuseUS(retBuf);

		return retBuf;
	}

	/**
	 * Lodging section, built only for T00. Room rates and lodging items each fill one subfield
	 * with their own comma and "|" separators.
	 */
	private static String makeLodging(PaymentRequest paymentrequest) {
		String retBuf = "";
		PaymentRequest.LodgingInfo lodgingInfo = paymentrequest.LodgingInfo;
		try {
			// Runs on the nested LodgingInfo before its fields are concatenated.
			KillNullUtil.killNull(lodgingInfo);
			retBuf += lodgingInfo.RoomNumber;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.FolioNumber;
			retBuf += (char) 0x1F;
			retBuf += packRoomRates(lodgingInfo.RoomRates);
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.ChargeType;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.NoShowFlag;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.CheckInDate;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.CheckOutDate;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.SpecialProgramCode;
			retBuf += (char) 0x1F;
			retBuf += lodgingInfo.DepartureAdjustedAmount;
			retBuf += (char) 0x1F;
			retBuf += packLodgingItems(lodgingInfo.LodgingItems);
			retBuf = removeUnuseUS(retBuf);
			return retBuf;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each rate becomes "StayDuration,RoomRateAmount,RoomRateTax", with "|" between rates. For
	 * example, two rates give "2,100.00,8.00|1,90.00,7.20". A null or empty list gives "".
	 */
	private static String packRoomRates(List<PaymentRequest.LodgingInfo.RoomRates> roomRates) {
		if (roomRates == null || roomRates.isEmpty()) {
			return "";
		}

		String retBuf = "";
		for (PaymentRequest.LodgingInfo.RoomRates room : roomRates) {
			String tempBuf = "";
			String c = ",";
			tempBuf += room.StayDuration;
			tempBuf += c;
			tempBuf += room.RoomRateAmount;
			tempBuf += c;
			tempBuf += room.RoomRateTax;
			// Whether a "|" follows is decided by the element's indexOf position compared with the
			// last index.
			if (roomRates.indexOf(room) != roomRates.size() - 1) {
				tempBuf += "|";
			}
			retBuf += tempBuf;
		}

		return retBuf;
	}

	/**
	 * Same scheme as packRoomRates, with "ItemType,ItemAmount,ItemCode" per item.
	 */
	private static String packLodgingItems(List<PaymentRequest.LodgingInfo.LodgingItem> lodgingItems) {
		if (lodgingItems == null || lodgingItems.isEmpty()) {
			return "";
		}

		String retBuf = "";
		for (PaymentRequest.LodgingInfo.LodgingItem lodgingItem : lodgingItems) {
			String tempBuf = "";
			String c = ",";
			tempBuf += lodgingItem.ItemType;
			tempBuf += c;
			tempBuf += lodgingItem.ItemAmount;
			tempBuf += c;
			tempBuf += lodgingItem.ItemCode;
			if (lodgingItems.indexOf(lodgingItem) != lodgingItems.size() - 1) {
				tempBuf += "|";
			}
			retBuf += tempBuf;
		}

		return retBuf;
	}

	/**
	 * Counts US characters from the end of the string and cuts them off, so interior empty
	 * subfields keep their positions. For example, "A", US, US gives i = 2 and returns "A". A
	 * string made only of US, or an empty string, returns "".
	 */
	private static String removeUnuseUS(String src) {
		int i = 0;

		for (i = 0; i < src.length(); i++) {
			if (src.charAt(src.length() - 1 - i) == (char) 0x1F) {
			} else
				break;
		}

		return src.substring(0, src.length() - i);
	}

	/**
	 * Derives the EBT type letter: "C" for cash benefit, and for food stamp "V" when ExtData
	 * EBTFoodStampVoucher is "T", otherwise "F". Any non-EBT tender gives "".
	 */
	private static String getEBTtype(PaymentRequest paymentrequest) {
		String pax = "";
		if (paymentrequest.TenderType == POSLinkCommon.PAX_TENDER_EBT_CASHBENEFIT) {
			pax = "C";
		} else if (paymentrequest.TenderType == POSLinkCommon.PAX_TENDER_EBT_FOODSTAMP) {
			String tgate = POSLinkCommon.readFromExt(paymentrequest.ExtData, "EBTFoodStampVoucher");
			if (tgate.compareTo("T") == 0) {
				pax = "V";
			} else {
				pax = "F";
			}
		} else if (paymentrequest.TenderType == POSLinkCommon.PAX_TENDER_EBT) {
			// For generic EBT the explicit ExtData EBTType wins. Only when it is empty does a
			// voucher flag of "T" give "V"; otherwise the subfield stays empty.
			pax = POSLinkCommon.readFromExt(paymentrequest.ExtData, "EBTType");
			if ("".equals(pax)) {
				String tgate = POSLinkCommon.readFromExt(paymentrequest.ExtData, "EBTFoodStampVoucher");
				if (tgate.compareTo("T") == 0) {
					pax = "V";
				}
			}
		}
		return pax;
	}
}
