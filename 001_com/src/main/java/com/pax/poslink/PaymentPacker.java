package com.pax.poslink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class PaymentPacker {

    private static final Map<String, String> FIELD_TAGS = new HashMap<String, String>() {{
        put("TableNum", "TABLE");
        put("GuestNum", "GUEST");
        put("SignatureCapture", "SIGN");
        put("TicketNum", "TICKET");
        put("HRefNum", "HREF");
        put("TipRequest", "TIPREQ");
        put("SignUploadFlag", "SIGNUPLOAD");
        put("ReportStatus", "REPORTSTATUS");
        put("Token", "TOKEN");
        put("TokenRequest", "TOKENREQUEST");
        put("CardType", "CARDTYPE");
        put("CardTypeBitmap", "CARDTYPEBITMAP");
        put("PassthruData", "PASSTHRUDATA");
        put("Odometer", "ODOMETER");
        put("VehicleNo", "VEHICLENO");
        put("JobNo", "JOBNO");
        put("DriverID", "DRIVERID");
        put("EmployeeNo", "EMPLOYEENO");
        put("LicenseNo", "LICENSENO");
        put("JobID", "JOBID");
        put("DepartmentNo", "DEPARTMENTNO");
        put("CustomerData", "CUSTOMERDATA");
        put("UserID", "USERID");
        put("VehicleID", "VEHICLEID");
        put("ReturnReason", "RETURNREASON");
        put("OrigTransDate", "ORIGTRANSDATE");
        put("OrigPAN", "ORIGPAN");
        put("OrigExpiryDate", "ORIGEXPIRYDATE");
        put("OrigTransTime", "ORIGTRANSTIME");
        put("DisProgPrompts", "DISPROGPROMPTS");
        put("GatewayID", "GATEWAYID");
        put("EntryModeBitmap", "ENTRYMODEBITMAP");
        put("GetSign", "GETSIGN");
        put("ReceiptPrint", "RECEIPTPRINT");
        put("CPMode", "CPMODE");
        put("Track1Data", "TRACK1DATA");
        put("Track2Data", "TRACK2DATA");
        put("Track3Data", "TRACK3DATA");
        put("DebitNetwork", "DEBITNETWORK");
        put("MM_ID", "MM_ID");
        put("MM_Name", "MM_NAME");
        put("FleetPromptCode", "FLEETPROMPTCODE");
        put("CustomerEnrollmentCode", "CUSTOMERENROLLMENTCODE");
        put("StationNo", "STATIONNO");
        put("OrigSettlementDate", "ORIGSETTLEMENTDATE");
        put("OrigTransType", "ORIGTRANSTYPE");
        put("CustomizeData1", "CUSTOMIZEDATA1");
        put("CustomizeData2", "CUSTOMIZEDATA2");
        put("CustomizeData3", "CUSTOMIZEDATA3");
    }};

    static int packFrames(PaymentRequest request, ArrayList<String> frames) {
        ArrayList<String> contentList = new ArrayList<>();
        String commonLog = "";

        int errCode = packPayment(request, contentList);
        if(errCode < 0)
            return errCode;

        for(int i = 0; i < contentList.size(); i++) {
            String content = contentList.get(i);
            // frame layout: STX + content + ETX + LRC
            String cntAddingEnd = content + "\u0003";
            char lrc = POSLinkCommon.lrc(cntAddingEnd);
            String frame = "\u0002" + cntAddingEnd + lrc;
            frames.add(frame);
        }

        return 0;
    }

    private static int packPayment(PaymentRequest request, ArrayList<String> content) {
        String contentBody = "";
        String aSpace = "";
        String commonLog = "";
        String tmpLog = "";
        Log log = new Log();

        if(request.TransType == -1 || request.TenderType == -1) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,request no TransType or TenderType");
            return -1002;
        }

        String tenderCode = getTenderCode(request.TenderType);
        if(tenderCode.length() == 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,tender type error");
            return -1001;
        }

        contentBody += tenderCode + "\u001c" + "1.39" + "\u001c";
        String typeCode = POSLinkCommon.getPayType(request.TransType);
        if(typeCode.length() == 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,trans type error");
            return -1000;
        }

        contentBody += typeCode + "\u001c";
        String transBody = "";
        transBody = buildTransBody(tenderCode, request);
        contentBody += transBody;
        content.add(contentBody);

        return 0;
    }

    private static String getTenderCode(int tenderType) {
        String tenderCode = "";

        for(int i = 0; i < POSLinkCommon.transCodeTable.length; i++) {
            if(Integer.toString(tenderType).compareTo(POSLinkCommon.transCodeTable[i][0]) == 0) {
                tenderCode = POSLinkCommon.transCodeTable[i][1];
                break;
            }
        }

        return tenderCode;
    }

    private static String buildTransBody(String tenderCode, PaymentRequest request) {
        String transBody = "";

        String amounts = buildAmounts(request);
        String cardInfo = buildCardInfo(request);
        String refInfo = buildRefInfo(request);
        String addressInfo = buildAddressInfo(request);
        String clerkInfo = buildClerkInfo(request);
        String enhancedData = buildEnhancedData(request);
        String motoInfo = buildMotoInfo(request);
        String extFields = buildExtFields(request);
        String checkInfo = buildCheckInfo(request);

        if("T00".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += addressInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += enhancedData;
            transBody += "\u001c";
            transBody += motoInfo;
            transBody += "\u001c";
            transBody += extFields;
            transBody += "\u001c";
            String echo = POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            transBody += echo;
        } else if("T02".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T04".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T06".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T08".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T10".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T12".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += checkInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += extFields;
        } else if("T14".equals(tenderCode)) {
            transBody += amounts;
            transBody += "\u001c";
            transBody += cardInfo;
            transBody += "\u001c";
            transBody += refInfo;
            transBody += "\u001c";
            transBody += addressInfo;
            transBody += "\u001c";
            transBody += clerkInfo;
            transBody += "\u001c";
            transBody += enhancedData;
            transBody += "\u001c";
            transBody += motoInfo;
            transBody += "\u001c";
            transBody += extFields;
        }
        
        return transBody;
    }

    private static String buildAmounts(PaymentRequest request) {
        String amounts = "";

        amounts += request.Amount;
        amounts += "\u001f";

        amounts += request.TipAmt;
        amounts += "\u001f";

        amounts += request.CashBackAmt;
        amounts += "\u001f";

        amounts += request.SurchargeAmt;
        amounts += "\u001f";

        amounts += request.TaxAmt;
        amounts += "\u001f";

        amounts += request.FuelAmt;
        
        return stripTrailingSeparators(amounts);
    }

    private static String buildCardInfo(PaymentRequest request) {
        String cardInfo = "";
        String subtype = "";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "Account");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "ExpDate");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "CVV");
        cardInfo += "\u001f";

        subtype = getPaymentSubType(request);
        cardInfo += subtype;
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "VoucherNum"); 
        cardInfo += "\u001f";

        String force = POSLinkCommon.readFromExt(request.ExtData, "Force");
        cardInfo += "T".equals(force) ? "1" : "";
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "FirstName");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "LastName");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "CountryCode");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "StateCode");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "CityName");
        cardInfo += "\u001f";

        cardInfo += POSLinkCommon.readFromExt(request.ExtData, "EmailAddress");
        cardInfo += "\u001f";

        return stripTrailingSeparators(cardInfo);
    }

    private static String buildRefInfo(PaymentRequest request) {
        String refInfo = "";

        refInfo += request.ECRRefNum;
        refInfo += "\u001f";

        refInfo += request.InvNum;
        refInfo += "\u001f";

        refInfo += request.AuthCode;
        refInfo += "\u001f";

        refInfo += request.OrigRefNum;
        refInfo += "\u001f";

        refInfo += POSLinkCommon.readFromExt(request.ExtData, "TimeStamp");
        refInfo += "\u001f";

        refInfo += request.ECRTransID;
        refInfo += "\u001f";

        String extRefNum = request.OrigECRRefNum != null && !request.OrigECRRefNum.isEmpty()
                ? request.OrigECRRefNum
                : POSLinkCommon.readFromExt(request.ExtData, "OrigECRRefNum");
        refInfo += extRefNum;

        return stripTrailingSeparators(refInfo);
    }

    private static String buildAddressInfo(PaymentRequest request) {
        String addressInfo = "";

        addressInfo += request.Zip;
        addressInfo += "\u001f";

        addressInfo += request.Street;
        addressInfo += "\u001f";

        addressInfo += request.Street2;

        return stripTrailingSeparators(addressInfo);
    }

    private static String buildClerkInfo(PaymentRequest request) {
        String clerkInfo = "";

        clerkInfo += request.ClerkID;
        clerkInfo += "\u001f";

        clerkInfo += POSLinkCommon.readFromExt(request.ExtData, "ShiftID");

        return stripTrailingSeparators(clerkInfo);
    }

    private static String buildEnhancedData(PaymentRequest request) {
        String enhancedData = "";

        enhancedData += request.PONum;
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "CustomerCode");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "TaxExempt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "TaxExemptID");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "MerchantTaxID");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "DestinationZipCode");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "ProductDescription");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "LocalTax");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "NationalTax");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "CustomerTaxID");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "SummaryCommodityCode");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "DiscountAmt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "FreightAmt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "DutyAmt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "ShipFromZipCode");
        enhancedData += "\u001f";

        // ========= VAT AND ALTERNATIVE TAX COLLECTION FIELDS =========
        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "VATInvoiceRefNum");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "OrderDate");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "VATTaxAmt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "VATTaxRate");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "AlternateTaxAmt");
        enhancedData += "\u001f";

        enhancedData += POSLinkCommon.readFromExt(request.ExtData, "AlternateTaxID");

        return stripTrailingSeparators(enhancedData);
    }

    private static String buildMotoInfo(PaymentRequest request) {
        String motoInfo = "";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceMode");
        motoInfo += "\u001f";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceTransType");
        motoInfo += "\u001f";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "ECommerceSecureType");
        motoInfo += "\u001f";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceOrderNum");
        motoInfo += "\u001f";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "Installments");
        motoInfo += "\u001f";

        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "CurrentInstallment");

        return stripTrailingSeparators(motoInfo);
    }

    private static String buildExtFields(PaymentRequest request) {
        StringBuilder extBuilder = new StringBuilder();

        for (String key : FIELD_TAGS.keySet()) {
            String value = POSLinkCommon.readFromExt(request.ExtData, key);
            if (!value.isEmpty()) {
                extBuilder.append(FIELD_TAGS.get(key)).append("=").append(value);
                extBuilder.append("\u001f");
            }
        }

        StringBuilder trimmed = new StringBuilder(stripTrailingSeparators(extBuilder.toString()));
        return trimmed.toString();
    }

    private static String buildCheckInfo(PaymentRequest request) {
        String checkInfo = "";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckSaleType");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckRoutingNum");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "Account");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckNum");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckType");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckIDType");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckIDValue");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "Birth");
        checkInfo += "\u001f";

        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "PhoneNum");
        checkInfo += "\u001f";

        checkInfo += request.Zip;

        return stripTrailingSeparators(checkInfo);
    }
    
    private static String stripTrailingSeparators(String value) {
        int seps = 0;
        while (seps < value.length() && value.charAt(value.length() - 1 - seps) == '\u001f') {
            seps++;
        }
        return value.substring(0, value.length() - seps);
    }

    private static String getPaymentSubType(PaymentRequest request) {
        String subtype = "";

        if(request.TenderType == 5) {
            subtype = "C";
        } else if(request.TenderType == 4) {
            if(POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0)
                subtype = "V";
            else
                subtype = "F";
        } else if(request.TenderType == 9) {
            subtype = POSLinkCommon.readFromExt(request.ExtData, "EBTType");
            if("".equals(subtype) && POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0)
                subtype = "V";
        }
        
        return subtype;
    }
}
