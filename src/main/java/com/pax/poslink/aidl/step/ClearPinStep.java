package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Step for the PIN being cleared on the terminal; the payload is ignored.
 */
public class ClearPinStep implements IOneStep<BaseAIDLCallback> {
    private FullIntegrationBase.BaseEnterPinCallback callback;

    public ClearPinStep(FullIntegrationBase.BaseEnterPinCallback callback) {
        this.callback = callback;
    }

    /**
     * value and listener are unused. callback must not be null, because handle calls onClearPin
     * directly without a check.
     */
    @Override
    public void handle(String value, BaseAIDLCallback listener) {
        LogStaticWrapper.getLog().v("onClearPin");
        callback.onClearPin();
    }
}
