/*
 * Passes each card status from the input-account step to the listener on the registry's account.
 * The listener is looked up again on every event and skipped when it is null.
 */
package com.pax.poslink.fullIntegration;

/**
 * relay between input account and "onEvent(String)"
 */
class CardEventRelay implements InputAccount.CardEventListener {

    final StepRegistry registry;

    CardEventRelay(StepRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onEvent(String status) {
        if (registry.account.cardEventListener != null) {
            registry.account.cardEventListener.onEvent(status);
        }
    }
}
