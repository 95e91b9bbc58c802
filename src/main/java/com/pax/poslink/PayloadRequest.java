/*
 * Carries one Payload string; pack returns this same instance unchanged.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

public class PayloadRequest extends BaseRequest<PayloadRequest>{
    public String Payload = "";

    @Override
    protected PayloadRequest pack() {
        return this;
    }
}
