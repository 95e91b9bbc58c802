/*
 * Step handler for language choice, which reads the first unpacked field of the value as the
 * language. A compat callback receives that language through onSelectLanguage. Any other callback
 * does not get it; instead the shared InputAccount instance is asked to handle the selection.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class SelectLanguageStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        LogStaticWrapper.getLog().v("onSelectLanguage");
        String[] keyValueMsg = ResponseUnpacker.unpackValueJson(value);
        String language = keyValueMsg[0];
        if (listener instanceof InputAccount.InputAccountCallbackCompat){
            ((InputAccount.InputAccountCallbackCompat)listener).onSelectLanguage(language);
        }else{
            // The step callback given here takes no action on success or on failure.
            InputAccount.getInstance().handleSelectLanguage(new FullIntegrationBase.CurrentStepCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail(String s, String s1) {

                }
            });
        }
    }
}
