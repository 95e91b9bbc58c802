/*
 * Builds the framed request for the "X00" command: a header of the command, a 0x1C separator and
 * the fixed version string "1.55", then a 0x1C separator and the Base64 form of the payload text.
 * pack calls packHeader, which calls encodePayload, and pack then wraps the string as one
 * STX/ETX/LRC frame.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class BatchPacker2 {

    /**
     * Returns 0, or -998 from packHeader for a null payload, in which case nothing is added. It
     * appends to the caller's list without clearing it.
     */
    public static int pack(PayloadRequest payload, ArrayList<String> request) {
        ArrayList<String> list = new ArrayList<>();
        int ret = packHeader(list, payload);
        if (ret < 0) {
            return ret;
        }
        for (int i = 0; i < list.size(); i++) {
            String fieldData = list.get(i);
            // The LRC covers the field data plus the trailing ETX (0x03) but not the STX (0x02),
            // which is added only when the frame is built.
            String lrcData = fieldData + (char) 0x03;
            char lrcValue = POSLinkCommon.lrc(lrcData);
            request.add((char) 0x02 + lrcData + lrcValue);
        }
        return 0;
    }


    private static int packHeader(ArrayList<String> list, PayloadRequest payload) {
        if (payload == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        String command = "X00";
        //Message Header
        String request = command + (char) 0x1C;
        String appVersion = "1.55";
        request += appVersion;
        try {
            // An exception from killNull is printed and ignored, so encoding goes on with the
            // payload as it is.
            KillNullUtil.killNull(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request += encodePayload(command, payload);
        list.add(request);
        return 0;
    }

    private static String encodePayload(String command, PayloadRequest payload) {
        String request = "";
        if (command.compareTo("X00") == 0) {
            request += (char) 0x1C;
            request += Base64.encodeToString(payload.Payload.getBytes(), 2);
        }
        return request;
    }
}
