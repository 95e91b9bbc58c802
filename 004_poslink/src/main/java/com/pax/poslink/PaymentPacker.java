package com.pax.poslink;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class PaymentPacker {

    private static final Map<String, String> XML_TAG_NAME_MAP_NAME_VAL =
            MapBuilder.<String, String>create()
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
                    .put("DistransPrompts","DISTRANSPROMPTS")
                    .build();

    static int pack(PaymentRequest paymentrequest, ArrayList<String> packSBuf) {
        String items = "";
        ArrayList<String> SItem = new ArrayList<String>();
        char cl;
        String packBuf = "";

        int iRet = packItems(paymentrequest, SItem);

        if (iRet < 0) {
            return iRet;
        }

        // frame each item as STX + item + ETX + LRC
        for (int i = 0; i < SItem.size(); i++) {
            items = (String) SItem.get(i);
            items += "\u0003";
            cl = POSLinkCommon.lrc(items);
            packBuf = "\u0002" + items + cl;
            packSBuf.add(packBuf);
        }

        return 0;
    }


    /**
     * @return 0 on success, otherwise a negative error code
     */
    private static int packItems(PaymentRequest paymentrequest, ArrayList<String> packSBuf) {
        String tmp = "";
        String eachTypes = "";
        String scommand = "";
        String packBuf = "";

        //tender type
        if (paymentrequest.TenderType == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        }
        tmp = getPayCommand(paymentrequest.TenderType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,tender type error");
            return -1003;
        }
        scommand = tmp;
        packBuf = tmp;

        //field separator
        packBuf += (char) 0x1C;

        //version
        packBuf += "1.62";
        packBuf += (char) 0x1C;

        //trans type
        if (paymentrequest.TransType == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        }

        tmp = POSLinkCommon.getPayType(paymentrequest.TransType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,trans type error");
            return -1004;
        }
        packBuf += tmp;
        packBuf += (char) 0x1C;

        //check entity values
        try {
            KillNullUtil.killNull(paymentrequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //other types
        eachTypes = pacEachType(scommand, paymentrequest);
        packBuf += eachTypes;
        packSBuf.add(packBuf);

        return 0;
    }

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
        String hostCredentialInformation = makeHostCredentialInformation(paymentrequest);

        if ("T00".equals(type)) {
            String lodgingInfo = makeLodging(paymentrequest);
            String autoRentalInfo = makeAutoRental(paymentrequest);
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
            retBuf += PaxStringUtil.isEmpty(paymentrequest.ContinuousScreen) ? "0" : paymentrequest.ContinuousScreen;
            retBuf += (char) 0x1C;
            retBuf += lodgingInfo;
            retBuf += (char) 0x1C;
            retBuf += autoRentalInfo;
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
        } else if ("T02".equals(type)) {
            String lodgingInfo = makeLodging(paymentrequest);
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
            retBuf += (char) 0x1C;
            retBuf += lodgingInfo;
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;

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
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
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
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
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
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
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
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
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
            retBuf += (char) 0x1C;
            retBuf += hostCredentialInformation;
        } else if ("T14".equals(type)) {
            retBuf += amounts;
            retBuf += (char) 0x1C;
            retBuf += traces;
        }

        return retBuf;
    }

    /**
     * Packs host credential information as MID, user name and password separated by 0x1F;
     * trailing empty fields are trimmed.
     */
    private static String makeHostCredentialInformation(PaymentRequest paymentRequest) {
        String retBuf = "";
        PaymentRequest.HostCredentialInformation hostCredentialInformation = paymentRequest.HostCredentialInformation;
        try {
            KillNullUtil.killNull(hostCredentialInformation);
            retBuf += hostCredentialInformation.MID;
            retBuf += Character.toString((char) 0x1F);
            retBuf += hostCredentialInformation.ServiceUser;
            retBuf += Character.toString((char) 0x1F);
            retBuf += hostCredentialInformation.ServicePassword;
            retBuf = removeUnuseUS(retBuf);
            return retBuf;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String makeAmount(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += paymentrequest.Amount;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.TipAmt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CashBackAmt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.SurchargeAmt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.TaxAmt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.FuelAmt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.ServiceFee;

        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeAccount(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Account");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ExpDate");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CVV");
        retBuf += Character.toString((char) 0x1F);
        retBuf += getEBTtype(paymentrequest);
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "VoucherNum");
        retBuf += Character.toString((char) 0x1F);
        String force = paymentrequest.TransactionBehavior.ForceDuplicate;
        if (force == null || force.isEmpty()) {
            String temp = POSLinkCommon.readFromExt(paymentrequest.ExtData, "Force");
            if (!temp.isEmpty()) {
                force = "T".equals(temp) ? "1" : "0";
            }
        }
        retBuf += force;
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "FirstName");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "LastName");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CountryCode");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "StateCode");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CityName");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "EmailAddress"); //EMAILADDR
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.GiftCardType; //GIFTCARDTYPE
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CVVBypassReason; //CVVBYPASSREASON
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.GiftTenderType;
        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeTrace(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += paymentrequest.ECRRefNum;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.InvNum;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.AuthCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.OrigRefNum;
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "TimeStamp");
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.ECRTransID;
        retBuf += Character.toString((char) 0x1F);

        String origECRRefNum = paymentrequest.OrigECRRefNum;
        if (origECRRefNum == null || origECRRefNum.isEmpty()) {
            origECRRefNum = POSLinkCommon.readFromExt(paymentrequest.ExtData, "OrigECRRefNum");
        }
        retBuf += origECRRefNum;
        retBuf += Character.toString((char) 0x1F);

        retBuf += paymentrequest.Original.PaymentService2000;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.Original.AuthorizationResponse;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.OrigTraceNum; //ORIGTRACENUM
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.Original.TransactionIdentifier;

        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeAvs(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += paymentrequest.Zip;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.Street;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.Street2;

        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeCashier(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += paymentrequest.ClerkID;
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ShiftID");

        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeCommercial(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += PaxStringUtil.isEmpty(paymentrequest.PONum) ? paymentrequest.CommercialCard_2.PONumber : paymentrequest.PONum;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.CustomerCode) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "CustomerCode") : paymentrequest.CommercialCard_2.CustomerCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.TaxExempt) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "TaxExempt") : paymentrequest.CommercialCard_2.TaxExempt;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.TaxExemptID) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "TaxExemptID") : paymentrequest.CommercialCard_2.TaxExemptID;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.MerchantTaxID) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "MerchantTaxID") : paymentrequest.CommercialCard_2.MerchantTaxID;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.DestinationZipCode) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "DestinationZipCode") : paymentrequest.CommercialCard_2.DestinationZipCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += PaxStringUtil.isEmpty(paymentrequest.CommercialCard_2.ProductDescription) ? POSLinkCommon.readFromExt(paymentrequest.ExtData, "ProductDescription") : paymentrequest.CommercialCard_2.ProductDescription;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.ShipFromZipCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.DestinationCountryCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += makeTaxDetail(paymentrequest);
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.SummaryCommodityCode;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.DiscountAmount;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.FreightAmount;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.DutyAmount;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.OrderDate;
        retBuf += Character.toString((char) 0x1F);
        retBuf += makeLineItemDetail(paymentrequest);
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.ShippingCompany;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.ShippingTrackingNumber;
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.CommercialCard_2.AdditionalFees;
        return retBuf;
    }

    private static String makeTaxDetail(PaymentRequest paymentrequest) {
        String retBuf = "";
        List<PaymentRequest.CommercialCard.TaxDetail> taxDetails = paymentrequest.CommercialCard_2.TaxDetails;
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

    private static String makeLineItemDetail(PaymentRequest paymentrequest) {
        String retBuf = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> lineItemDetails = paymentrequest.CommercialCard_2.LineItemDetails;
        if (lineItemDetails.size() < 1) {
            return retBuf;
        }
        for (int i = 0; i < lineItemDetails.size(); i++) {
            retBuf += lineItemDetails.get(i).pack();
            if (i != lineItemDetails.size() - 1) {
                retBuf += Character.toString((char) 0x1D);
            }
        }
        return retBuf;
    }

    private static String makeMOTO(PaymentRequest paymentrequest) {
        String retBuf = "";

        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceMode");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceTransType");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "ECommerceSecureType");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "MOTOECommerceOrderNum");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Installments");
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CurrentInstallment");

        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    public static String makeAdds(PaymentRequest paymentRequest) {
        StringBuilder retBuf = new StringBuilder("");
        StringBuilder tokenBuf = new StringBuilder();
        StringBuilder cardTypeBuf = new StringBuilder();
        StringBuilder hrefBuf = new StringBuilder();

        retBuf.append(makeAdditional(paymentRequest.Restaurant));
        retBuf.append(makeAdditional(paymentRequest.HostGateWay));
        retBuf.append(makeAdditional(paymentRequest.TransactionBehavior));
        retBuf.append(makeAdditional(paymentRequest.Original));
        retBuf.append(makeAdditional(paymentRequest.FleetCard));


        retBuf.append(makeAdditional(paymentRequest.MultiMerchant));

        final Set<String> keySet = XML_TAG_NAME_MAP_NAME_VAL.keySet();
        for (final String xmlTag : keySet) {
            final String value = POSLinkCommon.readFromExt(paymentRequest.ExtData, xmlTag);
            if (value.isEmpty()) {
                continue;
            }

            // skip tags already set through the request's typed fields
            final String name = XML_TAG_NAME_MAP_NAME_VAL.get(xmlTag);
            if (Pattern.matches(".*\u001F" + name + "=.*", retBuf) || Pattern.matches("^" + name + "=.*", retBuf)) {
                continue;
            }

            if ("Token".equals(xmlTag)) {
                tokenBuf.append(name).append("=").append(value);
                tokenBuf.append(Character.toString((char) 0x1F));
                continue;
            }

            if ("CardType".equals(xmlTag)) {
                cardTypeBuf.append(name).append("=").append(value);
                cardTypeBuf.append(Character.toString((char) 0x1F));
                continue;
            }
            if ("HRefNum".equals(xmlTag)) {
                hrefBuf.append(name).append("=").append(value);
                hrefBuf.append(Character.toString((char) 0x1F));
                continue;
            }

            if ("OrigTransType".equals(xmlTag)) {
                final String transType = POSLinkCommon.getPayType(PaxStringUtil.parseInt(value));
                retBuf.append(name).append("=").append(transType);
                retBuf.append(Character.toString((char) 0x1F));
                continue;
            }

            retBuf.append(name).append("=").append(value);
            retBuf.append(Character.toString((char) 0x1F));
        }
        retBuf.insert(0,hrefBuf.toString());
        retBuf.append(tokenBuf.toString());
        retBuf.append(cardTypeBuf.toString());

        retBuf = new StringBuilder(removeUnuseUS(retBuf.toString()));
        return retBuf.toString();
    }

    private static String makeAdditional(Object object) {

        StringBuilder retBuf = new StringBuilder();
        StringBuilder tokenBuf = new StringBuilder();
        StringBuilder cardTypeBuf = new StringBuilder();
        Field[] fields = object.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            try {
                boolean temp = field.isAccessible();
                field.setAccessible(true);
                final String value = (String) field.get(object);
                if (!PaxStringUtil.isEmpty(value) && field.isAnnotationPresent(ExtDataName.class)) {
                    ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
                    if ("TOKEN".equals(extDataName.value())) {
                        tokenBuf.append(extDataName.value()).append("=").append(value);
                        tokenBuf.append(Character.toString((char) 0x1F));
                    } else if ("CARDTYPE".equals(extDataName.value())) {
                        cardTypeBuf.append(extDataName.value()).append("=").append(value);
                        cardTypeBuf.append(Character.toString((char) 0x1F));
                    } else if ("ORIGTRANSTYPE".equals(extDataName.value())) {
                        final String transType = POSLinkCommon.getPayType(PaxStringUtil.parseInt(value));
                        retBuf.append(extDataName.value()).append("=").append(transType);
                        retBuf.append(Character.toString((char) 0x1F));
                    } else {
                        retBuf.append(extDataName.value()).append("=").append(value);
                        retBuf.append(Character.toString((char) 0x1F));
                    }
                }

                field.setAccessible(temp);
            } catch (IllegalAccessException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        retBuf.append(tokenBuf.toString());
        retBuf.append(cardTypeBuf.toString());

        return retBuf.toString();
    }

    private static String makeChecks(PaymentRequest paymentrequest) {
        String retBuf = "";
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckSaleType");    //CHECKSALETYPE
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckRoutingNum");        //CHECKROUTINGNUM
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Account");				//ACCT
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckNum");				//CHECKNUM
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckType");				//CHECKTYPE
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckIDType");			//CHECKIDTYPE
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "CheckIDValue");			//CHECKIDVALUE
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "Birth");					//BIRTH
        retBuf += Character.toString((char) 0x1F);
        retBuf += POSLinkCommon.readFromExt(paymentrequest.ExtData, "PhoneNum");				//PHONENUM
        retBuf += Character.toString((char) 0x1F);
        retBuf += paymentrequest.Zip;                                        //ZIP
        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    private static String makeLodging(PaymentRequest paymentrequest) {
        String retBuf = "";
        PaymentRequest.LodgingInfo lodgingInfo = paymentrequest.LodgingInfo;
        try {
            KillNullUtil.killNull(lodgingInfo);
            retBuf += lodgingInfo.RoomNumber; //ROOMNUM
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.FolioNumber; //FOLIONUM
            retBuf += Character.toString((char) 0x1F);
            retBuf += packRoomRates(lodgingInfo.RoomRates); // Room rate list
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.ChargeType; //CHARGETYPE
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.NoShowFlag; //NOSHOWFLAG
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.CheckInDate; //CHECKINDATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.CheckOutDate; //CHECKOUTDATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.SpecialProgramCode; //SPECIALPROGRAMCODE
            retBuf += Character.toString((char) 0x1F);
            retBuf += lodgingInfo.DepartureAdjustedAmount; //DEPARTUREADJUSTEDAMOUNT
            retBuf += Character.toString((char) 0x1F);
            retBuf += packLodgingItems(lodgingInfo.LodgingItems); // lodging item list
            retBuf = removeUnuseUS(retBuf);
            return retBuf;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String makeAutoRental(PaymentRequest paymentRequest) {
        String retBuf = "";
        PaymentRequest.AutoRentalInfo autoRentalInfo = paymentRequest.AutoRentalInfo;
        try {
            KillNullUtil.killNull(autoRentalInfo);
            retBuf += autoRentalInfo.AgreementNumber; //AGREEMENTNUMBER
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.DailyRate; //DAILYRATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.RentalDuration; //RENTALDURATION
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.InsuranceAmount; //INSURANCEAMOUNT
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.AllocatedMiles; //ALLOCATEDMILES
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.MileRate; //MILERATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.Name; //NAME
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.DriverLicenseNumber; //DRIVERLICENSENUMBER
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.RentalProgramType; //RENTALPROGRAMTYPE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.PickupLocationName; //PICKUPLOCATIONNAME
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.PickupCity; //PICKUPCITY
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.PickupState; //PICKUPSTATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.PickupCountryCode; //PICKUPCOUNTRYCODE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.PickupDatetime; //PICKUPDATETIME
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ReturnLocation; //RETURNLOCATION
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ReturnCity; //RETURNCITY
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ReturnState; //RETURNSTATE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ReturnCountryCode; //RETURNCOUNTRYCODE
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ReturnDatetime; //RETURNDATETIME
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.TotalMiles; //TOTALMILES
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.CustomerTaxID; //CUSTOMERTAXID
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.VehicleClassID; //VEHICLECLASSID
            retBuf += Character.toString((char) 0x1F);
            retBuf += packExtraChargeItems(autoRentalInfo.ExtraChargeItems); //Extra Charge Items list
            retBuf += Character.toString((char) 0x1F);
            retBuf += autoRentalInfo.ExtraChargesAmount; //EXTRACHARGESAMOUNT
            retBuf = removeUnuseUS(retBuf);
            return retBuf;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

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
            if (roomRates.indexOf(room) != roomRates.size() - 1) {   // not last tuple in the list
                tempBuf += "|";
            }
            retBuf += tempBuf;
        }
        return retBuf;
    }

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
            if (lodgingItems.indexOf(lodgingItem) != lodgingItems.size() - 1) {   // not last tuple in the list
                tempBuf += "|";
            }
            retBuf += tempBuf;
        }
        return retBuf;
    }

    private static String packExtraChargeItems(List<PaymentRequest.AutoRentalInfo.ExtraChargeItem> extraChargeItemList) {
        if (extraChargeItemList == null || extraChargeItemList.isEmpty()) {
            return "";
        }

        String retBuf = "";
        for (PaymentRequest.AutoRentalInfo.ExtraChargeItem extraChargeItem : extraChargeItemList) {
            String tempBuf = "";
            String c = ",";
            tempBuf += extraChargeItem.ItemType;
            tempBuf += c;
            tempBuf += extraChargeItem.ExtraChargeAmount;
            if (extraChargeItemList.indexOf(extraChargeItem) != extraChargeItemList.size() - 1) {   // not last tuple in the list
                tempBuf += "|";
            }
            retBuf += tempBuf;
        }
        return retBuf;
    }

    /**
     * Strips trailing 0x1F unit separators.
     */
    private static String removeUnuseUS(String src) {
        String des = "";
        int i;
        for (i = 0; i < src.length(); i++) {
            if (src.charAt(src.length() - 1 - i) != (char) 0x1F) {
                break;
            }
        }
        des = src.substring(0, src.length() - i);
        return des;
    }

    private static String getEBTtype(PaymentRequest paymentrequest) {
        String pax = "";

        if (paymentrequest.TenderType == 5) {
            pax = "C";
        } else if (paymentrequest.TenderType == 4) {
            //find EBT type
            String tgate = POSLinkCommon.readFromExt(paymentrequest.ExtData, "EBTFoodStampVoucher");

            if (tgate.compareTo("T") == 0) {
                pax = "V";
            } else {
                pax = "F";
            }
        } else if (paymentrequest.TenderType == 9) {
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
