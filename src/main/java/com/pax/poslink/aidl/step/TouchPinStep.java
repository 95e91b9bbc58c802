package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Step for a touch on the PIN pad (RNIB mode); the payload is ignored.
 */
public class TouchPinStep implements IOneStep<BaseAIDLCallback> {
    private TouchPinCallback callback;

    public TouchPinStep(TouchPinCallback callback) {
        this.callback = callback;
    }

    /**
     * value and listener are unused. callback must not be null, because onTouched is called
     * directly.
     */
    @Override
    public void handle(String value, BaseAIDLCallback listener) {
        LogStaticWrapper.getLog().v("onTouched");
        callback.onTouched();
    }

    public interface TouchPinCallback {
        void onTouched();
    }
}
