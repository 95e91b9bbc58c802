package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

class MultipleUnpacker {

    public int unpack(String[] items, MultipleCommandsResponse response, MultipleCommandsRequest request, String appDataFolder, LogStaticWrapper.ILog log) {
        java.util.List<BaseResponse> list = new java.util.ArrayList<>();
        response.responses = list;
        response.ResultCode = items[2];
        response.ResultTxt = items[3];

        int index = 0, count = 1;
        for (int i = 4; i < items.length; i++) {
            String decoded = Base64.decodeToString(items[i], 0);
            String sep = "\u001c";
            String[] results;
            if (decoded.contains("\u0003")) {
                results = decoded.substring(0, decoded.lastIndexOf("\u0003")).split(sep);
            } else {
                results = decoded.split(sep);
            }
            String flag = results[0];
            // A leading "1" means the message continues in the next item
            while ("1".equals(flag)) {
                String nextDecoded = Base64.decodeToString(items[++i], 0);
                String[] result;
                if (nextDecoded.contains("\u0003")) {
                    result = nextDecoded.substring(0, nextDecoded.lastIndexOf("\u0003")).split(sep);
                } else {
                    result = nextDecoded.split(sep);
                }
                flag = result[0];
                decoded = (decoded.contains("\u0003") ? decoded.substring(0, decoded.lastIndexOf("\u0003")) : decoded)
                        + nextDecoded.substring(nextDecoded.indexOf(sep));

                if (decoded.contains("\u0003")) {
                    results = decoded.substring(0, decoded.lastIndexOf("\u0003")).split(sep);
                } else {
                    results = decoded.split(sep);
                }
            }
            log.v(String.format("Receive Message After Decode(%s) =", count++) + LogUtil.receiveMsgFilter(Log.convert2Hex(decoded)));

            String command = results[1];
            String commandNum = command.substring(1, 3);
            String cmdStr = command.substring(0, 1);
            int iCommand;
            try {
                iCommand = Integer.parseInt(commandNum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            java.util.List<String> tempList = new java.util.ArrayList<>(java.util.Arrays.asList(results));
            tempList.remove(0);
            results = tempList.toArray(new String[1]);
            // MultiplePacker sends no resource update, so no reply stands for one
            while (request.requests.get(index) instanceof ManageRequest
                    && POSLinkCommon.isUpdateResourceCmd(((ManageRequest) request.requests.get(index)).TransType)) {
                ++index;
            }
            switch (cmdStr) {
                case "T":
                    PaymentUnpacker pay = new PaymentUnpacker();
                    PaymentResponse paymentResponse = new PaymentResponse();
                    int iRet = pay.unpack(iCommand, results, paymentResponse,
                            ((PaymentRequest) request.requests.get(index)).TenderType);
                    if (iRet < 0) {
                        paymentResponse = null;
                        log.e("unpack PaymentResponse Error =" + iRet);
                    }
                    list.add(paymentResponse);
                    break;
                case "A":
                    ManageUnpacker man = new ManageUnpacker();
                    ManageResponse manageResponse = new ManageResponse();

                    String sigSavePath = "";

                    if (request.requests.get(index) instanceof ManageRequest) {
                        sigSavePath = ((ManageRequest) request.requests.get(index)).SigSavePath;
                    }

                    iRet = man.unpack(iCommand, results, manageResponse, appDataFolder, sigSavePath);
                    if (iRet < 0) {
                        manageResponse = null;
                        log.e("unpack ManageResponse Error =" + iRet);
                    }
                    list.add(manageResponse);
                    break;
                case "B":
                    BatchUnpacker bat = new BatchUnpacker();
                    BatchResponse batchResponse = new BatchResponse();
                    iRet = bat.unpack(iCommand, results, batchResponse);
                    if (iRet < 0) {
                        batchResponse = null;
                        log.e("unpack BatchResponse Error =" + iRet);
                    }
                    list.add(batchResponse);
                    break;
                case "R":
                    ReportUnpacker rep = new ReportUnpacker();
                    ReportResponse reportResponse = new ReportResponse();
                    iRet = rep.unpack(iCommand, results, reportResponse, ((ReportRequest) request.requests.get(index)).EDCType);
                    if (iRet < 0) {
                        reportResponse = null;
                        log.e("unpack ReportResponse Error =" + iRet);
                    }
                    list.add(reportResponse);
                    break;
                case "D":
                    CustomizeFormUnpacker cus = new CustomizeFormUnpacker();
                    CustomFormResponse customFormResponse = new CustomFormResponse();
                    iRet = cus.unpack(command, results, customFormResponse);
                    if (iRet < 0) {
                        customFormResponse = null;
                        log.e("unpack PaymentResponse Error =" + iRet);
                    }
                    list.add(customFormResponse);
                    break;
                case "X":
                    PayloadUnpacker payloadUnpacker = new PayloadUnpacker();
                    PayloadResponse payloadResponse = new PayloadResponse();
                    iRet = payloadUnpacker.unpack(iCommand, results, payloadResponse);
                    if (iRet < 0) {
                        payloadResponse = null;
                        log.e("unpack PayloadResponse Error =" + iRet);
                    }
                    list.add(payloadResponse);
                    break;
                default:
                    log.e("Not support response: " + cmdStr);
                    break;
            }

            ++index;
        }
        return 0;
    }
}
