/*
 * Turns a split payload reply into a PayloadResponse, taking result code and text from entries 2
 * and 3 and Base64-decoding entry 4 into Payload.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;

import java.util.Arrays;

class PayloadUnpacker {
    public int unpack(int iCommand, String[] items, PayloadResponse response) {

        items = concat(items, 5);

        response.ResultCode = items[2];
        response.ResultTxt = items[3];

        String payload;
        try {
            // A failed decode leaves Payload empty, and unpack returns 0 in every case.
            payload = Base64.decodeToString(items[4], 0);
        } catch (Exception e) {
            payload = "";
        }
        response.Payload = payload;
        return 0;
    }

    /**
     * Returns a new array of exactly exceptLen entries. For example, [a,b,c] with 5 gives
     * [a,b,c,"",""], and entries past exceptLen are dropped, so the fixed indexes in unpack stay
     * in bounds.
     */
    public String[] concat(String[] items, int exceptLen) {
        String[] result = new String[exceptLen];
        Arrays.fill(result, "");
        int len = Math.min(exceptLen, items.length);
        System.arraycopy(items, 0, result, 0, len);
        return result;
    }

}
