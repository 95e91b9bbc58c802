package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultipleUnpacker {


    public int unpack(String[] items, MultipleCommandsResponse response, MultipleCommandsRequest request,String appDataFolder) {
        int iRet = 0;
        List<BaseResponse> list = new ArrayList<>();
        response.responses = list;
        response.ResultCode = items[2];
        response.ResultTxt = items[3];
        //decode base64
        int index = 0;
        int count = 1;
        for (int i = 4; i < items.length; i++) {
            String str = Base64.decodeToString(items[i], 0);

              String[] results = null;
            String sep = "\u001c";
            if (str.contains("\u0003"))
            {
                results = str.substring(0, str.lastIndexOf("\u0003")).split(sep);
            }
            else
            {
              results = str.split(sep);
            }
            String flag = results[0];
            while (flag.equals("1")) {
                i++;
                String s = Base64.decodeToString(items[i], 0);
                String[] result = null;
                if(s.contains("\u0003"))
                {
                    result = s.substring(0,s.lastIndexOf("\u0003")).split(sep);
                }
                else
                {
                    result = s.split(sep);
                }
                flag = result[0];
                str = (str.contains("\u0003") ? str.substring(0,str.lastIndexOf("\u0003")) : str) + s.substring(s.indexOf(sep));
                if (str.contains("\u0003"))
                {
                    results = str.substring(0, str.lastIndexOf("\u0003")).split(sep);
                }
                else
                {
                    results = str.split(sep);
                }

            }
            LogStaticWrapper.getLog().v(String.format("Receive Message After Decode(%s) =", count) + LogUtil.receiveMsgFilter(Log.convert2Hex(str)));
            count++;
            String command = results[1];
            String commandNum = command.substring(1, 3);
            String cmdStr = command.substring(0, 1);
            int iCommand ;
            try {
                 iCommand = Integer.parseInt(commandNum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
            List<String> tempList = new ArrayList<String>(
                    Arrays.asList(results));
            tempList.remove(0);//移除第一个索引值处的元素

            //使用toArray()方法将集合中的元素拷贝到一个字符串数组中
            results = tempList.toArray(new String[1]);
            switch (cmdStr) {
                case "T":
                    PaymentUnpacker pay = new PaymentUnpacker();
                    PaymentResponse paymentResponse = new PaymentResponse();
                    iRet = pay.unpack(iCommand, results,paymentResponse, ((PaymentRequest) request.requests.get(index)).TenderType);
                    if (iRet < 0) {
                        paymentResponse = null;
                        LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + iRet);
                    }
                    list.add(paymentResponse);
                    break;
                case "A":
                    ManageUnpacker man = new ManageUnpacker();
                    ManageResponse manageResponse = new ManageResponse();
                    String SigSavePath="";
                    if(request.requests.get(index) instanceof ManageRequest )
                        SigSavePath = ((ManageRequest) request.requests.get(index)).SigSavePath;
                    iRet = man.unpack(iCommand, results,manageResponse,appDataFolder,SigSavePath);
                    if (iRet < 0) {
                        manageResponse = null;
                        LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + iRet);
                    }
                    list.add(manageResponse);
                    break;
                case "B":
                    BatchUnpacker bat = new BatchUnpacker();
                    BatchResponse batchResponse = new BatchResponse();
                    iRet = bat.unpack(iCommand, results,batchResponse);
                    if (iRet < 0) {
                        batchResponse = null;
                        LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + iRet);
                    }
                    list.add(batchResponse);
                    break;
                case "R":
                    ReportUnpacker rep = new ReportUnpacker();
                    ReportResponse reportResponse = new ReportResponse();

                    ReportRequest reportRequest = (ReportRequest) request.requests.get(index);
                    iRet = rep.unpack(iCommand, results,reportResponse,reportRequest.EDCType);
                    if (iRet < 0) {
                        reportResponse = null;
                        LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + iRet);
                    }
                    list.add(reportResponse);
                    break;
                case "D":
                    CustomizeFormUnpacker cus = new CustomizeFormUnpacker();
                    CustomFormResponse customFormResponse = new CustomFormResponse();
                    iRet = cus.unpack(command, results, customFormResponse);

                    if (iRet < 0){
                        customFormResponse = null;
                        LogStaticWrapper.getLog().e("unpack PaymentResponse Error ="+iRet);
                    }
                    list.add(customFormResponse);
                    break;
                default:
                    LogStaticWrapper.getLog().e("Not support response: " + cmdStr);
                    break;
            }
            index++;
        }
        return 0;
    }
}
