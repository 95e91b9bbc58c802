/*
 * Step handler for PIN entry during card authorization: it passes the raw state JSON to a callback
 * supplied at construction, then signals onEnterPinStart to the authorize listener.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterPinStep implements IOneStep<AuthorizeCard.AuthorizeCallback> {
    private EnterPinStepCallback pinCallback;


    public EnterPinStep(EnterPinStepCallback enterPinStepCallback) {
        pinCallback = enterPinStepCallback;
    }

    @Override
    public void handle(String stateJsonString, AuthorizeCard.AuthorizeCallback listener) {
        LogStaticWrapper.getLog().v("onEnterPin");
        // This runs before the listener, so the injected callback sees the state string first; the
        // constructor argument must be non-null.
        pinCallback.callback(stateJsonString);
        listener.onEnterPinStart();
    }

    public interface EnterPinStepCallback {
        void callback(String message);
    }
}
