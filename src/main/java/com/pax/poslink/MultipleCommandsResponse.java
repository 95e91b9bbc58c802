/*
 * Holds the overall result code and text of a multi-command exchange, plus one parsed response per
 * inner reply.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleCommandsResponse extends BaseResponse<MultipleCommandsResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";

    /**
     * MultipleUnpacker replaces this list, and an entry is null when that reply failed to unpack.
     */
    public List<BaseResponse> responses = new ArrayList<>();

    @Override
    protected void unpack(MultipleCommandsResponse srcResponse) {

    }

}
