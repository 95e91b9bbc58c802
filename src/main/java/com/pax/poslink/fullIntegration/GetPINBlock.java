/*
 * Requests a PIN block from the terminal, and can drive the PIN entry screen step by step over an
 * AIDL callback channel. getPinBlock hands the request to a TaskExecutor task, which packs it into
 * a GETPINBLOCK ManageRequest, runs ProcessTrans through the shared singleton and reports a
 * GetPINBlockResponse to posLinkCallback. With a GetPINBlockCallback on an AIDL link, terminal
 * events go through PinStepMap, whose steps forward keystrokes, clears and touches to the listener
 * registered by handleInputPinStart. abort cancels the step in progress or the plain transaction.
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
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.GetPINBlockEnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class GetPINBlock extends FullIntegrationBase {

    /**
     * Every call uses this one instance, so enterPinCallBack, the posLink field and the inherited
     * step callbacks are shared; two getPinBlock calls running at once would overwrite each
     * other's values.
     */
    private static GetPINBlock instance;

    private GetPINBlock() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; once
     * created, the instance is never replaced.
     */
    public static synchronized GetPINBlock getInstance() {
        if (instance == null) {
            instance = new GetPINBlock();
        }
        return instance;
    }

    /**
     * Setters store values without checking them; pack maps them onto ManageRequest fields and
     * passes edcType and transType through ManageRequest's ParseEDCType and ParseTrans.
     */
    public static class GetPINBlockRequest extends BaseRequest<ManageRequest> {
        private String edcType = "";
        private String transType = "";
        private String accountNumber = "";
        /**
         * Encryption type is the only string field with a non-empty default; every other string
         * field is sent as "" unless its setter is called.
         */
        private String encryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        private int timeOut100ms = 300; //default is 300(30 seconds)
        private String title = "";
        private String pinpadType = "";
        private String ksnFlag = "";

        /**
         * Sets edc type.
         *
         * @param edcType the edc type
         */
        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        /**
         * Sets trans type.
         *
         * @param transType the trans type
         */
        public void setTransType(String transType) {
            this.transType = transType;
        }

        /**
         * Sets account number.
         *
         * @param accountNumber the account number
         */
        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        /**
         * Sets encryption type.
         *
         * @param pinEncryptionType the pin encryption type
         */
        public void setEncryptionType(String pinEncryptionType) {
            this.encryptionType = pinEncryptionType;
        }

        /**
         * Sets key slot.
         *
         * @param keySlot the key slot
         */
        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        /**
         * Sets pin min length.
         *
         * @param pinMinLength the pin min length
         */
        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        /**
         * Sets pin max length.
         *
         * @param pinMaxLength the pin max length
         */
        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        /**
         * Sets pin bypass flag.
         *
         * @param pinBypassFlag the pin bypass flag
         */
        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        /**
         * Sets pin algorithm.
         *
         * @param pinAlgorithm the pin algorithm
         */
        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        /**
         * Sets time out in units of 100ms.
         *
         * @param timeOut100ms the time out 100ms
         */
        public void setTimeOut100ms(int timeOut100ms) {
            this.timeOut100ms = timeOut100ms;
        }

        /**
         * Sets title.
         *
         * @param title the title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Gets title.
         *
         * @return the title
         */
        public String getTitle() {
            return title;
        }

        /**
         * Sets pinpad type.
         *
         * @param pinpadType the pinpad type
         */
        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        /**
         * Sets ksn flag.
         *
         * @param ksnFlag the ksn flag
         */
        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        /**
         * Pack manage request.
         *
         * @return the manage request
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("GETPINBLOCK");
            manageRequest.AccountNumber = accountNumber;
            manageRequest.EncryptionType = encryptionType;
            manageRequest.KeySlot = keySlot;
            manageRequest.PinMinLength = pinMinLength;
            manageRequest.PinMaxLength = pinMaxLength;
            manageRequest.NullPin = pinBypassFlag;
            manageRequest.PinAlgorithm = pinAlgorithm;
            // The timeout is sent as decimal text in 100 ms units; for example,
            // setTimeOut100ms(50) sends "50", which is 5 seconds.
            manageRequest.TimeOut = String.valueOf(timeOut100ms);
            manageRequest.EDCType = manageRequest.ParseEDCType(edcType);
            manageRequest.Trans = manageRequest.ParseTrans(transType);
            manageRequest.Title = title;
            manageRequest.PinpadType = pinpadType;
            manageRequest.KSNFlag = ksnFlag;
            return manageRequest;
        }

    }

    public static class GetPINBlockResponse extends BaseResponse<ManageResponse> {
        private String pinBlock = "";
        private String ksn = "";
        private String pinpadType = "";

        /**
         * Gets pin block.
         *
         * @return the pin block
         */
        public String getPinBlock() {
            return pinBlock;
        }

        /**
         * Gets ksn.
         *
         * @return the ksn
         */
        public String getKSN() {
            return ksn;
        }

        /**
         * Gets pinpad type.
         *
         * @return the pinpad type
         */
        public String getPinpadType() {
            return pinpadType;
        }


        /**
         * Unpack.
         *
         * @param manageResponse the manage response
         */
        @Override
        protected void unpack(ManageResponse manageResponse) {
            // On a null response the PIN block, KSN and pinpad type stay "", and the result code
            // and text are not set from the terminal.
            if (manageResponse == null) {
                return;
            }

            resultCode = manageResponse.ResultCode;
            resultTxt = manageResponse.ResultTxt;
            pinBlock = manageResponse.PinBlock;
            ksn = manageResponse.KSN;
            pinpadType = manageResponse.PinpadType;
        }
    }

    /**
     * Returns at once. The work runs on TaskExecutor and the result arrives through
     * posLinkCallback on the runner container.
     */
    public static void getPinBlock(final Context context, final GetPINBlockRequest request, final CommSetting commSetting,
                                   final BasePOSLinkCallback<GetPINBlockResponse> posLinkCallback,
                                   final GetPINBlockCallback cb) {
        // A fresh runner container is built for each call; the finish notification and every step
        // event of this call are posted through it.
        final IOneStep.HandlerRunnerContainer runnerContainer = new IOneStep.HandlerRunnerContainer();
        runnerContainer.init();

        // This runs on the worker thread inside either communicate method, where ProcessTrans
        // blocks. The response keeps the ProcessTransResult even when unpack gets no
        // ManageResponse.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult ptrs = posLink.ProcessTrans();
                GetPINBlockResponse response = new GetPINBlockResponse();
                response.setProcessTransResult(ptrs);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // Step-by-step handling needs both a callback and an AIDL link. Otherwise, including when
        // cb is given on a non-AIDL link, the plain path runs and no step receives PIN entry
        // events.
        if (cb != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs on the worker thread, so setter calls made after
                    // getPinBlock returns but before the task starts may still reach the terminal.
                    // cb becomes the aidlCallback handed to every step, and this overload turns on
                    // the full-integration flag first.
                    getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback,
                        cb, runnerContainer, getInstance().createStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback,
                        runnerContainer, finishCallback);
                }
            });
        }
    }

    /**
     * A new map is built for each call and tied to this instance, so its forwarders read whatever
     * enterPinCallBack the instance holds when an event arrives.
     */
    private Map<String, IOneStep> createStepMap() {
        return new PinStepMap(this);
    }

    /**
     * Returns true only when a cancel was sent. The state stack is static and shared by every
     * full-integration class. If it holds a step, the user-cancel code is sent for the top state
     * only when a sender exists and that state allows a reply; otherwise abort returns false
     * without trying CancelTrans. If the stack is empty, abort falls back to CancelTrans on the
     * posLink field, which only communicateWithoutCallback assigns.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
            if (messageSender != null && currentStateInfo.canSendBack()) {
                messageSender.send(currentStateInfo.getState(), RequestPacker.packCodeValueJson(
                    new RequestPacker.TransResult<>(MessageConstant.ERR_USER_CANCEL, null)));
                return true;
            }
        } else {
            if (posLink != null) {
                posLink.CancelTrans();
                return true;
            }
        }
        return false;
    }

    /**
     * Null until handleInputPinStart sets it. unregisterAll clears it before and after each
     * callback-path transaction, so it does not carry over into the next such call.
     */
    EnterPinCallBack enterPinCallBack;

    /**
     * The interface Enter pin call back.
     */
    public interface EnterPinCallBack extends BaseEnterPinCallback {
    }

    /**
     * The Enter pin call back expand.
     */
    public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
        /**
         * On touch pin pad.
         */
        public void onTouchPINPad() {

        }
    }

    /**
     * Handle input pin start.
     *
     * @param enterPinCallBack           the enter pin call back
     * @param currentStepCallback the current step callback
     */
    public void handleInputPinStart(EnterPinCallBack enterPinCallBack, CurrentStepCallback currentStepCallback) {
        // The callback is registered under ENTER_PIN. If the terminal's forward for that state has
        // already arrived, it runs at once with the stored message; otherwise it waits in the base
        // map until onForward sees ENTER_PIN.
        this.enterPinCallBack = enterPinCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", currentStepCallback);
    }

    @Override
    protected void unregisterAll() {
        // After the base step state is cleared, dropping the PIN listener turns every forwarder
        // into a no-op until handleInputPinStart runs again.
        super.unregisterAll();
        enterPinCallBack = null;
    }

    /**
     * Passed to every step as the AIDL callback; a non-null value on an AIDL link is what selects
     * the step-by-step path.
     */
    public interface GetPINBlockCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    private static class  PinStepMap extends HashMap<String, IOneStep> {
        final GetPINBlock block;

        /**
         * Keys are the state names the terminal sends. A state not listed here goes to
         * handleNotSupportState, which this class leaves as the base no-op. Each forwarder holds
         * the map rather than the listener, so it reads block.enterPinCallBack at event time.
         */
        PinStepMap(final GetPINBlock block) {
            this.block = block;
            put("ENTER_PIN", new GetPINBlockEnterPinStep());
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(
                new AddedPinForwarder(this)));
            put("CLEAR_PIN", new ClearPinStep(
                new ClearPinForwarder(this)));
            put("RNIB_TOUCH", new TouchPinStep(
                new TouchPinForwarder(this)));
        }

        /**
         * AddedPinForwarder and ClearPinForwarder behave the same way: each passes both
         * onAddedPinCharacter and onClearPin to the current listener, and does nothing while that
         * listener is null.
         */
        private static class AddedPinForwarder implements EnterPinCallBack {
            final PinStepMap pinStepMap;

            AddedPinForwarder(final PinStepMap pinStepMap) {
                this.pinStepMap = pinStepMap;
            }

            @Override
            public void onAddedPinCharacter() {
                if (pinStepMap.block.enterPinCallBack != null) {
                    pinStepMap.block.enterPinCallBack.onAddedPinCharacter();
                }
            }

            @Override
            public void onClearPin() {
                if (pinStepMap.block.enterPinCallBack != null) {
                    pinStepMap.block.enterPinCallBack.onClearPin();
                }
            }
        }

        private static class ClearPinForwarder implements EnterPinCallBack {
            final PinStepMap pinStepMap;

            ClearPinForwarder(final PinStepMap pinStepMap) {
                this.pinStepMap = pinStepMap;
            }

            @Override
            public void onAddedPinCharacter() {
                if (pinStepMap.block.enterPinCallBack != null) {
                    pinStepMap.block.enterPinCallBack.onAddedPinCharacter();
                }
            }

            @Override
            public void onClearPin() {
                if (pinStepMap.block.enterPinCallBack != null) {
                    pinStepMap.block.enterPinCallBack.onClearPin();
                }
            }
        }

        private static class TouchPinForwarder implements TouchPinStep.TouchPinCallback {
            final PinStepMap pinStepMap;

            TouchPinForwarder(final PinStepMap pinStepMap) {
                this.pinStepMap = pinStepMap;
            }

            @Override
            public void onTouched() {
                // Only a listener extending EnterPinCallBackExpand has onTouchPINPad, so
                // RNIB_TOUCH events are dropped for a plain EnterPinCallBack.
                if (pinStepMap.block.enterPinCallBack != null && pinStepMap.block.enterPinCallBack instanceof EnterPinCallBackExpand) {
                    ((EnterPinCallBackExpand) pinStepMap.block.enterPinCallBack).onTouchPINPad();
                }
            }
        }
    }
}
