/*
 * Step handler for PIN entry in the PIN-block flow: it logs the event and calls onEnterPinStart on
 * the GetPINBlock callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.GetPINBlock;
import com.pax.poslink.util.LogStaticWrapper;

public class GetPINBlockEnterPinStep implements IOneStep<GetPINBlock.GetPINBlockCallback> {
    @Override
    public void handle(String stateJsonString, GetPINBlock.GetPINBlockCallback listener) {
        LogStaticWrapper.getLog().v("onEnterPin");
        listener.onEnterPinStart();
    }
}
