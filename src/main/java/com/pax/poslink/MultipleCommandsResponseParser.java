package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultipleCommandsResponseParser {

    public int parseResponses(String[] responseData, MultipleCommandsResponse mcResponse, MultipleCommandsRequest request, String chosenApp) {
        // process result code and result text

        int nRequestCount = 0;

        int i = 0;
        mcResponse.responses = new ArrayList<>();
        mcResponse.ResultCode = responseData[2];
        mcResponse.ResultTxt = responseData[3];
        int index = 1;

        while (i < responseData.length - 4) {
            i++;
            String errorDescription = Base64.decodeToString(responseData[i + 3], 0);
            String[] elements = null;
            if (errorDescription.contains("\u0003"))
                elements = errorDescription.substring(0, errorDescription.lastIndexOf("\u0003")).split("\u001c");
            else
                elements = errorDescription.split("\u001c");
            String dataLengthFlag = elements[0];
            // "1" means the message continues in the next element
            while (dataLengthFlag.equals("1")) {
                String temp = Base64.decodeToString(responseData[++i + 3], 0);
                if (temp.contains("\u0003"))
                    elements = temp.substring(0, temp.lastIndexOf("\u0003")).split("\u001c");
                else
                    elements = temp.split("\u001c");
                dataLengthFlag = elements[0];

                errorDescription = errorDescription.substring(0, errorDescription.lastIndexOf("\u0003"));
                errorDescription += temp.substring(temp.indexOf("\u001c"));
                if (errorDescription.contains("\u0003"))
                    elements = errorDescription.substring(0, errorDescription.lastIndexOf("\u0003")).split("\u001c");
                else
                    elements = errorDescription.split("\u001c");
            }
            LogStaticWrapper.getLog().v(String.format("Receive Message After Decode(%s) =", index++) + LogUtil.receiveMsgFilter(Log.convert2Hex(errorDescription)));
            String msgID = elements[1];
            String transTypeNo = msgID.substring(0, 1);
            //NumberFormatException if msgID is not a number
            int transType = 0;
            try {
                transType = Integer.parseInt(msgID.substring(1, 3));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            ArrayList<String> list = new ArrayList<>(Arrays.asList(elements));
            list.remove(0);
            String[] responses = list.toArray(new String[1]);
            // MultipleCommandsPacker sends no resource update, so no reply stands for one
            while (request.requests.get(nRequestCount) instanceof ManageRequest
                    && POSLinkCommon.isUpdateResourceCmd(((ManageRequest) request.requests.get(nRequestCount)).TransType)) {
                nRequestCount++;
            }

            switch (transTypeNo){
                case "B":
                    BatchUnpacker batchParser = new BatchUnpacker();
                    BatchResponse batchResponse = new BatchResponse();
                    int ret = batchParser.unpackBatch(transType, responses, batchResponse);
                    if (ret < 0) {
                        batchResponse = null;
                        LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + ret);
                    }
                    mcResponse.responses.add(batchResponse);

                    break;
                case "T":
                    PaymentUnpacker paymentParser = new PaymentUnpacker();
                    PaymentResponse paymentResponse = new PaymentResponse();
                    PaymentRequest r = (PaymentRequest) request.requests.get(nRequestCount);
                    int tenderType = r.TenderType;
                    ret = paymentParser.unpack(transType, responses, paymentResponse, tenderType);
                    if (ret < 0) {
                        paymentResponse = null;
                        LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + ret);
                    }
                    mcResponse.responses.add(paymentResponse);

                    break;
                case "A":
                    ManageUnpacker manageParser = new ManageUnpacker();
                    ManageResponse manageResponse = new ManageResponse();
                    String sigSavePath = "";
                    if (request.requests.get(nRequestCount) instanceof ManageRequest) {
                        sigSavePath = ((ManageRequest) request.requests.get(nRequestCount)).SigSavePath;
                    }
                    ret = manageParser.unpack(transType, responses, manageResponse, chosenApp, sigSavePath);
                    if (ret < 0) {
                        manageResponse = null;
                        LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + ret);
                    }
                    mcResponse.responses.add(manageResponse);

                    break;
                case "R":
                    ReportUnpacker reportParser = new ReportUnpacker();
                    ReportResponse reportResponse = new ReportResponse();
                    ret = reportParser.unpack(transType, responses, reportResponse, ((ReportRequest) request.requests.get(nRequestCount)).EDCType);
                    if (ret < 0) {
                        reportResponse = null;
                        LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + ret);
                    }
                    mcResponse.responses.add(reportResponse);

                    break;
                case "D":
                    CustomFormResponseParser customFormParser = new CustomFormResponseParser();
                    CustomFormResponse customFormResponse = new CustomFormResponse();
                    ret = customFormParser.parseCustomForm(msgID, responses, customFormResponse);
                    if (ret < 0) {
                        customFormResponse = null;
                        LogStaticWrapper.getLog().e("unpack CustomFormResponse Error =" + ret);
                    }
                    mcResponse.responses.add(customFormResponse);

                    break;
                case "X":
                    PayloadUnpacker responseParser = new PayloadUnpacker();
                    PayloadResponse response = new PayloadResponse();
                    ret = responseParser.unpack(transType, responses, response);
                    if (ret < 0) {
                        response = null;
                        LogStaticWrapper.getLog().e("unpack PayloadResponse Error =" + ret);
                    }
                    mcResponse.responses.add(response);
                    break;
                default:
                    LogStaticWrapper.getLog().e("Not support response: " + transTypeNo);
                    break;
            }

            nRequestCount++;
        }
        return 0;
    }
}
