package com.pax.poslink.fullIntegration;

class CardEventCallbackAdapter implements InputAccount.CardEventListener {
    final StepMap stepMap;
    CardEventCallbackAdapter(StepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onEvent(String s) {
        // Read at event time, so a listener set later is used; with none set, the event is
        // dropped.
        if(this.stepMap.account.cardEventListener != null){
            this.stepMap.account.cardEventListener.onEvent(s);
        }
    }
}
