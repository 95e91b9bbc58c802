/*
 * Forwards security-character additions to the account's listener in the shared step map, ignoring
 * deletions.
 */
package com.pax.poslink.fullIntegration;

class AddedCharCallbackAdapter implements InputAccount.EnterSecurityCallBack {

    final StateStepMap stepMap;
    AddedCharCallbackAdapter(StateStepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onAddedSecurityCharacter() {
        // The listener is read per event; with none set, the addition is dropped.
        if(this.stepMap.account.enterSecurityCallBack != null){
            this.stepMap.account.enterSecurityCallBack.onAddedSecurityCharacter();
        }
    }

    @Override
    public void onDeletedSecurityCharacter() {

    }
}
