package com.pax.poslink.fullIntegration;

/**
 * Forwards ADD_PIN_CHAR and CLEAR_PIN events. Both methods are no-ops while no PIN listener is registered.
 */
class PinDelegateRelay implements AuthorizeCard.EnterPinCallBack {
    final StepMap stepMap;

    PinDelegateRelay(StepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onAddedPinCharacter() {
        if (stepMap.card.enterPinCallBack != null) {
            stepMap.card.enterPinCallBack.onAddedPinCharacter();
        }
    }

    @Override
    public void onClearPin() {
        if (stepMap.card.enterPinCallBack != null) {
            stepMap.card.enterPinCallBack.onClearPin();
        }
    }
}
