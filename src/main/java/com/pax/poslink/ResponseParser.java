/*
 * Fills a PayloadResponse from split response fields: result code from index 2, result text from
 * index 3, and a payload Base64-decoded from index 4.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;

import java.util.Arrays;

class ResponseParser {

    public int parseResponse(int trasLogFormat, String[] fields, PayloadResponse response) {
        // Pads or cuts to five entries, so missing fields become "" and cannot raise an index
        // error.
        fields = padArray(fields, 5);

        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];

        String payload = "";
        try {
            payload = Base64.decodeToString(fields[4], 0);
        } catch (Exception e) {
        }
        response.Payload = payload;

        return 0;
    }

    public String[] padArray(String[] array, int targetLength) {
        String[] padded = new String[targetLength];
        Arrays.fill(padded, "");
        System.arraycopy(array, 0, padded, 0, Math.min(targetLength, array.length));
        return padded;
    }
}
