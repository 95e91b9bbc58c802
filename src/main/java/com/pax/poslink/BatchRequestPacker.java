/*
 * Turns a BatchRequest into the command strings sent to the terminal. packBatch validates the
 * request and maps its numeric TransType to a command code through POSLinkCommon.BatchMap. It then
 * builds the body from the fields that code selects, where merchant data merges MultiMerchant with
 * values taken from ExtData. Each finished command gets an LRC character from POSLinkCommon.lrc
 * before it is added to the caller's list; on a validation error nothing is added and a negative
 * code is returned.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ExtDataCodec;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class BatchRequestPacker {

    /**
     * Builds into a private list first, so the caller's list is only touched on success. The
     * result is 0 or packRequest's negative code (-998, -1000 or -1004). packRequest adds exactly
     * one command, so each successful call appends one entry.
     */
    public static int packBatch(BatchRequest paramRequest, ArrayList<String> requests) {
        ArrayList<String> pRequest = new ArrayList<String>();
        int ret = packRequest(pRequest, paramRequest);
        if (ret < 0) {
            return ret;
        }
        for (int i = 0; i < pRequest.size(); ++i) {
            String str = pRequest.get(i) + "";
            char lrc = POSLinkCommon.lrc(str);
            String writeBuff = "" + str + lrc;
            requests.add(writeBuff);
        }
        return 0;
    }

    /**
     * Values MultiMerchant already supplies take precedence: each ExtData value is appended only
     * when the built text does not already contain its key. For example, MM_Name from ExtData is
     * skipped when MM_NAME= is present.
     */
    private static String buildMerchantData(BatchRequest request) {
        StringBuilder merchantDataBuilder = new StringBuilder(""); //merchant data

        // from MultipleMerchantInfo
        String str = ExtDataCodec.toExtDataString(request.MultiMerchant);
        merchantDataBuilder.append(str);

        str = POSLinkCommon.readFromExt(request.ExtData, "");
        if (!str.isEmpty() && !merchantDataBuilder.toString().contains("")) {
            merchantDataBuilder.append("").append("=").append(str);
            merchantDataBuilder.append("");
        }
        //MM_Name
        str = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!str.isEmpty() && !merchantDataBuilder.toString().contains("MM_NAME=")) {
            merchantDataBuilder.append("MM_NAME").append("=").append(str);
            merchantDataBuilder.append("");
        }

        // Trailing unit separators are stripped only when something was built; empty merchant data
        // is returned unchanged.
        if (!"".equals(merchantDataBuilder.toString())) {
            str = ExtDataCodec.stripTrailingUnitSeparators(merchantDataBuilder.toString());
            return str;
        }

        return merchantDataBuilder.toString();
    }

    private static int packRequest(ArrayList<String> pRequest, BatchRequest paramRequest) {
        if (paramRequest == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        // Checks run in order: a null request gives -998, a TransType of zero or less gives -1000,
        // and a type missing from BatchMap gives -1004.
        int type = paramRequest.TransType;
        if (type <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return -1000;
        }

        String code = getTransTypeCode(type);
        if (code.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return -1004;
        }

        String command = code + "";
        // The command is the code, a fixed literal and the text 1.57, with the body following.
        String vString = command + "1.57";
        try {
            // Any exception from killNull is only printed, and packing continues with the request
            // as it stands.
            KillNullUtil.killNull(paramRequest);
        }catch (Exception e){
            e.printStackTrace();
        }

        String str = buildRequestBody(code, paramRequest);
        command = vString + str;
        pRequest.add(command);

        return 0;
    }

    /**
     * Compares the decimal text of type with the first column of each BatchMap row and returns the
     * second column of the first match, so type 3 matches a row keyed "3". No match returns an
     * empty string.
     */
    private static String getTransTypeCode(int type) {
        String code = "";
        for (int i = 0; i < POSLinkCommon.BatchMap.length; i++) {
            if (Integer.toString(type).compareTo(POSLinkCommon.BatchMap[i][0]) == 0) {
                code = POSLinkCommon.BatchMap[i][1];
                break;
            }
        }
        return code;
    }

    /**
     * The trans-type code selects which request fields follow, each preceded by a fixed literal.
     * The first matching branch wins, and a code that matches no branch gives an empty body.
     */
    private static String buildRequestBody(String aTransTypeCode, BatchRequest request) {
        String string = "";
        if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += request.Timestamp;
            string += "";
            string += buildMerchantData(request);
        } else if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += request.Timestamp;
        } else if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += getEdcTypeName(request);
        } else if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += request.Timestamp;
        } else if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += request.SAFIndicator;
        } else if (aTransTypeCode.compareTo("") == 0) {
            string += "";
            string += request.SAFIndicator;
        } else if (aTransTypeCode.equals("")) {
            string += "";
            string += getEdcTypeName(request);
            string += "";
            string += POSLinkCommon.getPayType(request.PaymentType);
            string += "";
            string += POSLinkCommon.getCardType(request.CardType);
            string += "";
            string += request.RecordNum;
            string += "";
            string += request.RefNum;
            string += "";
            string += request.AuthCode;
            string += "";
            string += request.ECRRefNum;
            string += "";
            string += buildMerchantData(request);
        }
        return string;
    }

    /**
     * Out-of-range EDCType values, such as -1 or edcTypeNames.length, give an empty name instead
     * of an ArrayIndexOutOfBoundsException.
     */
    private static String getEdcTypeName(BatchRequest request) {
        int edcType = request.EDCType;
        if (edcType >= 0 && edcType < POSLinkCommon.edcTypeNames.length) {
            return POSLinkCommon.edcTypeNames[edcType];
        } else {
            return "";
        }
    }
}
