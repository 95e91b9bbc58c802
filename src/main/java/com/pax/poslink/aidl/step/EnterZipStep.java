/*
 * Step handler for the zip-code state: it logs the event and calls onEnterZip on the input-account
 * callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterZipStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        LogStaticWrapper.getLog().v("onEnterZip");
        listener.onEnterZip();
    }
}
