/*
 * Forwards only security-character additions to the account's enterSecurityCallBack, which is read
 * as each event arrives and skipped when null. StepRegistry attaches this relay to the
 * added-character step alone, so deletions are ignored here.
 */
package com.pax.poslink.fullIntegration;

/**
 * relay between input account and EnterSecurityCallBack#onAddedSecurityCharacter()
 */
class SecurityAddedRelay implements InputAccount.EnterSecurityCallBack {

    final StepRegistry registry;

    SecurityAddedRelay(StepRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onAddedSecurityCharacter() {
        if (registry.account.enterSecurityCallBack != null) {
            registry.account.enterSecurityCallBack.onAddedSecurityCharacter();
        }
    }

    @Override
    public void onDeletedSecurityCharacter() {
        // Do nothing
    }
}
