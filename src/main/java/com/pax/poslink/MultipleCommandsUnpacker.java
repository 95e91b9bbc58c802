package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultipleCommandsUnpacker {
    public int unpack(String[] fields, MultipleCommandsResponse unpackage, MultipleCommandsRequest request, String receiptPath, LogStaticWrapper.ILog logger) {
        List responses = unpackage.responses = new ArrayList();
        unpackage.ResultCode = fields[2];
        unpackage.ResultTxt = fields[3];
        int reqId = 0;
        int msgId = 1;

        for (int i = 4; i < fields.length; ++i) {
            int transIndex = 0;
            String data = fields[i];
            String decodedFsv = data;
            data = Base64.decodeToString(decodedFsv, 0);
            String[] payloadFields;
            if (data.contains("\u0003")) {
                payloadFields = data.substring(0, data.lastIndexOf("\u0003")).split("\u001c");
            } else {
                payloadFields = data.split("\u001c");
            }

            // a leading "1" marks a message continued in the next field
            String desisionStr = payloadFields[transIndex];
            while ("1".equals(desisionStr)) {
                String nextEncodedFsv = fields[++i];
                String nextData = Base64.decodeToString(nextEncodedFsv, 0);
                String[] nextFields;
                if (nextData.contains("\u0003")) {
                    nextFields = nextData.substring(0, nextData.lastIndexOf("\u0003")).split("\u001c");
                } else {
                    nextFields = nextData.split("\u001c");
                }

                desisionStr = nextFields[transIndex];
                data = (data.contains("\u0003") ? data.substring(0, data.lastIndexOf("\u0003")) : data) + nextData.substring(nextData.indexOf("\u001c"));
                if (data.contains("\u0003")) {
                    payloadFields = data.substring(0, data.lastIndexOf("\u0003")).split("\u001c");
                } else {
                    payloadFields = data.split("\u001c");
                }
            }

            logger.v((new StringBuilder()).append(String.format("Receive Message After Decode(%s) =", msgId++)).append(LogUtil.receiveMsgFilter(Log.convert2Hex(data))).toString());
            String transType = payloadFields[1];
            String transTypeForSig = transType;
            String strTransCode = transType.substring(1, 3);
            String decisionBit = transType.substring(0, 1);

            int transCode;
            try {
                transCode = Integer.parseInt(strTransCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            List listContent = new ArrayList(Arrays.asList(payloadFields));
            listContent.remove(0);
            payloadFields = (String[])listContent.toArray(new String[1]);
            byte responseType = -1;
            switch(decisionBit.hashCode()) {
                case 65:
                    if (decisionBit.equals("A")) {
                        responseType = 0;
                    }
                    break;
                case 66:
                    if (decisionBit.equals("B")) {
                        responseType = 1;
                    }
                    break;
                case 68:
                    if (decisionBit.equals("D")) {
                        responseType = 2;
                    }
                    break;
                case 82:
                    if (decisionBit.equals("R")) {
                        responseType = 3;
                    }
                    break;
                case 84:
                    if (decisionBit.equals("T")) {
                        responseType = 4;
                    }
                    break;
                case 88:
                    if (decisionBit.equals("X")) {
                        responseType = 5;
                    }
            }

            switch(responseType) {
                case 0:
                    ManageUnpacker manageUnpacker = new ManageUnpacker();
                    ManageResponse manageResponse = new ManageResponse();
                    String sigPath = "";
                    if (request.requests.get(reqId) instanceof ManageRequest) {
                        sigPath = ((ManageRequest)request.requests.get(reqId)).SigSavePath;
                    }

                    int ret;
                    if ((ret = manageUnpacker.unpack(transCode, payloadFields, manageResponse, receiptPath, sigPath)) < 0) {
                        manageResponse = null;
                        logger.e("unpack ManageResponse Error =" + ret);
                    }

                    responses.add(manageResponse);
                    break;
                case 1:
                    BatchResponseUnpacker batchUnpacker = new BatchResponseUnpacker();
                    BatchResponse batchRsponse = new BatchResponse();

                    int ret2;
                    if ((ret2 = batchUnpacker.unpackBatch(transCode, payloadFields, batchRsponse)) < 0) {
                        batchRsponse = null;
                        logger.e("unpack BatchResponse Error =" + ret2);
                    }

                    responses.add(batchRsponse);
                    break;
                case 2:
                    CustomizeFormUnpacker customFormUnpacker = new CustomizeFormUnpacker();
                    CustomFormResponse customFormResponse = new CustomFormResponse();

                    int ret4;
                    if ((ret4 = customFormUnpacker.unpack(transTypeForSig, payloadFields, customFormResponse)) < 0) {
                        customFormResponse = null;
                        logger.e("unpack PaymentResponse Error =" + ret4);
                    }

                    responses.add(customFormResponse);
                    break;
                case 3:
                    ReportUnpacker reportUnpacker = new ReportUnpacker();
                    ReportResponse reportRsponse = new ReportResponse();

                    int ret3;
                    if ((ret3 = reportUnpacker.unpack(transCode, payloadFields, reportRsponse, ((ReportRequest)request.requests.get(reqId)).EDCType)) < 0) {
                        reportRsponse = null;
                        logger.e("unpack ReportResponse Error =" + ret3);
                    }

                    responses.add(reportRsponse);
                    break;
                case 4:
                    PaymentUnpacker paymentUnpacker = new PaymentUnpacker();
                    PaymentResponse paymentResponse = new PaymentResponse();

                    int ret1;
                    if ((ret1 = paymentUnpacker.unpack(transCode, payloadFields, paymentResponse, ((PaymentRequest) request.requests.get(reqId)).TenderType)) < 0) {
                        paymentResponse = null;
                        logger.e("unpack PaymentResponse Error =" + ret1);
                    }

                    responses.add(paymentResponse);
                    break;
                case 5:
                    PayloadUnpacker payloadUnpacker = new PayloadUnpacker();
                    PayloadResponse payloadResponse = new PayloadResponse();

                    if ((ret1 = payloadUnpacker.unpack(transCode, payloadFields, payloadResponse)) < 0) {
                        payloadResponse = null;
                        logger.e("unpack PayloadResponse Error =" + ret1);
                    }

                    responses.add(payloadResponse);
                    break;
                default:
                    logger.e("Not support response: " + decisionBit);
            }

            ++reqId;
        }
        return 0;
    }
}
