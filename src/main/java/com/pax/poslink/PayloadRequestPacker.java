package com.pax.poslink;

import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class PayloadRequestPacker {
    public static int pack(PayloadRequest payloadRequest, ArrayList<String> retData) {
        ArrayList requestData = new ArrayList();
        int ret;
        if ((ret = appendPayload(requestData, payloadRequest)) < 0) {
            return ret;
        } else {
            for(int i = 0; i < requestData.size(); ++i) {
                String s = (String)requestData.get(i);
                s = s + '\u0003';
                char lr = POSLinkCommon.lrc(s);
                s = '\u0002' + s + lr;
                retData.add(s);
            }

            return 0;
        }
    }

    private static int appendPayload(ArrayList<String> arrayList, PayloadRequest request) {
        if(null == request){
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }

        String transType = "X00";
        String stringBuilder = "";
        stringBuilder = stringBuilder + transType + '\u001c';
        stringBuilder = stringBuilder + "1.57";
        String payload = "";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        payload = encodePayload(transType, request);
        stringBuilder = stringBuilder + payload;
        arrayList.add(stringBuilder);
        return 0;
    }

    private static String encodePayload(String str, PayloadRequest request) {
        String stringBuilder = "";
        if (str.compareTo("X00") == 0) {
            stringBuilder = stringBuilder + '\u001c';
            stringBuilder = stringBuilder + Base64.encodeToString(request.Payload.getBytes(), 2);
        }

        return stringBuilder;
    }
}
