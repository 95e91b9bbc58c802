/*
 * Step handler for the CVV state: it logs the event and calls onEnterCVV on the input-account
 * callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterCVVStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        LogStaticWrapper.getLog().v("onEnterCVV");
        listener.onEnterCVV();
    }
}
