package com.pax.poslink;

import java.util.ArrayList;

class packPayment {
    private static PaymentRequest m_request = null;

    packPayment() {
        m_request = null;
    }

    static int pack(PaymentRequest request, ArrayList<String> SBuf) {
        String tmp = "";
        ArrayList<String> SItem = new ArrayList<>();
        String packBuf = "";
        m_request = request;
        int iRet = packItems(request, SItem);
        if (iRet < 0) {
            return iRet;
        } else {
            for(int i = 0; i < SItem.size(); ++i) {
                tmp = SItem.get(i);
                tmp = tmp + '\u0003';
                char cl = POSLinkCommon.lrc(tmp);
                packBuf = String.format("%c", 2);
                packBuf = packBuf + tmp;
                packBuf = packBuf + cl;
                SBuf.add(packBuf);
            }

            return 0;
        }
    }

    private static int packItems(PaymentRequest request, ArrayList<String> SBuf) {
        String tmp = "";
        String eachTypes = "";
        String scommand = "";
        String packBuf = "";
        Log log = new Log();
        if (request.TransType != -1 && request.TenderType != -1) {
            tmp = getPayCommand(request.TenderType);
            if (tmp.length() == 0) {
                log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,tender type error");
                return -1001;
            } else {
                scommand = tmp;
                packBuf = tmp;
                packBuf = packBuf + '\u001c';
                packBuf = packBuf + "1.37";
                packBuf = packBuf + '\u001c';
                tmp = POSLinkCommon.getPayType(request.TransType);
                if (tmp.length() == 0) {
                    log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,trans type error");
                    return -1000;
                } else {
                    packBuf = packBuf + tmp;
                    packBuf = packBuf + '\u001c';
                    eachTypes = pacEachType(scommand);
                    packBuf = packBuf + eachTypes;
                    SBuf.add(packBuf);
                    return 0;
                }
            }
        } else {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,request no TransType or TenderType");
            return -1002;
        }
    }

    private static String getPayCommand(int type) {
        String trend = "";

        for(int i = 0; i < POSLinkCommon.EDCMap.length; ++i) {
            if (Integer.toString(type).compareTo(POSLinkCommon.EDCMap[i][0]) == 0) {
                trend = POSLinkCommon.EDCMap[i][1];
                break;
            }
        }

        return trend;
    }

    private static String pacEachType(String type) {
        String amounts = "";
        String accounts = "";
        String traces = "";
        String avss = "";
        String cashiers = "";
        String commerials = "";
        String retBuf = "";
        String MOTOs = "";
        String adds = "";
        String checks = "";
        amounts = makeAmount();
        accounts = makeAccount();
        traces = makeTrace();
        avss = makeAvs();
        cashiers = makeCashier();
        commerials = makeCommerial();
        MOTOs = makeMOTO();
        adds = makeAdds();
        checks = makeChecks();
        if ("T00".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + avss;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + commerials;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + MOTOs;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "POSEchoData");
        } else if ("T02".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T04".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T06".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T08".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T10".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T12".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + checks;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        } else if ("T14".equals(type)) {
            retBuf = retBuf + amounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + accounts;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + traces;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + avss;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + cashiers;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + commerials;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + MOTOs;
            retBuf = retBuf + '\u001c';
            retBuf = retBuf + adds;
        }

        return retBuf;
    }

    private static String makeAmount() {
        String retBuf = "";
        retBuf = retBuf + m_request.Amount;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.TipAmt;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.CashBackAmt;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.SurchargeAmt;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.TaxAmt;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.FuelAmt;
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeAccount() {
        String retBuf = "";
        String tmp = "";
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "Account");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "ExpDate");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CVV");
        retBuf = retBuf + '\u001f';
        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "EBTFoodStampVoucher");
        retBuf = retBuf + getEBTtype(tmp);
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "VoucherNum");
        retBuf = retBuf + '\u001f';
        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "Force");
        if ("T".equals(tmp)) {
            retBuf = retBuf + "1";
        }

        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "FirstName");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "LastName");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CountryCode");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "StateCode");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CityName");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "EmailAddress");
        retBuf = retBuf + '\u001f';
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeTrace() {
        String retBuf = "";
        retBuf = retBuf + m_request.ECRRefNum;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.InvNum;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.AuthCode;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.OrigRefNum;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "TimeStamp");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.ECRTransID;
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeAvs() {
        String retBuf = "";
        retBuf = retBuf + m_request.Zip;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.Street;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.Street2;
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeCashier() {
        String retBuf = "";
        retBuf = retBuf + m_request.ClerkID;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "ShiftID");
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeCommerial() {
        String retBuf = "";
        retBuf = retBuf + m_request.PONum;
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CustomerCode");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "TaxExempt");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "TaxExemptID");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "MerchantTaxID");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "DestinationZipCode");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "ProductDescription");
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeMOTO() {
        String retBuf = "";
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "MOTOECommerceMode");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "MOTOECommerceTransType");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "ECommerceSecureType");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "MOTOECommerceOrderNum");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "Installments");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CurrentInstallment");
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeAdds() {
        String retBuf = "";
        String tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TableNum");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "TABLE=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "GuestNum");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "GUEST=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "SignatureCapture");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "SIGN=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TicketNum");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "TICKET=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "HRefNum");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "HREF=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TipRequest");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "TIPREQ=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "SignUploadFlag");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "SIGNUPLOAD=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "ReportStatus");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "REPORTSTATUS=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "Token");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "TOKEN=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "TokenRequest");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "TOKENREQUEST=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "CardType");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "CARDTYPE=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "CardTypeBitmap");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "CARDTYPEBITMAP=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "PassthruData");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "PASSTHRUDATA=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "Odometer");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ODOMETER=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "VehicleNo");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "VEHICLENO=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "JobNo");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "JOBNO=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "DriverID");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "DRIVERID=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "EmployeeNo");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "EMPLOYEENO=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "LicenseNo");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "LICENSENO=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "JobID");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "JOBID=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "DepartmentNo");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "DEPARTMENTNO=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "CustomerData");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "CUSTOMERDATA=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "UserID");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "USERID=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "VehicleID");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "VEHICLEID=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "ReturnReason");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "RETURNREASON=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "OrigTransDate");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ORIGTRANSDATE=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "OrigPAN");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ORIGPAN=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "OrigExpiryDate");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ORIGEXPIRYDATE=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "OrigTransTime");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ORIGTRANSTIME=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "DisProgPrompts");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "DISPROGPROMPTS=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "GatewayID");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "GATEWAYID=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "EntryModeBitmap");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "ENTRYMODEBITMAP=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "GetSign");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "GETSIGN=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        tmp = POSLinkCommon.readFromExt(m_request.ExtData, "ReceiptPrint");
        if (!tmp.isEmpty()) {
            retBuf = retBuf + "RECEIPTPRINT=" + tmp;
            retBuf = retBuf + '\u001f';
        }

        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String makeChecks() {
        String retBuf = "";
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckSaleType");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckRoutingNum");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "Account");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckNum");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckType");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckIDType");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "CheckIDValue");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "Birth");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + POSLinkCommon.readFromExt(m_request.ExtData, "PhoneNum");
        retBuf = retBuf + '\u001f';
        retBuf = retBuf + m_request.Zip;
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    private static String removeUnuseUS(String src) {
        String des = "";

        // count trailing unit separators so they can be cut off
        int i;
        for(i = 0; i < src.length() && src.charAt(src.length() - 1 - i) == '\u001f'; ++i) {
        }

        des = src.substring(0, src.length() - i);
        return des;
    }

    private static String getEBTtype(String tgate) {
        String pax = "";
        if (m_request.TenderType == 5) {
            pax = "C";
        } else if (m_request.TenderType == 4) {
            if (tgate.compareTo("T") == 0) {
                pax = "V";
            } else {
                pax = "F";
            }
        } else if (m_request.TenderType == 9 && tgate.compareTo("T") == 0) {
            pax = "V";
        }

        return pax;
    }
}
