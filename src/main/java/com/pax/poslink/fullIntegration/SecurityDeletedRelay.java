/*
 * Only security-character deletions reach the account's enterSecurityCallBack, which is looked up
 * per event and skipped when null. StepRegistry attaches this relay to the deleted-character step,
 * so additions are ignored here.
 */
package com.pax.poslink.fullIntegration;

/**
 * relay between input account and EnterSecurityCallBack#onDeletedSecurityCharacter
 */
class SecurityDeletedRelay implements InputAccount.EnterSecurityCallBack {
    final StepRegistry registry;

    SecurityDeletedRelay(StepRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onAddedSecurityCharacter() {
        // Do nothing
    }

    @Override
    public void onDeletedSecurityCharacter() {
        if (registry.account.enterSecurityCallBack != null) {
            registry.account.enterSecurityCallBack.onDeletedSecurityCharacter();
        }
    }
}
