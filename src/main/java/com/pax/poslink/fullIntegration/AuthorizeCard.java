/*
 * Runs the terminal's AUTHORIZECARD exchange and reports the result asynchronously. authorize
 * packs an AuthorizeRequest into a ManageRequest and hands it to one of two communicate paths.
 * Either path finishes in a callback that calls ProcessTrans and unpacks the ManageResponse into
 * an AuthorizeResponse. One shared instance holds the PIN-entry state: handleInputPinStart sets
 * the listener, PinEntryCallback writes enteredPin, and the step relays built by createStepMap
 * read both. unregisterAll drops the listener. abort cancels through the current step if one is
 * pending, and through posLink if none is.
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
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

public class AuthorizeCard extends FullIntegrationBase {

    /**
     * Created lazily and shared by every authorize call, so enterPinCallBack and enteredPin carry
     * over from one transaction to the next until they are cleared or replaced.
     */
    private static AuthorizeCard instance;

    /**
     * Synchronized so that worker threads racing on the first call still end up with one instance.
     */
    public static synchronized AuthorizeCard getInstance() {
        if (instance == null) {
            instance = new AuthorizeCard();
        }
        return instance;
    }

    /**
     * Returns at once. The exchange runs on TaskExecutor and results arrive through
     * posLinkCallback. The step-driven path is taken only when authorizeCallback is non-null and
     * the comm type is exactly "AIDL". Otherwise authorizeCallback is ignored.
     */
    public static void authorize(final Context context, final AuthorizeRequest request, final CommSetting commSetting, final BasePOSLinkCallback<AuthorizeResponse> posLinkCallback, final AuthorizeCallback authorizeCallback) {
        // Built and initialised on the calling thread before any task is queued, then passed to
        // whichever communicate method runs.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
        // ProcessTrans blocks until the exchange ends. The transport result is stored before
        // unpack, so a null ManageResponse still yields a response that carries the transport
        // status with all other fields left at "".
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult result = posLink.ProcessTrans();
                AuthorizeResponse response = new AuthorizeResponse();
                response.setProcessTransResult(result);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        if (authorizeCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs inside the task, so the request is read when the worker
                    // starts, not when authorize returns; edits made in between may be sent. Each
                    // call gets its own new step map.
                    AuthorizeCard.getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, authorizeCallback, container, AuthorizeCard.getInstance().createStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AuthorizeCard.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback, container, finishCallback);
                }
            });
        }
    }

    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        enterPinCallBack = null;
    }

    /**
     * Returns a new StepMap bound to this instance, keyed by the step names the AIDL path
     * dispatches on.
     */
    private Map<String, IOneStep> createStepMap() {
        return new StepMap(this);
    }

    /**
     * Set by handleInputPinStart and read by the PIN relays; while it is null, PIN character,
     * clear and touch events are dropped.
     */
    EnterPinCallBack enterPinCallBack;
    /**
     * Holds the last "value" string taken from an ENTER_PIN step's JSON. It goes back to "" only
     * after it has triggered onLastPinTry.
     */
    String enteredPin = "";

    /**
     * Registers a wrapper for the ENTER_PIN step that forwards success and failure, then also
     * calls onLastPinTry when the failure message contains "LAST" and the callback is an
     * AuthorizeCurrentStepCallback. For example, onFail("E", "LAST TRY") calls onFail first and
     * then onLastPinTry.
     */
    public void handleInputPinStart(EnterPinCallBack enterPinCallBack, final CurrentStepCallback currentStepCallback) {
        this.enterPinCallBack = enterPinCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", new CurrentStepCallback() {
            @Override
            public void onSuccess() {
                currentStepCallback.onSuccess();
            }

            @Override
            public void onFail(String error, String message) {
                currentStepCallback.onFail(error, message);
                if (message.contains("LAST") && currentStepCallback instanceof AuthorizeCurrentStepCallback) {
                    ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
                }
            }
        });
        // A stored value of 1, for example from {"value":"1"}, fires onLastPinTry as soon as PIN
        // entry starts. Clearing enteredPin makes it fire once per such value.
        if (StringUtils.parseIntOrZero(enteredPin) == 1 && currentStepCallback instanceof AuthorizeCurrentStepCallback) {
            ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
            enteredPin = "";
        }
    }

    /**
     * Every field defaults to "" except pinEncryptionType, which is "1", and timeOut, which is 0.
     * pack copies them onto a new ManageRequest.
     */
    public static class AuthorizeRequest extends BaseRequest<ManageRequest> {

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

        private String amount = "";
        private String cashBackAmt = "";
        private String merchantDecision = "";
        private String pinEncryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        /**
         * Has no setter. Callers fill in the object returned by getTerminalConfiguration, and pack
         * reads its values at send time.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        private String continuousScreen = "";
        private String pinpadType = "";
        private String ksnFlag = "";
        private int timeOut;

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("AUTHORIZECARD");
            request.Amount = amount;
            request.CashBackAmt = cashBackAmt;
            request.MerchantDecision = merchantDecision;
            request.EncryptionType = pinEncryptionType;
            request.KeySlot = keySlot;
            request.PinMinLength = pinMinLength;
            request.PinMaxLength = pinMaxLength;
            request.PINBypass = pinBypassFlag;
            request.PinAlgorithm = pinAlgorithm;
            request.ContinuousScreen = continuousScreen;
            request.PinpadType = pinpadType;
            request.KSNFlag = ksnFlag;
            if (terminalConfiguration != null) {
                request.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                request.TransactionDate = terminalConfiguration.getTransactionDate();
                request.TransactionTime = terminalConfiguration.getTransactionTime();
                request.CurrencyCode = terminalConfiguration.getCurrencyCode();
                request.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                request.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                request.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
            }
            request.TagList = tagList;
            // An unset timeout is sent as "0"; a value of 30 is sent as "30".
            request.TimeOut = String.valueOf(timeOut);
            return request;
        }
    }

    /**
     * Fields start as "". unpack overwrites them only when a ManageResponse exists, and it leaves
     * resultCode and resultTxt untouched on null.
     */
    public static class AuthorizeResponse extends BaseResponse<ManageResponse> {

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

        private String authorizationResult = "";
        private String signatureFlag = "";
        private String pinBypassStatus = "";
        private String pinBlock = "";
        private String ksn = "";
        private String emvData = "";
        private String cvm = "";
        private String pinpadType = "";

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
            // CVM has no field of its own in ManageResponse, so it is pulled from ExtData under
            // the key "CVM".
            cvm = POSLinkCommon.readFromExt(response.ExtData, "CVM");
            pinpadType = response.PinpadType;
        }
    }

    /**
     * Listeners that extend this class also receive PIN-pad touch events. TouchPinRelay calls
     * onTouchPINPad only on this subtype, and the default does nothing.
     */
    public abstract static class EnterPinCallBackExpand implements EnterPinCallBack {
        public void onTouchPINPad() {

        }

    }

    public interface EnterPinCallBack extends BaseEnterPinCallback {
    }

    /**
     * handleInputPinStart calls onLastPinTry in two cases: on a failure whose message contains
     * "LAST", or when enteredPin parses to 1.
     */
    public interface AuthorizeCurrentStepCallback extends CurrentStepCallback {
        void onLastPinTry();
    }

    /**
     * Used only on the AIDL step-driven path; onEnterPinStart marks the beginning of PIN entry
     * there.
     */
    public interface AuthorizeCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    /**
     * When a step state is on the stack, this replies to that step with ERR_USER_CANCEL, and
     * returns false if the step cannot take a reply or there is no sender. With an empty stack it
     * falls back to posLink.CancelTrans. It returns true only when a cancel was actually issued.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo info = currentStateStack.peek();
            if (messageSender != null && info.canSendBack()) {
                messageSender.send(info.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(MessageConstant.ERR_USER_CANCEL, null)));
                return true;
            } else {
                return false;
            }
        } else {
            if (posLink != null) {
                posLink.CancelTrans();
                return true;
            } else {
                return false;
            }
        }
    }
}
