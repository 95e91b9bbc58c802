/*
 * Forwards RNIB_TOUCH step events to onTouchPINPad, but only when the registered PIN listener
 * extends EnterPinCallBackExpand; otherwise the event is dropped.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.TouchPinStep;

class TouchPinRelay implements TouchPinStep.TouchPinCallback{
    final StepMap stepMap;

    TouchPinRelay(StepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void onTouched() {
        if (stepMap.card.enterPinCallBack != null && stepMap.card.enterPinCallBack instanceof AuthorizeCard.EnterPinCallBackExpand) {
            ((AuthorizeCard.EnterPinCallBackExpand) stepMap.card.enterPinCallBack).onTouchPINPad();
        }
    }
}
