package com.pax.poslink;

import com.pax.poslink.internal.FilterMapBuilder;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.internal.ResponseFields;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/*
 * This class can only be used in this package.
 */
class PaymentPacker {

    // Maps ExtData keys to their protocol tags
    private static final Map<String, String> fieldTags;

    static {
        fieldTags = FilterMapBuilder.create()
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
                .build();
    }

    /*
     * Builds the payment message and wraps each part as STX + data + ETX + LRC.
     */
    static int buildFrames(PaymentRequest paymentRequest, ArrayList<String> frames) {
        int retStatus;
        ArrayList<String> contexts = new ArrayList<String>();

        retStatus = buildPaymentMessage(paymentRequest, contexts);
        if (retStatus < 0) {
            return retStatus;
        }

        for (int i = 0; i < contexts.size(); i++) {
            String context = contexts.get(i);
            context += "\u0003";
            String context1 = "" + POSLinkCommon.lrc(context);
            frames.add("\u0002" + context + context1);
        }
        return 0;
    }

    /* Packs the payment message header (tender, version, trans type) and body.
     */
    private static int buildPaymentMessage(PaymentRequest paymentRequest, ArrayList<String> contexts) {
        String context;
        context = "";

        if (paymentRequest.TenderType == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        }
        String tender = getTenderCode(paymentRequest.TenderType);
        if (tender.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,tender type error");
            return -1003;
        }
        context += tender;
        context += "\u001c";
        context += "1.54";
        context += "\u001c";
        if (paymentRequest.TransType == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        }
        String trans = POSLinkCommon.getPayType(paymentRequest.TransType);
        if (trans.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,trans type error");
            return -1004;
        }
        context += trans;
        context += "\u001c";
        try {
            KillNullUtil.killNull(paymentRequest);
        } catch(Exception e) {
            e.printStackTrace();
        }
        context += buildTransactionBody(tender, paymentRequest);
        contexts.add(context);
        return 0;
    }

    // Looks up the tender code for a tender type
    private static String getTenderCode(int transCode) {
        String tr = "";
        for (int i = 0; i < POSLinkCommon.TENDER_CODES.length; i++) {
            String s = Integer.toString(transCode);
            if (s.compareTo(POSLinkCommon.TENDER_CODES[i][0]) == 0) {
                tr = POSLinkCommon.TENDER_CODES[i][1];
                break;
            }
        }
        return tr;
    }

    private static String buildTransactionBody(String tender, PaymentRequest paymentRequest) {
        String context = "";

        /** Amount related fields */
        String amountfield = buildAmounts(paymentRequest);
        /** Card Data related fields */
        String cardfield = buildCardData(paymentRequest);
        /** Reference related fields */
        String refnumfield = buildReferenceData(paymentRequest);
        /** Address related fields */
        String addressfield = buildAddressData(paymentRequest);
        /** Clerk related fields */
        String clerkfield = buildClerkData(paymentRequest);
        /** Commercial Card Request Data */
        String commercialfield = buildCommercialData(paymentRequest);
        /** MOTO */
        String motofield = buildMotoData(paymentRequest);
        /** extended data */
        String extfield = buildExtFields(paymentRequest);
        /** CheckData Request Data */
        String checkfield = buildCheckData(paymentRequest);

        if ("T00".equals(tender)) {
            String lodgingfield = buildLodgingData(paymentRequest);

            context += amountfield;
            context += "\u001c";
            context += cardfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += addressfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += commercialfield;
            context += "\u001c";
            context += motofield;
            context += "\u001c";
            context = context + extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            context += "\u001c";
            context = context + lodgingfield;
        } else if ("T02".equals(tender)) { // T02
            String lodgingfield = buildLodgingData(paymentRequest);

            context += amountfield;
            context += "\u001c";
            context += cardfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            context += "\u001c";
            context = context + lodgingfield;
        } else if ("T04".equals(tender)) { // T04
            context += amountfield;
            context += "\u001c";
            context += cardfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
        } else if ("T06".equals(tender)) { // T06
            context += amountfield;
            context += "\u001c";
            context += cardfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
        } else if ("T08".equals(tender)) {
            context += amountfield;
            context += "\u001c";
            context += cardfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
        } else if ("T10".equals(tender)) {
            context += amountfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
        } else if ("T12".equals(tender)) {
            context += amountfield;
            context += "\u001c";
            context += checkfield;
            context += "\u001c";
            context += refnumfield;
            context += "\u001c";
            context += clerkfield;
            context += "\u001c";
            context += extfield;
            context += "\u001c";
            context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"POSEchoData");
            context += "\u001c";
            context += NumberUtils.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
        } else if ("T14".equals(tender)) {
            context += amountfield;
            context += "\u001c";
            context += refnumfield;
        }
        return context;
    }

    /**
     * Build amount related fields.
     */
    private static String buildAmounts(PaymentRequest paymentRequest) {
        String context = "";

        context += paymentRequest.Amount;
        context += "\u001f";
        context += paymentRequest.TipAmt;
        context += "\u001f";
        context += paymentRequest.CashBackAmt;
        context += "\u001f";
        context += paymentRequest.SurchargeAmt;
        context += "\u001f";
        context += paymentRequest.TaxAmt;
        context += "\u001f";
        context += paymentRequest.FuelAmt;
        context += "\u001f";
        context += paymentRequest.ServiceFee;
        context += "\u001f";

        return trimTrailingSeparators(context);
    }

    /**
     * Build card data related fields.
     */
    private static String buildCardData(PaymentRequest paymentRequest) {
        String context = "";

        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"Account");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"ExpDate");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CVV");
        context += "\u001f";
        context += getEbtSubtype(paymentRequest);
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"VoucherNum");
        context += "\u001f";
        context += ("T".equals(POSLinkCommon.readFromExt(paymentRequest.ExtData,"Force")) ? "1" : "");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"FirstName");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"LastName");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CountryCode");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"StateCode");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CityName");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"EmailAddress");
        context += "\u001f";
        context += paymentRequest.GiftCardType;
        context += "\u001f";

        return trimTrailingSeparators(context);
    }

    /**
     * Build reference related fields.
     */
    private static String buildReferenceData(PaymentRequest paymentRequest) {
        String context = "";

        context += paymentRequest.ECRRefNum;
        context += "\u001f";
        context += paymentRequest.InvNum;
        context += "\u001f";
        context += paymentRequest.AuthCode;
        context += "\u001f";
        context += paymentRequest.OrigRefNum;
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData, "TimeStamp");
        context += "\u001f";
        context += paymentRequest.ECRTransID;
        context += "\u001f";
        String origEcrRefNum = paymentRequest.OrigECRRefNum;
        if (origEcrRefNum == null || origEcrRefNum.isEmpty()) {
            origEcrRefNum = POSLinkCommon.readFromExt(paymentRequest.ExtData, "OrigECRRefNum");
        }
        context += origEcrRefNum;
        context += "\u001f";
        context += paymentRequest.Original.PaymentService2000;
        context += "\u001f";
        context += paymentRequest.Original.AuthorizationResponse;
        context += "\u001f";

        return trimTrailingSeparators(context);
    }
    /**
     * Build address related fields.
     */
    private static String buildAddressData(PaymentRequest paymentRequest) {
        String context = "";

        context += paymentRequest.Zip;
        context += "\u001f";
        context += paymentRequest.Street;
        context += "\u001f";
        context += paymentRequest.Street2;
        context += "\u001f";

        return trimTrailingSeparators(context);
    }

    /**
     * Build clerk related fields.
     */
    private static String buildClerkData(PaymentRequest paymentRequest) {
        String context = "";

        context += paymentRequest.ClerkID;
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"ShiftID");
        context += "\u001f";

        return trimTrailingSeparators(context);
    }

    /**
     * Build commercial related fields.
     */
    private static String buildCommercialData(PaymentRequest paymentRequest) {
        String context = "";

        context +=  NumberUtils.isEmpty(paymentRequest.PONum) ? paymentRequest.CommercialCard_2.PONumber: paymentRequest.PONum;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.CustomerCode) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"CustomerCode") : paymentRequest.CommercialCard_2.CustomerCode;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.TaxExempt) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"TaxExempt") : paymentRequest.CommercialCard_2.TaxExempt;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.TaxExemptID) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"TaxExemptID") : paymentRequest.CommercialCard_2.TaxExemptID;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.MerchantTaxID) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"MerchantTaxID") : paymentRequest.CommercialCard_2.MerchantTaxID;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.DestinationZipCode) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"DestinationZipCode") : paymentRequest.CommercialCard_2.DestinationZipCode;
        context += "\u001f";
        context += NumberUtils.isEmpty(paymentRequest.CommercialCard_2.ProductDescription) ? POSLinkCommon.readFromExt(paymentRequest.ExtData,"ProductDescription") : paymentRequest.CommercialCard_2.ProductDescription;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.ShipFromZipCode;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.DestinationCountryCode;
        context += "\u001f";
        context += buildTaxDetails(paymentRequest);
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.SummaryCommodityCode;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.DiscountAmount;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.FreightAmount;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.DutyAmount;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.OrderDate;
        context += "\u001f";
        context += buildLineItems(paymentRequest);
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.ShippingCompany;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.ShippingTrackingNumber;
        context += "\u001f";
        context += paymentRequest.CommercialCard_2.AdditionalFees;

        return context;

    }

    private static String buildTaxDetails(PaymentRequest paymentRequest) {
        String ret = "";
        List<PaymentRequest.CommercialCard.TaxDetail> list = paymentRequest.CommercialCard_2.TaxDetails;
        if (list.size() < 1 ) {
            return ret;
        }
        for (int i = 0; i < list.size(); i++) {
            ret += list.get(i).toCsv();
            if (i != list.size() - 1) {
                ret += "|";
            }
        }
        return ret;
    }

    private static String buildLineItems(PaymentRequest paymentRequest) {
        String ret = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> list = paymentRequest.CommercialCard_2.LineItemDetails;
        if (list.size() < 1 ) {
            return ret;
        }
        for (int i = 0; i < list.size(); i++) {
            ret += list.get(i).toRecordString();
            if (i != list.size() - 1) {
                ret += "\u001d";
            }
        }
        return ret;
    }

    /**
     * Build moto related fields.
     */
    private static String buildMotoData(PaymentRequest paymentRequest) {
        String context = "";

        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"MOTOECommerceMode");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"MOTOECommerceTransType");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"ECommerceSecureType");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"MOTOECommerceOrderNum");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"Installments");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CurrentInstallment");
        context += "\u001f";

        return trimTrailingSeparators(context);
    }

    /**
     * Build TAG=value pairs from the annotated, non-empty String fields of an object.
     */
    private static String buildAnnotatedFields(Object obj) {
        StringBuilder context = new StringBuilder();
        StringBuilder tokenContext = new StringBuilder();
        StringBuilder cardTypeContext = new StringBuilder();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                boolean acc = f.isAccessible();
                f.setAccessible(true);
                String value = (String) f.get(obj);
                if (!NumberUtils.isEmpty(value)) {
                    if (f.isAnnotationPresent(ResponseFields.ResponseField.class)) {
                        ResponseFields.ResponseField responseField = f.getAnnotation(ResponseFields.ResponseField.class);
                        if ("TOKEN".equals(responseField.tag())) {
                            tokenContext.append(responseField.tag()).append("=").append(value);
                            tokenContext.append("\u001f");
                        } else if ("CARDTYPE".equals(responseField.tag())) {
                            cardTypeContext.append(responseField.tag()).append("=").append(value);
                            cardTypeContext.append("\u001f");
                        } else if ("ORIGTRANSTYPE".equals(responseField.tag())) {
                            String trans = POSLinkCommon.getPayType(NumberUtils.parseInt(value));
                            context.append(responseField.tag()).append("=").append(trans);
                            context.append("\u001f");
                        } else {
                            context.append(responseField.tag()).append("=").append(value);
                            context.append("\u001f");
                        }
                    }
                }
                f.setAccessible(acc);
            } catch (IllegalAccessException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        context.append(tokenContext.toString());
        context.append(cardTypeContext.toString());
        return context.toString();
    }

    /**
     * Build extended fields;
     */
    public static String buildExtFields(PaymentRequest paymentRequest) {
        StringBuilder extFields = new StringBuilder("");
        StringBuilder tokenFields = new StringBuilder();
        StringBuilder cardTypeFields = new StringBuilder();
        StringBuilder hrefFields = new StringBuilder();
        extFields.append(buildAnnotatedFields(paymentRequest.Restaurant));
        extFields.append(buildAnnotatedFields(paymentRequest.HostGateWay));
        extFields.append(buildAnnotatedFields(paymentRequest.TransactionBehavior));
        extFields.append(buildAnnotatedFields(paymentRequest.Original));
        extFields.append(buildAnnotatedFields(paymentRequest.FleetCard));
        extFields.append(buildAnnotatedFields(paymentRequest.MultiMerchant));
        for (String key : fieldTags.keySet()) {
            String value = POSLinkCommon.readFromExt(paymentRequest.ExtData,key);
            if (!value.isEmpty()) {
                String tag = fieldTags.get(key);
                // skip tags already set from the request objects
                if (Pattern.matches(".*\u001f" + tag + "=.*",extFields) || Pattern.matches("^" + tag + "=.*",extFields)) {
                    continue;
                }
                if ("Token".equals(key)) {
                    tokenFields.append(tag).append("=").append(value);
                    tokenFields.append("\u001f");
                } else if ("CardType".equals(key)) {
                    cardTypeFields.append(tag).append("=").append(value);
                    cardTypeFields.append("\u001f");
                } else if ("HRefNum".equals(key)) {
                    hrefFields.append(tag).append("=").append(value);
                    hrefFields.append("\u001f");
                } else if ("OrigTransType".equals(key)) {
                    String trans = POSLinkCommon.getPayType(NumberUtils.parseInt(value));
                    extFields.append(tag).append("=").append(trans);
                    extFields.append("\u001f");
                } else {
                    extFields.append(tag).append("=").append(value);
                    extFields.append("\u001f");
                }
            }
        }
        extFields.insert(0, hrefFields.toString());
        extFields.append(tokenFields.toString());
        extFields.append(cardTypeFields.toString());
        extFields = new StringBuilder(trimTrailingSeparators(extFields.toString()));
        return extFields.toString();
    }

    /**
     * Build Check related fields.
     */
    private static String buildCheckData(PaymentRequest paymentRequest) {
        String context = "";

        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckSaleType");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckRoutingNum");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"Account");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckNum");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckType");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckIDType");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"CheckIDValue");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"Birth");
        context += "\u001f";
        context += POSLinkCommon.readFromExt(paymentRequest.ExtData,"PhoneNum");
        context += "\u001f";
        context += paymentRequest.Zip;

        return trimTrailingSeparators(context);
    }

    /**
     * Build Lodging related fields.
     */
    private static String buildLodgingData(PaymentRequest paymentRequest) {
        String context = "";
        PaymentRequest.LodgingInfo lodgingInfo = paymentRequest.LodgingInfo;

        try {
            KillNullUtil.killNull(lodgingInfo);
            context += lodgingInfo.RoomNumber;
            context += "\u001f";
            context += lodgingInfo.FolioNumber;
            context += "\u001f";
            context += buildRoomRates(lodgingInfo.RoomRates);
            context += "\u001f";
            context += lodgingInfo.ChargeType;
            context += "\u001f";
            context += lodgingInfo.NoShowFlag;
            context += "\u001f";
            context += lodgingInfo.CheckInDate;
            context += "\u001f";
            context += lodgingInfo.CheckOutDate;
            context += "\u001f";
            context += lodgingInfo.SpecialProgramCode;
            context += "\u001f";
            context += lodgingInfo.DepartureAdjustedAmount;
            context += "\u001f";
            context += buildLodgingItems(lodgingInfo.LodgingItems);

            return trimTrailingSeparators(context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String buildRoomRates(List<PaymentRequest.LodgingInfo.RoomRates> rates) {
        if (rates == null || rates.isEmpty()) {
            return "";
        }

        String context = "";
        for (PaymentRequest.LodgingInfo.RoomRates rate : rates) {
            context += "";
            context += rate.StayDuration;
            context += ",";
            context += rate.RoomRateAmount;
            context += ",";
            context += rate.RoomRateTax;
            if (rates.indexOf(rate) != rates.size() - 1) {
                context += "|";
            }
        }
        return context;
    }

    private static String buildLodgingItems(List<PaymentRequest.LodgingInfo.LodgingItem> lodgingItems) {
        if (lodgingItems == null || lodgingItems.isEmpty()) {
            return "";
        }

        String context = "";
        for (PaymentRequest.LodgingInfo.LodgingItem item : lodgingItems) {
            context += "";
            context += item.ItemType;
            context += ",";
            context += item.ItemAmount;
            context += ",";
            context += item.ItemCode;
            if (lodgingItems.indexOf(item) != lodgingItems.size() - 1) {
                context += "|";
            }
        }
        return context;
    }

    private static String trimTrailingSeparators(String str) {
        int cnt = 0;
        String ret = "";

        for (cnt = 0; cnt < str.length(); cnt++) {
            if(str.charAt(str.length() - 1 - cnt) != '\u001f') {
                break;
            }
        }
        ret = str.substring(0, str.length() - cnt);
        return ret;
    }

    private static String getEbtSubtype(PaymentRequest paymentRequest) {
        String subtype = "";
        if (paymentRequest.TenderType == 5) {
            subtype = "C";
        } else if (paymentRequest.TenderType == 4) {
            if (POSLinkCommon.readFromExt(paymentRequest.ExtData,"EBTFoodStampVoucher").compareTo("T") == 0) {
                subtype = "V";
            } else {
                subtype = "F";
            }
        } else if (paymentRequest.TenderType == 9) {
            subtype = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTType");
            if ("".equals(subtype)) {
                if (POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0) {
                    subtype = "V";
                }
            }
        }
        return subtype;
    }
}
