/*
 * Runs the authorize-card transaction and relays its PIN-entry events. authorize converts an
 * AuthorizeRequest into a ManageRequest and hands it to the singleton on a TaskRunner thread. It
 * passes the step handlers from clearMessageSender only when the link type is AIDL and an
 * AuthorizeCallback was given. Those handlers store the ENTER_PIN value in enteredPin and forward
 * key, clear and touch events to the callback saved by handleInputPinStart. When communication
 * finishes, ProcessTrans runs and its result and ManageResponse are unpacked into an
 * AuthorizeResponse. abort cancels either by answering the current step with a user-cancel code or
 * by cancelling the PosLink transaction. This state lives on the singleton, so overlapping
 * authorizations share enteredPin and the PIN callback.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.EnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskRunner;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeCard extends FullIntegrationBase {
    /**
     * Written by the ENTER_PIN step handler and read by handleInputPinStart, which clears it only
     * when it parses to 1.
     */
    private String enteredPin = "";
    /**
     * Read when each event arrives rather than captured when the handlers are built, so a callback
     * set after the step map exists is still reached.
     */
    private EnterPinCallBack enterPinCallBack;

    /**
     * Instance methods run on this shared object; the static authorize reaches it through
     * getInstance.
     */
    private static AuthorizeCard instance;

    public static synchronized AuthorizeCard getInstance() {
        if (instance == null) {
            instance = new AuthorizeCard();
        }
        return instance;
    }

    /**
     * Once the callback is dropped, later PIN events are silently ignored because every handler
     * checks it for null.
     */
    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        enterPinCallBack = null;
    }

    /**
     * Wraps the caller's step callback for ENTER_PIN and then checks the last value reported by
     * that step. Because the check reads enteredPin at call time, it reflects the previous
     * ENTER_PIN result, not one arriving later.
     */
    public void handleInputPinStart(final EnterPinCallBack enterPinCallBack, final CurrentStepCallback currentStepCallback) {
        this.enterPinCallBack = enterPinCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");

        setCurrentStepCallback("ENTER_PIN", new CurrentStepCallback() {
            @Override
            public void onSuccess() {
                currentStepCallback.onSuccess();
            }

            @Override
            public void onFail(String errorCode, String errorMessage) {
                currentStepCallback.onFail(errorCode, errorMessage);
                // onFail is passed on first; then a message containing "LAST", such as "LAST TRY",
                // also triggers onLastPinTry, but only for an AuthorizeCurrentStepCallback.
                if (errorMessage.contains("LAST") && (currentStepCallback instanceof AuthorizeCurrentStepCallback)) {
                    ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
                }
            }
        });
        // a value of 1 reported by the ENTER_PIN step marks the last PIN try
        if (NumberUtils.toInt(enteredPin) == 1
                && currentStepCallback instanceof AuthorizeCurrentStepCallback) {
            ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
            // Clearing it stops a repeat call from reporting the same last try twice.
            enteredPin = "";
        }
    }

    /**
     * Builds a new map on each call, keyed by the step name that arrives in a message. The
     * double-brace HashMap is an anonymous subclass that holds a reference to this AuthorizeCard.
     */
    private Map<String, IOneStep> clearMessageSender() {
        return new HashMap<String, IOneStep>() {{
            put("ENTER_PIN", new EnterPinStep(new EnterPinStep.EnterPinStepCallback() {
                @Override
                public void callback(String result) {
                    try {
                        // A result that does not parse, or has no value key, throws JSONException,
                        // which is ignored and leaves enteredPin unchanged.
                        JSONObject jsonObject = new JSONObject(result);
                        enteredPin = jsonObject.getString(MessageConstant.JSON_KEY_VALUE);
                    } catch (JSONException e) {
                    }
                }
            }));
            // ADD_PIN_CHAR and CLEAR_PIN receive identical forwarding callbacks, so either step's
            // calls reach the stored callback unchanged.
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onClearPin();
                    }
                }
            }));
            put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onClearPin();
                    }
                }
            }));
            put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                @Override
                public void onTouched() {
                    // Only an EnterPinCallBackExpand subclass hears touch events; a plain
                    // EnterPinCallBack receives nothing for RNIB_TOUCH.
                    if (enterPinCallBack != null && enterPinCallBack instanceof EnterPinCallBackExpand) {
                        ((EnterPinCallBackExpand) enterPinCallBack).onTouchPINPad();
                    }
                }
            }));
        }};
    }

    /**
     * Returns at once. The request is packed and sent on a TaskRunner thread, and results arrive
     * through the callbacks.
     */
    public static void authorize(final Context context,
                                 final AuthorizeRequest authorizeRequest,
                                 final CommSetting commSetting,
                                 final BasePOSLinkCallback<AuthorizeResponse> basePOSLinkCallback,
                                 final AuthorizeCallback authorizeCallback) {

        // One initialized container goes to both paths, so init must run before either communicate
        // call uses it.
        final IOneStep.HandlerRunnerContainer handlerRunnerContainer = new IOneStep.HandlerRunnerContainer();
        handlerRunnerContainer.init();

        CommunicateFinishCallback communicateFinishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                // unpack reads posLink.ManageResponse after ProcessTrans returns. If that response
                // is null, unpack returns early and the AuthorizeResponse keeps its empty-string
                // fields.
                ProcessTransResult ptr = posLink.ProcessTrans();

                AuthorizeResponse authorizeResponse = new AuthorizeResponse();
                authorizeResponse.setProcessTransResult(ptr);
                authorizeResponse.unpack(posLink.ManageResponse);

                return authorizeResponse;
            }
        };

        // Any other case, for example a non-AIDL type or a null authorizeCallback, gets no step
        // map, so PIN events are not relayed through clearMessageSender.
        if (authorizeCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskRunner.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // authorizeRequest.pack() runs on the worker thread, so changes made to the
                    // request after authorize returns may still reach the POS.
                    getInstance().communicateWithCallback(context,
                            authorizeRequest.pack(),
                            commSetting,
                            basePOSLinkCallback,
                            authorizeCallback,
                            handlerRunnerContainer,
                            getInstance().clearMessageSender(),
                            communicateFinishCallback);
                }
            });
        } else {
            TaskRunner.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    getInstance().communicateWithoutCallback(context,
                            authorizeRequest.pack(),
                            commSetting,
                            basePOSLinkCallback,
                            handlerRunnerContainer,
                            communicateFinishCallback);
                }
            });
        }
    }


    public interface AuthorizeCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    /**
     * A callback of this type passed to handleInputPinStart is told about the last PIN try through
     * either of two routes: a failure message containing "LAST", or a stored ENTER_PIN value of 1.
     */
    public interface AuthorizeCurrentStepCallback extends CurrentStepCallback {
        void onLastPinTry();
    }

    /**
     * The empty default lets subclasses override onTouchPINPad only when they want touch notices.
     */
    public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
        public void onTouchPINPad() {
        }
    }

    public interface EnterPinCallBack extends BaseEnterPinCallback {

    }

    /**
     * With a step on the stack, the top step receives code -3 with empty values, and the method
     * returns false if no sender exists or the step cannot send back. With no step, cancelling
     * through posLink is the only route. True means a cancel was issued, not that it has
     * completed.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo cs = currentStateStack.peek();
            if (messageSender != null && cs.canSendBack()) {
                messageSender.send(cs.getState(), RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(MessageConstant.ERR_USER_CANCEL, null)));
                return true;
            }
            return false;
        }else{
            if(posLink != null){
                posLink.CancelTrans();
                return true;
            }
            return false;
        }
    }

    /**
     * Every field starts as "", so the getters return "" rather than null until unpack copies the
     * ManageResponse values.
     */
    public static class AuthorizeResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult;
        private String signatureFlag;
        private String pinBypassStatus;
        private String pinBlock;
        private String ksn;
        private String emvData;
        private String cvm;
        private String pinpadType;

        public AuthorizeResponse() {
            authorizationResult = "";
            signatureFlag = "";
            pinBypassStatus = "";
            pinBlock = "";
            ksn = "";
            emvData = "";
            cvm = "";
            pinpadType = "";
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getPinBypassStatus() {
            return pinBypassStatus;
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return ksn;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getCvm() {
            return cvm;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }

            resultCode = response.ResultCode;
            resultTxt = response.ResultTxt;
            authorizationResult = response.AuthorizationResult;
            signatureFlag = response.SignatureFlag;
            pinBypassStatus = response.PinBypassStatus;
            pinBlock = response.PinBlock;
            ksn = response.KSN;
            emvData = response.EMVData;
            // CVM is not a direct ManageResponse field; it is read from ExtData under the key
            // "CVM".
            cvm = POSLinkCommon.readFromExt(response.ExtData, "CVM");
            pinpadType = response.PinpadType;
        }
    }

    /**
     * Every string field defaults to "" except pinEncryptionType, which defaults to "1". timeOut
     * defaults to 0.
     */
    public static class AuthorizeRequest extends BaseRequest<ManageRequest> {
        private String amount;
        private String cashBackAmt;
        private String merchantDecision;
        private String pinEncryptionType;
        private String keySlot;
        private String pinMinLength;
        private String pinMaxLength;
        private String pinBypassFlag;
        private String pinAlgorithm;
        private TerminalConfiguration terminalConfiguration;
        private String tagList;
        private int timeOut;
        private String continuousScreen;
        private String pinpadType;
        private String ksnFlag;

        public AuthorizeRequest() {
            amount = "";
            cashBackAmt = "";
            merchantDecision = "";
            pinEncryptionType = "1";
            keySlot = "";
            pinMinLength = "";
            pinMaxLength = "";
            pinBypassFlag = "";
            pinAlgorithm = "";
            terminalConfiguration = new TerminalConfiguration();
            tagList = "";
            continuousScreen = "";
            pinpadType = "";
            ksnFlag = "";
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public void setMerchantDecision(String merchantDecision) {
            this.merchantDecision = merchantDecision;
        }

        public void setPinEncryptionType(String pinEncryptionType) {
            this.pinEncryptionType = pinEncryptionType;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        /**
         * There is no setter, so callers change terminal settings by mutating the object this
         * returns.
         */
        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest managerequest = new ManageRequest();
            // The transaction type is fixed as AUTHORIZECARD for every packed request.
            managerequest.TransType = managerequest.ParseTransType("AUTHORIZECARD");
            managerequest.Amount = amount;
            managerequest.CashBackAmt = cashBackAmt;
            managerequest.MerchantDecision = merchantDecision;
            managerequest.EncryptionType = pinEncryptionType;
            managerequest.KeySlot = keySlot;
            managerequest.PinMinLength = pinMinLength;
            managerequest.PinMaxLength = pinMaxLength;
            managerequest.PINBypass = pinBypassFlag;
            managerequest.PinAlgorithm = pinAlgorithm;
            managerequest.ContinuousScreen = continuousScreen;
            managerequest.PinpadType = pinpadType;
            managerequest.KSNFlag = ksnFlag;
            if (terminalConfiguration != null) {
                managerequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                managerequest.TransactionDate = terminalConfiguration.getTransactionDate();
                managerequest.TransactionTime = terminalConfiguration.getTransactionTime();
                managerequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                managerequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                managerequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                managerequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
            }

            managerequest.TagList = tagList;
            // An unset timeOut is sent as "0".
            managerequest.TimeOut = String.valueOf(timeOut);

            return managerequest;
        }
    }
}
