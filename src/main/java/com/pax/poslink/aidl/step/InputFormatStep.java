/*
 * Turns any input-format event into the fixed card event SECURITY_INPUT_FORMAT_ERROR on the card
 * listener, if one was given; neither the event content nor the step listener is read.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.InputAccount;

public class InputFormatStep implements IOneStep<BaseAIDLCallback> {
    private InputAccount.CardEventListener cardEventListener;

    public InputFormatStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    @Override
    public void handle(String in, BaseAIDLCallback listener) {
        if (cardEventListener != null) {
            cardEventListener.onEvent("SECURITY_INPUT_FORMAT_ERROR");
        }
    }
}
