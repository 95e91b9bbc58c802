package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Step for a character deleted in the secure input area; the payload is ignored.
 */
public class DeletedSecurityCharStep implements IOneStep<BaseAIDLCallback> {
    private FullIntegrationBase.BaseEnterSecurityCallback callback;

    public DeletedSecurityCharStep(FullIntegrationBase.BaseEnterSecurityCallback callback) {
        this.callback = callback;
    }

    /**
     * value and listener are unused, so the deleted character is not passed on. callback must not
     * be null, because it is called directly.
     */
    @Override
    public void handle(String value, BaseAIDLCallback listener) {
        LogStaticWrapper.getLog().v("onDeletedSecurityCharacter");
        callback.onDeletedSecurityCharacter();
    }
}
