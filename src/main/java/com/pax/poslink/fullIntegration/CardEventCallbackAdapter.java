/*
 * Forwards card events from an input-account step to the listener on the InputAccount, and drops
 * them while none is set.
 */
package com.pax.poslink.fullIntegration;

class CardEventCallbackAdapter implements InputAccount.CardEventListener {
    final StateStepMap stepMap;
    CardEventCallbackAdapter(StateStepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onEvent(String s) {
        if(this.stepMap.account.cardEventListener != null){
            this.stepMap.account.cardEventListener.onEvent(s);
        }
    }
}
