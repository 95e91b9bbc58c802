/*
 * Sends a remove-card management request to the terminal on a background task and delivers the
 * unpacked response to a POSLink callback. When the caller supplies a RemoveCardCallback and the
 * link type is "AIDL", the exchange also registers a single warn-remove-card step; otherwise it
 * runs without step callbacks. handleWarnRemoveCard passes its handler to the singleton under the
 * same "WARN_REMOVE_CARD" key that the step map uses.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.RemoveCardStep;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class RemoveCard extends FullIntegrationBase {

    private static RemoveCard instance;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object, including the calls made from the executor tasks below.
     */
    public static synchronized RemoveCard getInstance() {
        if (instance == null)
            instance = new RemoveCard();
        return instance;
    }

    /**
     * Returns at once, because the exchange runs on TaskExecutor and the result goes to
     * posLinkCallback. commSetting must not be null, since its type is read here.
     */
    public static void removeCard(final Context context,
                                  final RemoveCardRequest request, final CommSetting commSetting,
                                  final BasePOSLinkCallback<RemoveCardResponse> posLinkCallback, final RemoveCardCallback removeCardCallback) {

        // Created and initialised on the caller's thread before either task is queued, then handed
        // to whichever communicate method runs.
        final IOneStep.HandlerRunnerContainer runnerContainer = new IOneStep.HandlerRunnerContainer();
        runnerContainer.init();

        // Runs once the link is set up: ProcessTrans performs the exchange, its result is stored
        // on a fresh response, and the response is then filled from posLink.ManageResponse.
        CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult ptr = posLink.ProcessTrans();
                RemoveCardResponse response = new RemoveCardResponse();
                response.setProcessTransResult(ptr);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // The comparison is exact and case-sensitive, so a type of "aidl" or a null
        // removeCardCallback takes the else branch, and no remove-card step is registered.
        if (removeCardCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs on the executor thread, so changes made to request after
                    // removeCard returns but before the task starts are included; a new step map
                    // is built for each call.
                    RemoveCard.getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, removeCardCallback,
                            runnerContainer, RemoveCard.getInstance().createWarnRemoveCardSteps(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    RemoveCard.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback,
                            runnerContainer, finishCallback);
                }
            });
        }
    }

    /**
     * Double-brace initialisation: an anonymous HashMap subclass holding one entry, keyed by the
     * same string that handleWarnRemoveCard uses.
     */
    private Map<String, IOneStep> createWarnRemoveCardSteps() {
        return new HashMap<String, IOneStep>() {{
            put("WARN_REMOVE_CARD", new RemoveCardStep());
        }};
    }

    public interface RemoveCardCallback extends BaseAIDLCallback {
        void onWarnRemoveCard();
    }

    /**
     * Stores the handler through the inherited setCurrentStepCallback on whichever object it is
     * called on; the exchanges started by removeCard always run on getInstance().
     */
    public void handleWarnRemoveCard(CurrentStepCallback currentStepCallback) {
        setCurrentStepCallback("WARN_REMOVE_CARD", currentStepCallback);
    }

    public static class RemoveCardRequest extends BaseRequest<ManageRequest> {
        private String message1;
        private String message2;
        private String continuousScreen = "";
        private String pinpadType = "";

        public void setMessage1(String message1) {
            this.message1 = message1;
        }

        public void setMessage2(String message2) {
            this.message2 = message2;
        }

        public String getMessage1() {
            return message1;
        }

        public String getMessage2() {
            return message2;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        /**
         * message1 and message2 are copied even when never set, in which case they are null;
         * continuousScreen and pinpadType default to the empty string instead.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("REMOVECARD");

            manageRequest.Message1 = message1;
            manageRequest.Message2 = message2;
            manageRequest.ContinuousScreen = continuousScreen;
            manageRequest.PinpadType = pinpadType;
            return manageRequest;
        }
    }

    public static class RemoveCardResponse extends BaseResponse<ManageResponse> {

        private String pinpadType = "";

        public String getPinpadType() {
            return pinpadType;
        }

        /**
         * A null response leaves pinpadType as the empty string and leaves the inherited result
         * fields untouched.
         */
        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.pinpadType = response.PinpadType;
        }
    }
}
