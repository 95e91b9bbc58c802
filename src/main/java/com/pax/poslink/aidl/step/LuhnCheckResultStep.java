/*
 * Forwards the state field of a Luhn-check event to the card-number callback; the step listener
 * passed to handle is not used.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class LuhnCheckResultStep implements IOneStep<BaseAIDLCallback> {

    private InputAccount.InputCardNumCallback cardNumCallback;

    public LuhnCheckResultStep(InputAccount.InputCardNumCallback cardNumCallback) {
        this.cardNumCallback = cardNumCallback;
    }

    @Override
    public void handle(String in, BaseAIDLCallback listener) {
        try {
            JSONObject jobj = new JSONObject(in);
            // optString returns "" when state is absent, so the callback can receive an empty
            // state. Only unparsable JSON skips the callback, and the input is logged.
            String state = jobj.optString("state");
            InputAccount.InputCardNumCallback callback = cardNumCallback;
            if (callback != null) {
                callback.onLuhnCheckResults(state);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + in);
        }
    }
}
