/*
 * Step handler that passes the remove-card warning on to the input-account callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;

public class InputAccountRemoveCardStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        listener.onWarnRemoveCard();
    }
}
