/*
 * Passes both strings of a processing-message update to the InputAccount's
 * processingMessageUpdateCallback, reading it for each event and skipping the update when it is
 * null.
 */
package com.pax.poslink.fullIntegration;

class ProcessingCallbackAdapter implements InputAccount.ProcessingMessageUpdateCallback {

    final StateStepMap stepMap;
    ProcessingCallbackAdapter(StateStepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onUpdate(String s, String s1) {
        if(this.stepMap.account.processingMessageUpdateCallback != null){
            this.stepMap.account.processingMessageUpdateCallback.onUpdate(s, s1);
        }
    }
}
