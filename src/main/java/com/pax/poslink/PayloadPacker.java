package com.pax.poslink;

import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class PayloadPacker {
    public static int pack(PayloadRequest request, ArrayList<String> packsBuf) {

        String items = "";

        ArrayList<String> SItem = new ArrayList<>();
        String packBuf = "";

        int iRet = packItems(SItem, request);
        if (iRet < 0) {
            return iRet;
        }
        for (int i = 0; i < SItem.size(); i++) {
            items = SItem.get(i);
            items = items + "\u0003";

            char lrc = POSLinkCommon.lrc(items);
            packBuf = "\u0002" + items + lrc;
            packsBuf.add(packBuf);
        }

        return 0;
    }

    private static int packItems(ArrayList<String> items, PayloadRequest request) {

        if (request == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        String scommand = "X00";
        String packBuf = scommand;

        packBuf = packBuf + "\u001c";

        packBuf = packBuf + "1.62";    //ProtocolVersion

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String eachTypes = pacEachType(scommand, request);


        packBuf = packBuf + eachTypes;
        items.add(packBuf);

        return 0;

    }

    private static String pacEachType(String type, PayloadRequest request) {
        String retBuf = "";

        if (type.compareTo("X00") == 0) {
            retBuf = retBuf + "\u001c";
            retBuf = retBuf + Base64.encodeToString(request.Payload.getBytes(), 2);
        }

        return retBuf;
    }
}
