/*
 * Sends a REMOVECARD manage request to a terminal and reports the outcome through a
 * BasePOSLinkCallback. removeCard picks one of two paths on the shared RemoveCard singleton. The
 * AIDL path also feeds terminal steps to a RemoveCardCallback, and the plain path has no step
 * callbacks. Both paths get the same finish callback, which runs ProcessTrans and turns the
 * PosLink's ManageResponse into a RemoveCardResponse. Step callbacks registered through
 * handleWarnRemoveCard live on the singleton, under the key that createSteps also uses.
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
import com.pax.poslink.r.u;

import java.util.HashMap;
import java.util.Map;

public class RemoveCard extends FullIntegrationBase {

    /*****************************************************************************************
                                                RemoveCard
     @ Function Name         : getInstance
     @ Function Description  : RemoveCard 单例对象
     @ Input                 :
     @ Output                :
     @ Return                :
     ******************************************************************************************/
    private static RemoveCard instance;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * share one object; removeCard and handleWarnRemoveCard both go through it.
     */
    public static synchronized RemoveCard getInstance() {
        if (instance == null) {
            instance = new RemoveCard();
        }
        return instance;
    }
    /*****************************************************************************************
                                                removeCard
     @ Function Name         : removeCard
     @ Function Description  : 发送移除卡片指令
     @ Input                 : [context, request, commSetting, posLinkCallback, removeCardCallback]
     @ Output                :
     @ Return                :
     ******************************************************************************************/

    public static void removeCard(final Context context, final RemoveCardRequest request, final CommSetting commSetting, final BasePOSLinkCallback<RemoveCardResponse> posLinkCallback, final RemoveCardCallback removeCardCallback) {
        // A fresh container is made for each call and initialised here, before either path
        // receives it.
        final IOneStep.HandlerRunnerContainer runnerContainer = new IOneStep.HandlerRunnerContainer();
        runnerContainer.init();
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                // Runs the transaction on the PosLink passed in; its ManageResponse is read after
                // ProcessTrans returns.
                ProcessTransResult result = posLink.ProcessTrans();
                RemoveCardResponse response = new RemoveCardResponse();
                response.setProcessTransResult(result);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // The AIDL path is taken only when a RemoveCardCallback is given and the comm type is
        // exactly "AIDL". With a null callback, getType is not evaluated. Any other type,
        // including null, falls to the plain path even if a callback was passed.
        if (removeCardCallback != null && "AIDL".equals(commSetting.getType())) {
            u.a().b(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs inside the Runnable, so the request's fields are read
                    // when it executes, not when removeCard is called; createSteps supplies a new
                    // step map for this run.
                    RemoveCard.getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, removeCardCallback, runnerContainer, getInstance().createSteps(), finishCallback);
                }
            });
        } else {
            u.a().b(new Runnable() {
                @Override
                public void run() {
                    RemoveCard.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback, runnerContainer, finishCallback);
                }
            });
        }
    }

    /**
     * Builds a new one-entry map each time, tying the WARN_REMOVE_CARD state to a RemoveCardStep;
     * the anonymous HashMap subclass fills it in its instance initialiser.
     */
    private Map<String, IOneStep> createSteps() {
        return new HashMap<String, IOneStep>() {
            {
                put("WARN_REMOVE_CARD", new RemoveCardStep());
            }
        };
    }

    public void handleWarnRemoveCard(CurrentStepCallback currentStepCallback) {
        // Stores the callback on this instance under the same WARN_REMOVE_CARD key that
        // createSteps maps.
        setCurrentStepCallback("WARN_REMOVE_CARD", currentStepCallback);
    }

    public static class RemoveCardRequest extends BaseRequest<ManageRequest> {

        private String continuousScreen = "";
        private String pinpadType = "";
        /**
         * message1 and message2 have no default, so pack copies null unless they were set; the
         * other two fields default to empty strings.
         */
        private String message1;
        private String message2;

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


        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("REMOVECARD");
            request.Message1 = message1;
            request.Message2 = message2;
            request.ContinuousScreen = continuousScreen;
            request.PinpadType = pinpadType;
            return request;
        }
    }


    public static class RemoveCardResponse extends BaseResponse<ManageResponse> {

        private String pinpadType = "";

        public String getPinpadType() {
            return pinpadType;
        }

        @Override
        protected void unpack(ManageResponse unpackObj) {
            // A null response leaves resultCode, resultTxt and pinpadType untouched, so pinpadType
            // stays an empty string.
            if (unpackObj == null) return;

            this.resultCode = unpackObj.ResultCode;
            this.resultTxt = unpackObj.ResultTxt;
            this.pinpadType = unpackObj.PinpadType;
        }
    }

    public interface RemoveCardCallback extends BaseAIDLCallback {

        void onWarnRemoveCard();
    }
}
