/*
 * Logs each Luhn check result and hands it to the InputAccount's inputCardNumCallback if present;
 * onSuccess and onFail do nothing.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.util.LogStaticWrapper;

class LuhnOkCallbackAdapter implements InputAccount.InputCardNumCallback {

    final StateStepMap stepMap;
    LuhnOkCallbackAdapter(StateStepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onSuccess(String s) {

    }

    @Override
    public void onFail(String s, String s1) {

    }

    @Override
    public void onLuhnCheckResults(String s) {
        LogStaticWrapper.getLog().v("onLuhnCheckResults:"+s);
        // Used for STATE_INPUT_LUHN_CHECK_OK; the callback is read at call time, not stored at
        // construction.
        if(this.stepMap.account.inputCardNumCallback !=  null){
            this.stepMap.account.inputCardNumCallback.onLuhnCheckResults(s);
        }
    }
}
