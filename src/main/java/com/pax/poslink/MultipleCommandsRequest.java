/*
 * Wraps an ordered list of inner requests that MultiplePacker packs into one multi-command
 * message.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

import java.util.ArrayList;

public class MultipleCommandsRequest extends BaseRequest<MultipleCommandsRequest> {

    /**
     * MultipleUnpacker pairs each reply with the request at the same index, so order matters.
     */
    public ArrayList<BaseRequest> requests = new ArrayList<>();

    @Override
    protected MultipleCommandsRequest pack() {
        return this;
    }

}
