/*
 * Defines the contract that each state step implements: handle receives one state's raw value
 * string and a typed callback. The nested helpers support the code that drives these steps.
 * HandlerRunnerContainer decides whether results are posted to the creating thread's looper or run
 * inline. CurrentStateInfo holds a parsed state name and its flags. Const holds the state name
 * strings plus static routines that parse a state event and deliver success or failure through a
 * runner container. Call init on the intended thread before run is used.
 */
package com.pax.poslink.aidl.step;

import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IOneStep<T extends BaseAIDLCallback> {

    /**
     * Implementations get the state payload as a string and may parse it, often as JSON, before
     * calling the listener.
     */
    void handle(String value, T listener);

    /**
     * Records at init time whether the calling thread has a Looper, so that later results are
     * delivered back to that thread.
     */
    class HandlerRunnerContainer {
        private boolean hasLooper;
        private Handler handler;

        // Posts to the handler when created on a looper thread, otherwise runs inline.
        private static void dispatch(final boolean hasLooper, final Handler handler, final Runnable runner) {
            if (hasLooper) {
                handler.post(runner);
            } else {
                runner.run();
            }
        }

        public void init() {
            // Call this on the thread that should receive callbacks, because new Handler() binds
            // to that thread's looper; with no looper, no handler is made and run executes on the
            // caller's thread.
            hasLooper = Looper.myLooper() != null;
            handler = hasLooper ? new Handler() : null;
        }

        /**
         * Before init, hasLooper is false, so runners execute immediately on the thread that calls
         * run.
         */
        public void run(Runnable runner) {
            dispatch(hasLooper, handler, runner);
        }
    }

    /**
     * Parsed view of one state event; canSendArea stays false when the two-argument constructor is
     * used.
     */
    class CurrentStateInfo {
        private String state;
        private boolean canSendBack;
        private boolean canSendArea;

        public CurrentStateInfo(final String state, final boolean canSendBack) {
            this.state = state;
            this.canSendBack = canSendBack;
        }

        public CurrentStateInfo(final String state, final boolean canSendBack, final boolean canSendArea) {
            this.state = state;
            this.canSendBack = canSendBack;
            this.canSendArea = canSendArea;
        }

        public String getState() {
            return state;
        }

        public boolean canSendBack() {
            return canSendBack;
        }

        public boolean canSendArea() {
            return canSendArea;
        }

        @Override
        public String toString() {
            // canSendArea is not included in this text.
            return "state=" + state + ", canSendBack=" + canSendBack;
        }
    }

    /**
     * State name strings and static helpers that turn state event messages into results and
     * callbacks.
     */
    class Const {
        public static final String STATE_SEARCH_CARD = "CARD_INFO";
        public static final String STATE_INPUT_ACCOUNT = "INPUT_ACCOUNT";
        public static final String STATE_CHOOSE_EMV_APP = "CHOOSE_EMV_APP";
        public static final String STATE_CHOOSE_LANGUAGE = "CHOOSE_LANGUAGE";
        public static final String STATE_EXP_DATE = "EXP_DATE";
        public static final String STATE_VCODE = "VCODE";
        public static final String STATE_ZIP_CODE = "ZIP_CODE";
        public static final String STATE_PROCESSING = "STATE_PROCESSING";
        public static final String STATE_WARN_REMOVE_CARD = "WARN_REMOVE_CARD";
        public static final String STATE_ENTER_PIN = "ENTER_PIN";
        public static final String STATE_ADD_PIN_CHAR = "ADD_PIN_CHAR";
        public static final String STATE_CLEAR_PIN = "CLEAR_PIN";
        public static final String STATE_TOUCH_PIN = "RNIB_TOUCH";
        public static final String STATE_ADD_SECURITY_CHAR = "STATE_ADD_SECURITY_CHAR";
        public static final String STATE_DELETE_SECURITY_CHAR = "STATE_DELETE_SECURITY_CHAR";
        public static final String STATE_PIN_LENGTH_CHANGE = "STATE_PIN_LENGTH_CHANGE";
        public static final String STATE_FETCH_SUPPORT_STATES = "STATE_FETCH_SUPPORT_STATES";

        /**
         * Reads state and can_send_back from a JSON message, plus support_area when that key is
         * present; for example {"state":"ENTER_PIN","can_send_back":true} yields state ENTER_PIN,
         * canSendBack true and canSendArea false.
         */
        public static CurrentStateInfo onEvent(String message, final HandlerRunnerContainer runnerContainer, final Map<String, IOneStep> stateMapStep, BaseAIDLCallback listener) {
            CurrentStateInfo result = null;
            try {
                JSONObject jsonObject = new JSONObject(message);
                String state = jsonObject.getString("state");
                boolean canSendBack = jsonObject.getBoolean("can_send_back");
                // opt returns null only when the key is absent; a support_area that is present but
                // not a boolean makes getBoolean throw, which sends control to the catch.
                if (jsonObject.opt("support_area") != null) {
                    boolean support = jsonObject.getBoolean("support_area");
                    result = new CurrentStateInfo(state, canSendBack,support);
                    return result;
                }
                result = new CurrentStateInfo(state, canSendBack);
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
                // Malformed JSON or a missing required key yields an empty state with canSendBack
                // false, so this method never returns null.
                result = new CurrentStateInfo("", false);
            }
            return result;
        }

        /**
         * Reports a failure: the message is split into a code and a text, and onFail runs through
         * the container, either posted or inline depending on init.
         */
        public static void onEventFail(String message, final HandlerRunnerContainer runnerContainer, final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            final String[] keyValueMsg = ResponseUnpacker.unpackValueJson(message);
            final String code = keyValueMsg[0];
            final String msg = keyValueMsg[1];
            // With no step callback the message is still unpacked, but nothing is reported.
            if (currentStepCallback != null) {
                runnerContainer.run(new Runnable() {
                    @Override
                    public void run() {
                        currentStepCallback.onFail(code, msg);
                    }
                });
            }
        }

        /**
         * Reports success for a step through the container, either posted or inline depending on
         * init.
         */
        public static void onEventForward(final String msg, final HandlerRunnerContainer runnerContainer, final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            LogStaticWrapper.getLog().v("currentStepCallback, onSuccess");
            if (currentStepCallback != null) {
                runnerContainer.run(new Runnable() {
                    @Override
                    public void run() {
                        // Fat callbacks also receive the message's extra fields; the envelope keys
                        // below are removed so that only step-specific data remains.
                        if (currentStepCallback instanceof FullIntegrationBase.FatCurrentStepCallback) {
                            try {
                                final JSONObject jsonObject = new JSONObject(msg);
                                jsonObject.remove("state");
                                jsonObject.remove("can_send_back");
                                jsonObject.remove("receiver_id");
                                jsonObject.remove("support_area");
                                jsonObject.remove("version");
                                jsonObject.remove("value");
                                // The plain onSuccess runs before the JSON overload; if the
                                // message does not parse, neither one is called.
                                currentStepCallback.onSuccess();
                                ((FullIntegrationBase.FatCurrentStepCallback) currentStepCallback).onSuccess(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentStepCallback.onSuccess();
                        }
                    }
                });
            }
        }

    }

}
