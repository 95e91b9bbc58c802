/*
 * Stores the value reported by the ENTER_PIN step on the shared AuthorizeCard, where
 * handleInputPinStart checks it to detect a last PIN try.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.step.EnterPinStep;

import org.json.JSONException;
import org.json.JSONObject;

class PinEntryCallback implements EnterPinStep.EnterPinStepCallback {
    final StepMap stepMap;

    PinEntryCallback(StepMap stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void callback(String value) {
        try {
            // Expects a JSON object with a "value" key; for example {"value":"1"} sets enteredPin
            // to "1". If the JSON is malformed or the key is missing, the exception is swallowed
            // and enteredPin keeps its old value.
            JSONObject valueJson = new JSONObject(value);
            stepMap.card.enteredPin = valueJson.getString("value");
        } catch (JSONException ignore) {
        }
    }
}
