/*
 * Step handler for the account-input state, which tells messages apart by a non-empty "data"
 * field. A message without that field starts account input on the callback. A message with it
 * carries a nested result, and when that result's code equals 104800, its cardStatus goes to the
 * card-event listener set at construction. Malformed JSON is logged and dropped.
 */
package com.pax.poslink.aidl.step;

import android.text.TextUtils;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAccountStep implements IOneStep<InputAccount.InputAccountCallback> {
    private InputAccount.CardEventListener cardEventListener;

    public InputAccountStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;

    }

    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.optString("data"))) {
                // The data field holds JSON encoded as a string, so it is parsed again rather than
                // read with getJSONObject.
                JSONObject data = new JSONObject(jsonObject.getString("data"));
                LogStaticWrapper.getLog().v(data.toString());
                String code = data.getString("code");
                // Any other code is only logged; for this code, data.cardStatus inside the nested
                // object must exist, or a JSONException ends handling.
                if ("104800".equals(code)) {
                    JSONObject actionData = data.getJSONObject("data");
                    String cardStatus = actionData.getString("cardStatus");
                    cardEventListener.onEvent(cardStatus);
                }
            } else {
                LogStaticWrapper.getLog().v("onInputAccountStart");
                listener.onInputAccountStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + value);
        }
    }
}
