/*
 * Logs each Luhn check result and passes it to the InputAccount's inputCardNumCallback when one is
 * set.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.util.LogStaticWrapper;

class LuhnErrorCallbackAdapter implements InputAccount.InputCardNumCallback {

    final StateStepMap stepMap;
    LuhnErrorCallbackAdapter(StateStepMap stepMap) {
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
        // StateStepMap pairs this adapter with the STATE_INPUT_LUHN_CHECK_ERROR step; onSuccess
        // and onFail forward nothing.
        if(this.stepMap.account.inputCardNumCallback !=  null){
            this.stepMap.account.inputCardNumCallback.onLuhnCheckResults(s);
        }
    }
}
