/*
 * Step handler for the expiry-date state: it logs the event and calls onEnterExpiryDate on the
 * input-account callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterExpiryStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        LogStaticWrapper.getLog().v("onEnterExpiryDate");
        listener.onEnterExpiryDate();
    }
}
