/*
 * Builds the framed request string for a report transaction from a ReportRequest. packReport asks
 * packReportFields for the message body, then wraps each body in STX/ETX framing with an LRC byte
 * and appends it to the caller's list. packReportFields resolves the transaction code and writes
 * the code and protocol version. It then adds the fields that this code needs, separated by 0x1C,
 * with getEdcTypeName and buildExtData supplying the EDC type field and the trailing extended-data
 * field. A negative return code stops packing before anything is added to the caller's list.
 */
package com.pax.poslink;

import com.pax.poslink.internal.MessageFormatter;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

//report接口组包协议类
class ReportPacker {




    /**
     * Returns 0 on success or the negative error from packReportFields (-998, -1000 or -1004); on
     * error lstCommand is left unchanged.
     */
    public static int packReport(ReportRequest request, ArrayList<String> lstCommand)
    {
        int nRet = 0;
        String sSend = "";
        final int STX = 0x02;

        final int ETX = 0x03;
        ArrayList<String> sListRequest = new ArrayList<String>();
        String TransCode = "";
        nRet = packReportFields(sListRequest,request);
        if (nRet < 0)
            return nRet;

        for (int i=0; i<sListRequest.size(); i++)
        {
            sSend = sListRequest.get(i);
            // The LRC is computed over the body plus ETX, before STX is prepended, so STX is not
            // part of the check value; the finished frame is STX, body, ETX, LRC.
            sSend += (char)ETX;
            char chLRC = 0;
            chLRC = POSLinkCommon.lrc(sSend);
            sSend = (char) STX + sSend;
            sSend += chLRC;
            lstCommand.add(sSend);
        }

        return nRet;
    }


    /**
     * Builds exactly one body string and appends it to sListRequest on success; on any error
     * nothing is appended.
     */
    private static int packReportFields(
            ArrayList<String> sListRequest,
            ReportRequest request)
    {
        int nRet = 0;
        String sSend = "";
        final String SEP_FS = "" + (char)0x1C;

        //Поиск кода транзакции
        String TransCode = "";


        if (request == null)
        {
            LogStaticWrapper.getLog().e("packReport,request is null");
            return -998;
        }

        // TransType is matched by its decimal string against the first column of each
        // POSLinkCommon.d row, and the second column of the first matching row becomes TransCode.
        // A zero or negative type is rejected with -1000 before the scan, and a positive type with
        // no matching row gives -1004.
        if(request.TransType >0)
        {
            for(int i =0; i < POSLinkCommon.d.length; i++)
            {
                if(Integer.toString(request.TransType).compareTo(POSLinkCommon. d[i][0]) == 0)
                {
                    TransCode =  POSLinkCommon. d[i][1];
                    break;
                }
            }
            if (TransCode.length() == 0)
            {
                LogStaticWrapper.getLog().e("packReport,trans type error");
                return -1004;
            }
        }
        else
        {
            LogStaticWrapper.getLog().e("packReport,trans type no set");
            return -1000;
        }

        sSend = TransCode;
        sSend += SEP_FS;


        final String version = "1.54";
        sSend += version;
        // Any exception from killNull is printed, and packing goes on with the request as it
        // stands.
        try{
            KillNullUtil.killNull(request);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Every body starts with the code, 0x1C and the version; for example "R00" then adds FS,
        // EDC type, FS, card type. R04, R06, R08 and any code not listed below carry no further
        // fields.
        if ("R00".equals(TransCode)) {

            sSend += SEP_FS; //5
            sSend += getEdcTypeName(request);


            sSend += SEP_FS; //6
            sSend +=  POSLinkCommon.getCardType(request.CardType);
            } else if ("R02".equals(TransCode)) {

                // R02 sends EDC type, payment type, card type, record number, reference number,
                // auth code, ECR reference and extended data, in that order. Each separator is
                // appended even when its value is empty, so field positions stay fixed.
                sSend += SEP_FS; //5
                sSend += getEdcTypeName(request);
                sSend += SEP_FS; //6
                sSend +=   POSLinkCommon.getPayType(request.PaymentType);
                sSend += SEP_FS;

                sSend +=  POSLinkCommon.getCardType(request.CardType);
                sSend += SEP_FS; //8
                sSend +=  request.RecordNum;
                sSend += SEP_FS; //9
                sSend +=  request.RefNum;
                sSend += SEP_FS; //10
                sSend +=  request.AuthCode;
                sSend += SEP_FS; //11
                sSend +=  request.ECRRefNum;

                sSend += SEP_FS; //12
                sSend+= buildExtData(request);

            } else if ("R04".equals(TransCode) || "R06".equals(TransCode) ||
            "R08".equals(TransCode)) {

            }
            else if ("R10".equals(TransCode)){
                sSend += SEP_FS; //5
                sSend += request.SAFIndicator;
            }
            else if ("R12".equals(TransCode)){
                // R12 differs from R02: it has no record or reference number, and the ECR
                // transaction ID takes the place of the ECR reference before the extended data.
                sSend += SEP_FS; //5
                sSend += getEdcTypeName(request);
                sSend += SEP_FS; //6
                sSend +=   POSLinkCommon.getPayType(request.PaymentType);
                sSend += SEP_FS; //7
                sSend +=   POSLinkCommon.getCardType(request.CardType);

                sSend += SEP_FS; //8
                sSend +=   request.AuthCode;
                sSend += SEP_FS; //9
                sSend +=  request.ECRTransID;

                sSend += SEP_FS; //10
                sSend+= buildExtData(request);

            }
        sListRequest.add(sSend);

        return nRet;
    }

    /**
     * A negative or out-of-range EDCType yields an empty field rather than an exception.
     */
    private static String getEdcTypeName(ReportRequest request) {
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.j.length) {
            return POSLinkCommon.j[request.EDCType];
        }
        return "";
    }
    /**
     * Builds the extended-data field: the MultiMerchant tagged fields come first, then KEY=VALUE
     * pairs, each followed by 0x1F and added only when the value is non-empty. Keys are sent
     * upper-cased, so MM_Name goes out as MM_NAME.
     */
    private static String buildExtData(ReportRequest request){

        StringBuilder sSendEx = new StringBuilder("");

        // ---MultiMerchant fields ---
        sSendEx.append(MessageFormatter.dumpTaggedFields(request.MultiMerchant));


        final String EQ = "=";
        final String SEP_FS = "" + (char)0x1F;

        String sKey = "";
        String sValue = "";

        //MM_ID
        sKey = "MM_ID";
        sValue = POSLinkCommon.readFromExt(request.ExtData,sKey);
        if(!sValue.isEmpty()){
            sKey = sKey.toUpperCase();
            sSendEx.append(sKey).append(EQ).append(sValue);
            sSendEx.append(SEP_FS);
        }

        //MM_Name
        sKey = "MM_Name";
        sValue = POSLinkCommon.readFromExt(request.ExtData,sKey);
        if(!sValue.isEmpty()){
            sKey = sKey.toUpperCase();
            sSendEx.append(sKey).append(EQ).append(sValue);
            sSendEx.append(SEP_FS);
        }

//GlobalUniqueID
        sKey = "GlobalUID";
        sValue = POSLinkCommon.readFromExt(request.ExtData,sKey);
        if(!sValue.isEmpty()){
            sKey = sKey.toUpperCase();
            sSendEx.append(sKey).append(EQ).append(sValue);
            sSendEx.append(SEP_FS);
        }

        //HRefNum
        sKey = "HREF";
        sValue = "";
        // An HRefNum set on the request wins; the ExtData entry named HRefNum is read only when
        // that field is empty.
        if(!StringUtils.isEmpty(request.HRefNum)){
            sValue=request.HRefNum;
        }else{
            sValue = POSLinkCommon.readFromExt(request.ExtData,"HRefNum");
        }
        if(!sValue.isEmpty()){
            sKey = sKey.toUpperCase();
            sSendEx.append(sKey).append(EQ).append(sValue);
            sSendEx.append(SEP_FS);
        }


        //LastTransaction
        sKey = "LASTTRANSACTION";
        sValue = request.LastTransaction;
        if(!sValue.isEmpty()){
            sKey = sKey.toUpperCase();
            sSendEx.append(sKey).append(EQ).append(sValue);
            sSendEx.append(SEP_FS);
        }



        // Trailing 0x1F separators are stripped, so with only MM_ID=5 present the field is
        // "MM_ID=5" rather than ending in a separator.
        if(!"".equals(sSendEx.toString() )){
                sSendEx = new StringBuilder(MessageFormatter.trimTrailingUnitSeparators(sSendEx.toString()));
        }
        return sSendEx.toString();
    }

}
