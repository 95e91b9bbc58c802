/*
 * Holds a payload reply's result code, text and decoded Payload, all empty by default; unpack
 * ignores its argument.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

public class PayloadResponse extends BaseResponse<ManageResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Payload = "";

    @Override
    protected void unpack(ManageResponse srcResponse) {
    }
}
