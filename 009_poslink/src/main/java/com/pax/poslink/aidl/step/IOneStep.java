/*
 * Defines a per-state step handler that receives a raw JSON event string and a typed callback,
 * plus shared helpers for step handlers. Const.onEvent reads the event header (state,
 * can_send_back and an optional support_area) into a CurrentStateInfo. onEventFail and
 * onEventForward deliver failure or success to a step callback through a HandlerRunnerContainer.
 * That container decides once, in init, whether callbacks are posted to the initializing thread's
 * Looper or run inline, so init must run on the intended callback thread before run is used.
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
     * Receives the raw event JSON, and T fixes the callback type for each implementation.
     */
    void handle(String in, T listener);

    class Const {

        public static final String STATE_INPUT_ACCOUNT = "INPUT_ACCOUNT";
        public static final String STATE_SEARCH_CARD = "CARD_INFO";
        public static final String STATE_ADD_PIN_CHAR = "ADD_PIN_CHAR";
        public static final String STATE_PIN_LENGTH_CHANGE = "STATE_PIN_LENGTH_CHANGE";
        public static final String STATE_ZIP_CODE = "ZIP_CODE";
        public static final String STATE_EXP_DATE = "EXP_DATE";
        public static final String STATE_VCODE = "VCODE";
        public static final String STATE_ENTER_PIN = "ENTER_PIN";
        public static final String STATE_PROCESSING = "STATE_PROCESSING";
        public static final String STATE_CHOOSE_EMV_APP = "CHOOSE_EMV_APP";
        public static final String STATE_CLEAR_PIN = "CLEAR_PIN";
        public static final String STATE_WARN_REMOVE_CARD = "WARN_REMOVE_CARD";
        public static final String STATE_CHOOSE_LANGUAGE = "CHOOSE_LANGUAGE";
        public static final String STATE_FETCH_SUPPORT_STATES = "STATE_FETCH_SUPPORT_STATES";
        public static final String STATE_TOUCH_PIN = "RNIB_TOUCH";
        public static final String STATE_ADD_SECURITY_CHAR = "STATE_ADD_SECURITY_CHAR";
        public static final String STATE_DELETE_SECURITY_CHAR = "STATE_DELETE_SECURITY_CHAR";
        public static final String STATE_INPUT_LUHN_CHECK_OK = "STATE_INPUT_LUHN_CHECK_OK";
        public static final String STATE_INPUT_LUHN_CHECK_ERROR = "STATE_INPUT_LUHN_CHECK_ERROR";
        public static final String STATE_INPUT_FORMAT_ERROR = "STATE_INPUT_FORMAT_ERROR";

        /**
         * A missing state or can_send_back, or unparsable JSON, is logged and yields state "" with
         * both flags false. For {"state":"ENTER_PIN","can_send_back":true} the result is state
         * ENTER_PIN, canSendBack true and canSendArea false.
         */
        public static CurrentStateInfo onEvent(String in, HandlerRunnerContainer containerHandler, Map<String, IOneStep> mapStateStrategy, BaseAIDLCallback listener) {
            try {
                JSONObject jsonObj = new JSONObject(in);
                String state = jsonObj.getString("state");
                boolean canSendBack = jsonObj.getBoolean("can_send_back");
                // opt returns null only when the key is absent, so a support_area that is present
                // but not a boolean makes getBoolean throw, and the whole header falls back to the
                // empty result.
                if (jsonObj.opt("support_area") != null) {
                    boolean canSendArea = jsonObj.getBoolean("support_area");
                    return new CurrentStateInfo(state, canSendBack, canSendArea);
                }
                return new CurrentStateInfo(state, canSendBack);
            } catch (JSONException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            return new CurrentStateInfo("", false);
        }

        public static void onEventFail(String in, HandlerRunnerContainer containerHandler, FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            // The unpacked array is read as the code at index 0 and the message at index 1; the
            // input is unpacked even when the callback is null.
            final String[] strings = ResponseUnpacker.unpackValueJson(in);
            String code = strings[0];
            final String msg = strings[1];
            if (currentStepCallback != null) {
                // Delivery goes through the container, so onFail runs on the thread whose Looper
                // was captured in init, or immediately on this thread if that thread had none.
                containerHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        currentStepCallback.onFail(code, msg);
                    }
                });
            }
        }

        public static void onEventForward(String in, HandlerRunnerContainer containerHandler, FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            LogStaticWrapper.getLog().v("currentStepCallback, onSuccess");
            final String jsonStr = in;
            if (currentStepCallback != null) {
                containerHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // A FatCurrentStepCallback gets both onSuccess overloads, the plain one
                        // first. The JSON overload receives the object with the header keys
                        // removed, leaving only step-specific fields; removing an absent key has
                        // no effect.
                        if (currentStepCallback instanceof FullIntegrationBase.FatCurrentStepCallback) {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonStr);
                                jsonObj.remove("state");
                                jsonObj.remove("can_send_back");
                                jsonObj.remove("receiver_id");
                                jsonObj.remove("support_area");
                                jsonObj.remove("version");
                                jsonObj.remove("value");
                                currentStepCallback.onSuccess();
                                ((FullIntegrationBase.FatCurrentStepCallback) currentStepCallback).onSuccess(jsonObj);
                            } catch (JSONException e) {
                                // If jsonStr does not parse, neither onSuccess is called and only
                                // the stack trace is printed.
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

    /**
     * A snapshot of an event header with no setters; the two-argument constructor leaves
     * sendAreaFlag false.
     */
    class CurrentStateInfo {
        private String state;
        private boolean sendBackFlag;
        private boolean sendAreaFlag;

        public CurrentStateInfo(String state, boolean canSendBack) {
            this.state = state;
            this.sendBackFlag = canSendBack;
        }

        public CurrentStateInfo(String state, boolean canSendBack, boolean canSendArea) {
            this.state = state;
            this.sendBackFlag = canSendBack;
            this.sendAreaFlag = canSendArea;
        }

        public String getState() {
            return state;
        }

        public boolean canSendBack() {
            return sendBackFlag;
        }

        public boolean canSendArea() {
            return sendAreaFlag;
        }

        /**
         * The area flag is omitted, so two infos that differ only in canSendArea print the same.
         */
        public String toString() {
            return "state=" + state + ", canSendBack=" + sendBackFlag;
        }
    }

    class HandlerRunnerContainer {
        private boolean hasLooper;
        private Handler handler;

        /**
         * post queues run for later on the handler's thread and returns at once; the inline branch
         * runs it on the caller's thread before returning.
         */
        private static void runOnHandler(boolean hasHander, Handler handler, Runnable run) {
            if (hasHander) {
                handler.post(run);
            } else {
                run.run();
            }
        }

        /**
         * new Handler() binds to the current thread's Looper, which is why hasLooper is checked
         * first. If init is never called, hasLooper stays false and every run executes inline.
         */
        public void init() {
            hasLooper = Looper.myLooper() != null;
            handler = hasLooper ? new Handler() : null;
        }

        public void run(Runnable run) {
            runOnHandler(hasLooper, handler, run);
        }
    }
}
