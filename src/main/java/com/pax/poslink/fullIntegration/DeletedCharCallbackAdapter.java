/*
 * Relays deleted-security-character notices to the InputAccount's enterSecurityCallBack, looked up
 * at each call so a callback set later is still used; additions are left empty here.
 */
package com.pax.poslink.fullIntegration;

class DeletedCharCallbackAdapter implements InputAccount.EnterSecurityCallBack {

    final StateStepMap stepMap;
    DeletedCharCallbackAdapter(StateStepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onAddedSecurityCharacter() {
    }

    @Override
    public void onDeletedSecurityCharacter() {
        if(this.stepMap.account.enterSecurityCallBack != null){
            this.stepMap.account.enterSecurityCallBack.onDeletedSecurityCharacter();
        }

    }
}
