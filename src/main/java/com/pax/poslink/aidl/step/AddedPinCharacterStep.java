/*
 * Relays a PIN-digit event from a full-integration step to the enter-PIN callback, after logging
 * it at verbose level.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Step for a PIN digit entered on the terminal; the payload is ignored.
 */
public class AddedPinCharacterStep implements IOneStep<BaseAIDLCallback> {
    private FullIntegrationBase.BaseEnterPinCallback callback;

    public AddedPinCharacterStep(FullIntegrationBase.BaseEnterPinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(String value, BaseAIDLCallback listener) {
        LogStaticWrapper.getLog().v("onAddedPinCharacter");
        // A null callback given to the constructor fails here with a NullPointerException, not
        // when the step is built.
        callback.onAddedPinCharacter();
    }
}
