/*
 * Maps step names to the handlers for one authorize call. Each handler's callback reaches the
 * shared AuthorizeCard through card.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.EnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;

import java.util.HashMap;

class StepMap extends HashMap<String, IOneStep> {

    final AuthorizeCard card;

    StepMap(AuthorizeCard card) {
        super();
        this.card = card;
        // The ADD_PIN_CHAR and CLEAR_PIN entries each get their own PinDelegateRelay, but both
        // forward to the same listener on card.
        put("ENTER_PIN", new EnterPinStep(new PinEntryCallback(this)));
        put("ADD_PIN_CHAR", new AddedPinCharacterStep(new PinDelegateRelay(this)));
        put("CLEAR_PIN", new ClearPinStep(new PinDelegateRelay(this)));
        put("RNIB_TOUCH", new TouchPinStep(new TouchPinRelay(this)));
    }
}
