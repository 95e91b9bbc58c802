/*
 * Handles the input-account step. An event carrying a nonempty data string is a card event, and
 * its cardStatus is forwarded to the card listener when the nested code is 104800. An event
 * without data signals that account input has started.
 */
package com.pax.poslink.aidl.step;

import android.text.TextUtils;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAccountStep implements IOneStep<InputAccount.InputAccountCallback> {
    private InputAccount.CardEventListener cardEventListener;

    public InputAccountStep(InputAccount.CardEventListener cardEventListener){
        this.cardEventListener = cardEventListener;
    }

    @Override
    public void handle(String in, InputAccount.InputAccountCallback listener) {
        try {
            JSONObject jobj = new JSONObject(in);
            // optString yields "" for an absent key, so a missing data field and an empty one both
            // take the start branch.
            if (jobj.has("data") && !TextUtils.isEmpty(jobj.optString("data"))) {
                JSONObject dataObj = new JSONObject(jobj.getString("data"));
                LogStaticWrapper.getLog().v(dataObj.toString());
                String code = dataObj.getString("code");
                // Any other code is only logged and produces no callback.
                if ("104800".equals(code)) {
                    String cardStatus = dataObj.getJSONObject("data").getString("cardStatus");
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(cardStatus);
                    }
                }
            } else {
                LogStaticWrapper.getLog().v("onInputAccountStart");
                listener.onInputAccountStart();
            }
        } catch (JSONException e) {
            // Malformed outer or nested JSON, or a missing code, cardStatus or nested data object,
            // ends here with no callback at all.
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + in);
        }
    }
}
