/*
 * Maps terminal state names to the IOneStep that handles each one for an InputAccount flow. The
 * constructor fills in thirteen entries. Steps that report events back get an adapter holding this
 * map. When an event arrives, the adapters reach the InputAccount's callbacks through its account
 * field.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.AddedSecurityCharStep;
import com.pax.poslink.aidl.step.DeletedSecurityCharStep;
import com.pax.poslink.aidl.step.EnterCVVStep;
import com.pax.poslink.aidl.step.EnterExpiryStep;
import com.pax.poslink.aidl.step.EnterZipStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.InputAccountRemoveCardStep;
import com.pax.poslink.aidl.step.InputAccountStep;
import com.pax.poslink.aidl.step.InputFormatStep;
import com.pax.poslink.aidl.step.LuhnCheckResultStep;
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;
import com.pax.poslink.aidl.step.SelectLanguageStep;

import java.util.HashMap;

class StateStepMap extends HashMap<String, IOneStep> {

    final InputAccount account;

    StateStepMap(InputAccount account) {
        super();
        // Set first; the adapters created below keep this map and reach account through it on each
        // event.
        this.account = account;
        /*
         *  按照示例添加各个 IStep 对应到 state
         * */
        put("INPUT_ACCOUNT", new InputAccountStep(new CardEventCallbackAdapter(this)));
        put("EXP_DATE", new EnterExpiryStep());
        put("ZIP_CODE", new EnterZipStep());
        put("VCODE" , new EnterCVVStep());
        put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
        // Same key as RemoveCard.createSteps, but this map uses InputAccountRemoveCardStep.
        put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
        put("STATE_PROCESSING", new ProcessingStep(new ProcessingCallbackAdapter(this)));
        put("CHOOSE_LANGUAGE", new SelectLanguageStep());
        put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new AddedCharCallbackAdapter(this)));
        put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new DeletedCharCallbackAdapter(this)));
        put("STATE_INPUT_FORMAT_ERROR", new InputFormatStep(new CardEventCallbackAdapter(this)));

        // Both Luhn states use LuhnCheckResultStep; only the key and the adapter class differ.
        put("STATE_INPUT_LUHN_CHECK_OK", new LuhnCheckResultStep(new LuhnOkCallbackAdapter(this)));
        put("STATE_INPUT_LUHN_CHECK_ERROR", new LuhnCheckResultStep(new LuhnErrorCallbackAdapter(this)));

    }
}
