package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

/**
 * The reply to a custom form command (D01 to D07).
 */
public class CustomFormResponse extends BaseResponse<CustomFormResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String FormList = "";
    public String VarList = "";
    public String RunFormResult = "";

    /**
     * Reads nothing from srcResponse, so the public fields keep their current values.
     */
    @Override
    protected void unpack(CustomFormResponse srcResponse) {
    }
}
