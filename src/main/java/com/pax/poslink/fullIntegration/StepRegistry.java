/*
 * Builds one fixed map from step keys to step objects for a single InputAccount. Four of the steps
 * report back through relays that hold the registry and reach the account's listeners through it.
 * The relays read those listeners only when an event fires, so listeners set on the account after
 * construction still receive events.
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
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;
import com.pax.poslink.aidl.step.SelectLanguageStep;

import java.util.HashMap;

/**
 * help to manage all input account relative steps: InputAccountStep+EnterExpiryStep+EnterZipStep+EnterCVVStep+
 * SelectEMVAIDStep+InputAccountRemoveCardStep+ProcessingStep+
 * SelectLanguageStep+AddedSecurityCharStep+DeletedSecurityCharStep.
 */
class StepRegistry extends HashMap<String, IOneStep> {

    final InputAccount account;

    StepRegistry(InputAccount account) {
        super();
        this.account = account;

        // Ten entries in all, each under its own key; since this is a HashMap, a second put with
        // an existing key would replace the earlier step.
        put("INPUT_ACCOUNT", new InputAccountStep(new CardEventRelay(this)));
        put("EXP_DATE", new EnterExpiryStep());
        put("ZIP_CODE", new EnterZipStep());
        put("VCODE", new EnterCVVStep());
        put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
        put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
        put("STATE_PROCESSING", new ProcessingStep(new ProcessingMessageRelay(this)));
        put("CHOOSE_LANGUAGE", new SelectLanguageStep());
        put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new SecurityAddedRelay(this)));
        put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new SecurityDeletedRelay(this)));
    }
}
