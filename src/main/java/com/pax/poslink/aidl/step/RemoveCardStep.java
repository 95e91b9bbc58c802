/*
 * Step handler that passes the remove-card warning on to a RemoveCard callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.RemoveCard;

public class RemoveCardStep implements IOneStep<RemoveCard.RemoveCardCallback> {
    @Override
    public void handle(String value, RemoveCard.RemoveCardCallback listener) {
        listener.onWarnRemoveCard();
    }
}
