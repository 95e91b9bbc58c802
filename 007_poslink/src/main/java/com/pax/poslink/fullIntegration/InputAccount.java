/*
 * Runs an account-input transaction on a terminal and returns the card data it reads. An
 * InputAccountRequest is packed into a ManageRequest with trans type "INPUTACCOUNTWITHEMV". The
 * exchange runs on a TaskExecutor worker through the shared singleton, and the resulting
 * ManageResponse is unpacked into an InputAccountResponse for the caller's callback. Given an
 * InputAccountCallback and an "AIDL" comm type, it runs step by step: the caller answers each step
 * with a handle* method, which registers a step callback and sends a code/value JSON only if the
 * top of currentStateStack is that step's state. Otherwise scan statuses go to the registered
 * ReportStatusListener. abort and the input-area methods act on that same top state.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.internal.codec.NumberParser;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * currentStateStack, messageSender, posLink, setCurrentStepCallback and the communicate* methods
 * used below are not declared here, so they come from FullIntegrationBase or its ancestors.
 */
public class InputAccount extends FullIntegrationBase {

    /**
     * Lazily created on first getInstance call; every static entry point and callback in this file
     * reaches state through it, so listeners and step state set on it are shared by all
     * transactions.
     */
    private static InputAccount instance = null;

    /**
     * Synchronized so two threads calling together cannot each see null and create separate
     * instances.
     */
    public static synchronized InputAccount getInstance() {
        if (instance == null) {
            instance = new InputAccount();
        }
        return instance;
    }

    //状态更新回调
    CardEventListener cardEventListener;

    /**
     * Set by the sendInputArea overload that takes a callback and cleared in unregisterAll;
     * package-private, so only this package can touch it directly.
     */
    EnterSecurityCallBack enterSecurityCallBack;
    /**
     * Set by handleProcessing and cleared in unregisterAll.
     */
    ProcessingMessageUpdateCallback processingMessageUpdateCallback;
    /**
     * Unlike the three callbacks above, unregisterAll does not clear this one; it stays until
     * setReportStatusListener replaces it, and only the non-AIDL path reads it.
     */
    private ReportStatusListener reportStatusListener;

    /**
     * Receives the integer statuses forwarded from the AbstractPosLink status listener built in
     * inputAccountWithEMV.
     */
    public interface ReportStatusListener {
        void onReportStatus(int status);
    }

    /**
     * Takes a message text and its code/value JSON.
     */
    public interface ProcessingMessageUpdateCallback {
        void onUpdate(String msg, String codeValueJson);
    }

    /**
     * Returns at once; the exchange runs on a TaskExecutor worker. request.pack() is called inside
     * that worker, so the request's fields are read when the task runs, not when this method is
     * called.
     */
    public static void inputAccountWithEMV(final Context context, final InputAccountRequest request, final CommSetting commSetting,
                                           final BasePOSLinkCallback<InputAccountResponse> posLinkCallback, final InputAccountCallback inputAccountCallback) {
        // Created and initialised on the caller's thread before either task is queued, then handed
        // to whichever communicate method runs.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();

        // Runs once communication is done: it calls ProcessTrans, stores its result, and unpacks
        // posLink.ManageResponse. If that response is null, unpack returns early and every field
        // keeps its default.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult processTransResult = posLink.ProcessTrans();
                final InputAccountResponse response = new InputAccountResponse();
                response.setProcessTransResult(processTransResult);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // Both conditions are needed. An AIDL setting without inputAccountCallback, or a callback
        // with another comm type, takes the else branch, and inputAccountCallback is then never
        // used. The constant-first equals also covers a null type.
        if (inputAccountCallback != null && "AIDL".equals(commSetting.getType())) {

            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A new step map is built for each transaction, wired to the same singleton.
                    InputAccount.getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, inputAccountCallback,
                            container, InputAccount.getInstance().buildStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The listener looks up reportStatusListener at the moment of each report, so
                    // one registered after the call started still gets later statuses; with none
                    // registered, reports are dropped.
                    InputAccount.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback, container,
                            finishCallback, new AbstractPosLink.ReportStatusListener() {
                                @Override
                                public void onReportStatus(int scanStatus) {
                                    if (InputAccount.getInstance().reportStatusListener != null) {
                                        InputAccount.getInstance().reportStatusListener.onReportStatus(scanStatus);
                                    }
                                }
                            });
                }
            });

        }
    }

    /**
     * Drops the message without any sign to the caller when no step is active or the top state
     * differs. Example: if the top state is "ZIP_CODE", handleInputCVV's "VCODE" value is not
     * sent, though its step callback was still registered.
     */
    private void sendIfCurrentState(String message, String state) {
        if (currentStateStack.isEmpty()) {
            return;
        }
        // peek only; the stack is never popped here.
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        if (!state.equals(currentStateInfo.getState())) {
            //doesn't match, return.
            return;
        }

        messageSender.send(state, message);
    }

    /**
     * StepMapBuilder itself is returned as the map and is built around this instance, so its steps
     * act on this singleton's state.
     */
    private Map<String, IOneStep> buildStepMap() {
        return new StepMapBuilder(this);
    }

    /**
     * The base cleanup runs first, then the three step listeners are dropped; reportStatusListener
     * is kept.
     */
    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        this.cardEventListener = null;
        this.enterSecurityCallBack = null;
        this.processingMessageUpdateCallback = null;
    }

    /**
     * Works in two modes. While a step is active it answers that step with result code -3 and a
     * null value, or returns false if it cannot. It does not then fall back to CancelTrans. With
     * no active step it cancels through posLink, and returns false only if there is none.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
            // A null messageSender or a state that refuses answers both give false here, even if
            // posLink could still be cancelled.
            if (messageSender != null && currentStateInfo.canSendBack()) {
                messageSender.send(currentStateInfo.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(-3, null)));
                return true;
            } else {
                return false;
            }
        }
        if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    /**
     * 发送键盘绘制的位置
     *
     * @param offsetX 距离左上角X轴像素
     * @param offsetY 距离左上角Y轴像素
     * @param width   绘制区域的宽（单位像素）
     * @param height  绘制区域的高（单位像素）
     */
    public boolean sendInputArea(int width, int height, int offsetX, int offsetY) {
        // Needs an active step whose state allows an input area; otherwise false with nothing
        // sent.
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        if (messageSender != null && currentStateInfo.canSendArea()) {
            // The arguments are reordered to the packer's order. Example: sendInputArea(300, 200,
            // 10, 20) packs offsetX 10, offsetY 20, width 300, height 200. The state name goes
            // both as the target and inside the JSON, and the sender's result is returned.
            return messageSender.sendInputArea(
                    currentStateInfo.getState(),
                    RequestPacker.packInputAreaJson(offsetX, offsetY, width, height,
                            currentStateInfo.getState()));
        } else {
            return false;
        }
    }

    /**
     * Same guard as the four-int overload; the whole parameter object is packed, so stroke,
     * padding, hint and image settings travel too.
     */
    public boolean sendInputArea(final InputAreaParams inputAreaParams) {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        if (messageSender != null && currentStateInfo.canSendArea()) {
            return messageSender.sendInputArea(
                    currentStateInfo.getState(),
                    RequestPacker.packInputAreaJson(inputAreaParams,
                            currentStateInfo.getState()));
        } else {
            return false;
        }
    }

    /**
     * The callback is stored before the send and stays stored even when the send returns false;
     * unregisterAll clears it.
     */
    public boolean sendInputArea(final InputAreaParams inputAreaParams, EnterSecurityCallBack enterSecurityCallBack) {
        this.enterSecurityCallBack = enterSecurityCallBack;
        return sendInputArea(inputAreaParams);
    }

    /**
     * 粗略控制虚拟键盘的隐藏，不中断交易
     */
    public boolean hideInputArea() {
        // Needs an active step, a state that allows an area, and a sender version code above 0;
        // failing any gives false.
        if (currentStateStack.isEmpty()) {
            return false;
        }

        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        if (messageSender != null && currentStateInfo.canSendArea()
                && messageSender.getVersionCode() > 0) {
            // The state passed is the one just peeked, so sendIfCurrentState's match holds unless
            // the stack changed in between. The value "HIDE_FLOATVIEW" goes with code 0 and does
            // not end the step.
            sendIfCurrentState(
                    RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0,
                            "HIDE_FLOATVIEW")),
                    currentStateInfo.getState());
            // true means the message was handed on; no result of the send is checked.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 粗略控制虚拟键盘的显示，不中断交易
     */
    public boolean resumeInputArea() {
        // Same checks as hideInputArea; only the value sent differs.
        if (currentStateStack.isEmpty()) {
            return false;
        }

        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        if (messageSender != null && currentStateInfo.canSendArea()
                && messageSender.getVersionCode() > 0) {
            // Sends "RESUME_FLOATVIEW" with code 0 to the state just peeked.
            sendIfCurrentState(
                    RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0,
                            "RESUME_FLOATVIEW")),
                    currentStateInfo.getState());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the entered card number to the terminal.
     */
    public void handleInputCardNum(final String number, final CurrentStepCallback currentStepCallback) {
        // The step callback is registered before the number is sent, so it is in place before the
        // terminal can answer the value.
        LogStaticWrapper.getLog().v("handleInputCardNum");

        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, number)), "INPUT_ACCOUNT");
    }

    /**
     * Same flow as the overload above, but the step result is turned into a plain card-number
     * callback.
     */
    public void handleInputCardNum(final String number, final InputCardNumCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");

        // With this adapter, the no-argument onSuccess does nothing. The JSON onSuccess passes on
        // the "value2" entry, and optString gives an empty string when that entry is missing.
        // Failures pass through unchanged.
        setCurrentStepCallback("INPUT_ACCOUNT", new FatCurrentStepCallback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(JSONObject codeValueContainer) {
                callback.onSuccess(codeValueContainer.optString("value2"));
            }

            @Override
            public void onFail(String codeValueJson, String errorMessage) {
                callback.onFail(codeValueJson, errorMessage);
            }
        });
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, number)), "INPUT_ACCOUNT");
    }

    //回调事件监听
    public interface CardEventListener {
        /**
         * Gets card events as a JSON string; stored by handleInputAccount and cleared in
         * unregisterAll.
         */
        void onEvent(String cardEventJSON);
    }

    /**
     * Adds nothing to BaseEnterSecurityCallback; it gives this class its own type for
     * sendInputArea.
     */
    public interface EnterSecurityCallBack extends BaseEnterSecurityCallback {
    }

    /**
     * Registers the card event listener and the step callback for the account input step.
     */
    public void handleInputAccount(final CurrentStepCallback currentStepCallback, final CardEventListener cardEventListener) {
        // Sends nothing; it only stores the card event listener and registers the callback under
        // "INPUT_ACCOUNT", the same key handleInputCardNum uses.
        this.cardEventListener = cardEventListener;
        LogStaticWrapper.getLog().v("handleInputAccount");

        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
    }

    /**
     * Answers the "ZIP_CODE" step with code 0 and the zip text; dropped if that is not the active
     * state.
     */
    public void handleInputZip(final String zip, final CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputZip");

        setCurrentStepCallback("ZIP_CODE", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, zip)), "ZIP_CODE");
    }

    /**
     * Registration only; no reply is sent for "WARN_REMOVE_CARD".
     */
    public void handleWarnRemoveCard(final CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleWarnRemoveCard");

        setCurrentStepCallback("WARN_REMOVE_CARD", currentStepCallback);
    }

    /**
     * The CVV step is keyed "VCODE"; the value goes with code 0 only while that state is on top.
     */
    public void handleInputCVV(final String cvv, final CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputCVV");

        setCurrentStepCallback("VCODE", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, cvv)), "VCODE");
    }

    /**
     * Skip input CVV
     */
    public boolean skipInputCVV(final CurrentStepCallback currentStepCallback) {
        // The callback is registered even when false is returned. true only means the sender's
        // version code is above 0; the "BY_PASS" value is still dropped if "VCODE" is not the
        // active state.
        LogStaticWrapper.getLog().v("skipInputCVV");

        setCurrentStepCallback("VCODE", currentStepCallback);
        if (messageSender != null && messageSender.getVersionCode() > 0) {
            sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "BY_PASS")), "VCODE");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether skip input CVV supports or not
     *
     * @return True - supports, False - doesn't support
     */
    public boolean isSupportSkipInputCVV() {
        // Same test as skipInputCVV, so a caller can check it before offering a skip option.
        return messageSender != null && messageSender.getVersionCode() > 0;
    }

    /**
     * Sends the entered expiry date to the terminal.
     */
    public void handleInputExpiry(String expiry, final CurrentStepCallback currentStepCallback) {
        // Sent with code 0 under "EXP_DATE"; the expiry text is passed on unchecked.
        LogStaticWrapper.getLog().v("handleInputExpiry");

        setCurrentStepCallback("EXP_DATE", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, expiry)), "EXP_DATE");
    }

    /**
     * The index travels as a string value under "CHOOSE_EMV_APP"; the log tag reads
     * handleSelectEMVAID.
     */
    public void handleSelectEMVApp(String aidIndex, final CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, aidIndex)), "CHOOSE_EMV_APP");
    }

    /**
     * Stores the processing callback and registers the step; nothing is sent for
     * "STATE_PROCESSING".
     */
    public void handleProcessing(ProcessingMessageUpdateCallback processingMessageUpdateCallback, final CurrentStepCallback currentStepCallback) {
        this.processingMessageUpdateCallback = processingMessageUpdateCallback;
        LogStaticWrapper.getLog().v("handleProcessing");
        setCurrentStepCallback("STATE_PROCESSING", currentStepCallback);
    }

    /**
     * Replies to "CHOOSE_LANGUAGE" with code 0 and an empty value.
     */
    public void handleSelectLanguage(final CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", currentStepCallback);
        sendIfCurrentState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, "")), "CHOOSE_LANGUAGE");
    }

    /**
     * Read at each status report on the non-AIDL path, so it can be set before or during a
     * transaction.
     */
    public void setReportStatusListener(ReportStatusListener reportStatusListener) {
        this.reportStatusListener = reportStatusListener;
    }

    /**
     * Step notifications for the AIDL path; nothing in this file calls them, as they reach the
     * caller through the step map.
     */
    public interface InputAccountCallback extends BaseAIDLCallback {

        public void onInputAccountStart();

        public void onEnterExpiryDate();

        public void onEnterZip();

        public void onEnterCVV();

        public void onSelectEMVApp(List<String> emvAppNames);

        public void onProcessing(String msg, String codeValue);

        public void onWarnRemoveCard();
    }

    /**
     * Implements none of the interface's methods, so subclasses still supply them.
     * onSelectLanguage answers the language step itself with no-op callbacks; its argument is not
     * used.
     */
    public static abstract class InputAccountCallbackCompat implements InputAccountCallback {

        public void onSelectLanguage(String languageCodeValue) {
            InputAccount.getInstance().handleSelectLanguage(new CurrentStepCallback() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(String codeValueJson, String errorMsg) {
                }
            });
        }
    }

    /**
     * A value holder filled only by unpack; each getter returns the stored field as is.
     */
    public static class InputAccountResponse extends BaseResponse<ManageResponse> {
        /**
         * Some fields start as "" and others as null, but unpack overwrites all of them with the
         * response values, which may be null.
         */
        private String entryMode, track1Data, track2Data, track3Data, pan, maskedPan, barcodeType, barcodeData, ksn,
                encryptionTransmissionBlock, emvData = "", encryptedEmvTlvData = "", encryptedSensitiveTlvData = "",
                expiry = "", cvvCode = "", zipCode = "", cardholder = "", serviceCode = "", contactlessTransactionPath = "", authorizationResult = "", signatureFlag = "",
                onlinePinFlag = "", vasCode, ndefData, cvm = "", pinpadType = "", luhnValidationResult = "";
        private String[] vasData;
        /**
         * Stays an immutable empty list until unpack replaces it with the response's list.
         */
        private List<String> customEncryptedData = Collections.emptyList();

        public String getEntryMode() {
            return entryMode;
        }

        public String getTrack1Data() {
            return track1Data;
        }

        public String getTrack2Data() {
            return track2Data;
        }

        public String getTrack3Data() {
            return track3Data;
        }

        public String getPan() {
            return pan;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getKsn() {
            return ksn;
        }

        public String getCardholder() {
            return cardholder;
        }

        public String getServiceCode() {
            return serviceCode;
        }

        /**
         * Get contactless transaction path
         */
        public String getContactlessTransactionPath() {
            return contactlessTransactionPath;
        }

        /**
         * Get pin pad type
         */
        public String getPinpadType() {
            return pinpadType;
        }

        /**
         * Get authorization result
         */
        public String getAuthorizationResult() {
            return authorizationResult;
        }

        /**
         * Get signature flag
         */
        public String getSignatureFlag() {
            return signatureFlag;
        }

        /**
         * Get online PIN flag
         */
        public String getOnlinePINFlag() {
            return onlinePinFlag;
        }

        public String getMaskedPAN() {
            return maskedPan;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodeData() {
            return barcodeData;
        }

        public String getEncryptionTransmissionBlock() {
            return encryptionTransmissionBlock;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getCVVCode() {
            return cvvCode;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getEncryptedEMVTLVData() {
            return encryptedEmvTlvData;
        }

        public String getEncryptedSensitiveTLVData() {
            return encryptedSensitiveTlvData;
        }

        /**
         * VAS code.
         */
        public String getVASCode() {
            return vasCode;
        }

        /**
         * VAS data list.
         */
        public String[] getVASData() {
            // Returns the same array that unpack read from VASResponseInfo.VASData, so changes
            // through either reference show in both.
            return vasData;
        }

        /**
         * NDEF data
         */
        public String getNDEFData() {
            return ndefData;
        }

        /**
         * CVM, read from the "CVM" field of the response ExtData.
         */
        public String getCvm() {
            return cvm;
        }

        public String getLuhnValidationResult() {
            return luhnValidationResult;
        }

        public List<String> getCustomEncryptedData() {
            return customEncryptedData;
        }

        /**
         * A null response leaves every field, including resultCode and resultTxt, at its default.
         */
        @Override
        public void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.entryMode = response.EntryMode;
            this.track1Data = response.Track1Data;
            this.track2Data = response.Track2Data;
            this.track3Data = response.Track3Data;
            this.pan = response.PAN;
            this.maskedPan = response.MaskedPAN;
            this.barcodeType = response.BarcodeType;
            this.barcodeData = response.BarcodeData;
            this.ksn = response.KSN;
            this.encryptionTransmissionBlock = response.EncryptionTransmissionBlock;
            this.contactlessTransactionPath = response.ContactlessTransactionPath;
            this.authorizationResult = response.AuthorizationResult;
            this.signatureFlag = response.SignatureFlag;
            this.onlinePinFlag = response.OnlinePINFlag;
            this.emvData = response.EMVData;
            this.encryptedEmvTlvData = response.EncryptedEMVTLVData;
            this.encryptedSensitiveTlvData = response.EncryptedSensitiveTLVData;
            this.expiry = response.ExpiryDate;
            this.cardholder = response.CardHolderName;
            this.serviceCode = response.ServiceCode;
            this.cvvCode = response.CVVCode;
            this.zipCode = response.ZipCode;
            // These three values come from static fields of VASResponseInfo, not from the response
            // passed in, so they reflect whatever those fields hold when unpack runs.
            this.vasCode = com.pax.poslink.VASResponseInfo.VASCode;
            this.vasData = com.pax.poslink.VASResponseInfo.VASData;
            this.ndefData = com.pax.poslink.VASResponseInfo.NDEFData;
            // CVM is not a field of its own on the response; it is pulled from ExtData under the
            // key "CVM".
            this.cvm = POSLinkCommon.readFromExt(response.ExtData, "CVM");
            this.pinpadType = response.PinpadType;
            this.luhnValidationResult = response.LuhnValidationResult;
            // The response's list is kept by reference.
            this.customEncryptedData = response.CustomEncryptedData;
        }
    }

    /**
     * Collects the settings that pack copies into a ManageRequest. The timeout and the
     * account-length limits each have an int form and a text form, and a Set flag picks which one
     * is used.
     */
    public static class InputAccountRequest extends BaseRequest<ManageRequest> {
        private String edcType = "";
        private String transType = "";
        private String amount = "";
        private String cashBackAmt = "";
        private String magneticSwipeEntryFlag = "";
        private String manualEntryFlag = "";
        private String fallbackSwipeEntryFlag = "";
        private String contactlessEntryFlag = "";
        private String contactEmvEntryFlag = "";
        private String laserScannerFlag = "0";
        private String frontCameraFlag = "0";
        private String rearCameraFlag = "0";
        private String fallbackInsertEntryFlag = "";
        private String expiryDatePrompt = "";
        private String cvvPrompt = "";
        private String zipPrompt = "";
        private String encryptionFlag = "";
        private String keySlot = "";
        /**
         * pack does not send this 10 unless setMinAccountLength(int) is called, and the getter
         * overwrites it with the parsed text until then.
         */
        private int minAccountLength = 10;
        private String minAccountLengthText = "";
        private int maxAccountLength = 19;
        private String maxAccountLengthText = "";
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        /**
         * Used only once setTimeOut(int) has set timeOutSet; otherwise getTimeOut overwrites it
         * with the parsed text.
         */
        private int timeOut;
        private String timeOutText = "";
        private String continuousScreen = "";
        private String amountLine = "";
        private String cardTypeBitmap = "";
        private String paddingChar = "";
        private String trackDataSentinel = "1";

        /**
         * Only the int setters set these flags, and nothing resets them, so after an int setter
         * the matching text setter no longer has any effect on pack or on the getter.
         */
        private Boolean timeOutSet = false;
        private Boolean minAccountLengthSet = false;
        private Boolean maxAccountLengthSet = false;
        private String ksnFlag = "";
        private String reportStatus = "";
        private List<String> customData = Collections.emptyList();

        public InputAccountRequest() {
        }

        public void setManualEntryFlag(String manualEntryFlag) {
            this.manualEntryFlag = manualEntryFlag;
        }

        public void setMagneticSwipeEntryFlag(String magneticSwipeEntryFlag) {
            this.magneticSwipeEntryFlag = magneticSwipeEntryFlag;
        }

        public void setContactEMVEntryFlag(String contactEMVEntryFlag) {
            this.contactEmvEntryFlag = contactEMVEntryFlag;
        }

        public void setContactlessEntryFlag(String contactlessEntryFlag) {
            this.contactlessEntryFlag = contactlessEntryFlag;
        }

        public void setFallbackSwipeEntryFlag(String fallbackSwipeEntryFlag) {
            this.fallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
        }

        public void setEncryptionFlag(String encryptionFlag) {
            this.encryptionFlag = encryptionFlag;
        }

        /**
         * Laser scanner flag. The default flag is 0.
         */
        public String getLaserScannerFlag() {
            return laserScannerFlag;
        }

        /**
         * Laser scanner flag. The default flag is 0.
         */
        public void setLaserScannerFlag(String laserScannerFlag) {
            this.laserScannerFlag = laserScannerFlag;
        }

        /**
         * Front camera flag. The default flag is 0.
         */
        public String getFrontCameraFlag() {
            return frontCameraFlag;
        }

        /**
         * Front camera flag. The default flag is 0.
         */
        public void setFrontCameraFlag(String frontCameraFlag) {
            this.frontCameraFlag = frontCameraFlag;
        }

        /**
         * Rear camera flag. The default flag is 0.
         */
        public String getRearCameraFlag() {
            return rearCameraFlag;
        }

        /**
         * Rear camera flag. The default flag is 0.
         */
        public void setRearCameraFlag(String rearCameraFlag) {
            this.rearCameraFlag = rearCameraFlag;
        }

        public void setExpiryDatePrompt(String expiryDatePrompt) {
            this.expiryDatePrompt = expiryDatePrompt;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            this.timeOutSet = true;
        }

        /**
         * Does not clear timeOutSet. Example: setTimeOut(60) then setTimeOut("30") still packs
         * "60", and getTimeOut returns 60.
         */
        public void setTimeOut(String timeOut) {
            this.timeOutText = timeOut;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setFallbackInsertEntryFlag(String fallbackInsertEntryFlag) {
            this.fallbackInsertEntryFlag = fallbackInsertEntryFlag;
        }

        public void setCustomData(List<String> customData) {
            this.customData = customData;
        }

        /**
         * Get manual entry flag
         */
        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        /**
         * Get magnetic swipe entry flag
         */
        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        /**
         * Get contact EMV entry flag
         */
        public String getContactEMVEntryFlag() {
            return contactEmvEntryFlag;
        }

        /**
         * Get contactless entry flag
         */
        public String getContactlessEntryFlag() {
            return contactlessEntryFlag;
        }

        /**
         * Whether prompt user for expiry date input
         */
        public String getExpiryDatePrompt() {
            return expiryDatePrompt;
        }

        /**
         * Encryption flag
         */
        public String getEncryptionFlag() {
            return encryptionFlag;
        }

        /**
         * EDC type
         */
        public String getEdcType() {
            return edcType;
        }

        /**
         * Get trans type
         */
        public String getTransType() {
            return transType;
        }

        /**
         * Amount line, sent in ExtData.
         */
        public String getAmountLine() {
            return amountLine;
        }

        public String getKeySLot() {
            return keySlot;
        }

        /**
         * Continuous screen.
         */
        public String getContinuousScreen() {
            return continuousScreen;
        }


        /**
         * Fallback insert entry flag.
         */
        public String getFallbackInsertEntryFlag() {
            return fallbackInsertEntryFlag;
        }

        /**
         * custom data
         */
        public List<String> getCustomData() {
            return customData;
        }

        /**
         * time out; parsed from the text value unless set as a number
         */
        public int getTimeOut() {
            if (Boolean.TRUE.equals(timeOutSet)) {
                return timeOut;
            }
            // The parsed value is written back into timeOut but timeOutSet stays false, so each
            // call parses the text again and pack still sends the text.
            return timeOut = NumberParser.parseInt(timeOutText);
        }

        public void setKeySLot(String keySLot) {
            this.keySlot = keySLot;
        }

        /**
         * min account length.
         */
        public void setMinAccountLength(int minAccountLength) {
            this.minAccountLength = minAccountLength;
            this.minAccountLengthSet = true;
        }

        public void setMinAccountLength(String minAccountLength) {
            this.minAccountLengthText = minAccountLength;
        }

        /**
         * min account length.
         */
        public int getMinAccountLength() {
            if (Boolean.TRUE.equals(minAccountLengthSet)) {
                return minAccountLength;
            }
            // Same pattern as getTimeOut: the parse result overwrites the int field without
            // setting minAccountLengthSet.
            return minAccountLength = NumberParser.parseInt(minAccountLengthText);
        }

        /**
         * max account length.
         */
        public int getMaxAccountLength() {
            if (Boolean.TRUE.equals(maxAccountLengthSet)) {
                return maxAccountLength;
            }
            // Parses maxAccountLengthText on every call until setMaxAccountLength(int) is used;
            // the result replaces the default 19.
            return maxAccountLength = NumberParser.parseInt(maxAccountLengthText);
        }

        /**
         * max account length.
         */
        public void setMaxAccountLength(int maxAccountLength) {
            this.maxAccountLength = maxAccountLength;
            this.maxAccountLengthSet = true;
        }

        /**
         * Ignored by pack and the getter once setMaxAccountLength(int) has been called.
         */
        public void setMaxAccountLength(String maxAccountLength) {
            this.maxAccountLengthText = maxAccountLength;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            // The live object is returned, so callers fill in the EMV terminal values on it
            // directly; pack reads them when it runs.
            return terminalConfiguration;
        }

        /**
         * transaction amount.
         */
        public void setAmount(String amount) {
            this.amount = amount;
        }

        /**
         * transaction amount.
         */
        public String getAmount() {
            return amount;
        }

        /**
         * cash back amount.
         */
        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        /**
         * Get cash back amount
         */
        public String getCashBackAmt() {
            return cashBackAmt;
        }

        /**
         * Whether prompt user for CVV input
         */
        public void setCVVPrompt(String cvvPrompt) {
            this.cvvPrompt = cvvPrompt;
        }

        /**
         * Whether prompt user for zip input
         */
        public void setZipPrompt(String zipPrompt) {
            this.zipPrompt = zipPrompt;
        }

        /**
         * TDOL
         */
        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        /**
         * Set padding character
         */
        public void setPaddingChar(String paddingChar) {
            this.paddingChar = paddingChar;
        }

        /**
         * Track data sentinel flag. The default flag is 1.
         */
        public void setTrackDataSentinel(String trackDataSentinel) {
            this.trackDataSentinel = trackDataSentinel;
        }

        /**
         * Whether return KSN
         */
        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        /**
         * Called on the worker thread by inputAccountWithEMV. Each call builds a new ManageRequest
         * from the current field values.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.EDCType = manageRequest.ParseEDCType(this.edcType);
            // transType sets Trans, while TransType below is always "INPUTACCOUNTWITHEMV",
            // whatever the caller sets.
            manageRequest.Trans = manageRequest.ParseTrans(this.transType);
            manageRequest.TransType = manageRequest.ParseTransType("INPUTACCOUNTWITHEMV");
            manageRequest.Amount = this.amount;
            manageRequest.CashBackAmt = this.cashBackAmt;
            manageRequest.MagneticSwipeEntryFlag = this.magneticSwipeEntryFlag;
            manageRequest.ManualEntryFlag = this.manualEntryFlag;
            manageRequest.ContactEMVEntryFlag = this.contactEmvEntryFlag;
            manageRequest.ContactlessEntryFlag = this.contactlessEntryFlag;
            manageRequest.ContactEMVEntryFlag = this.contactEmvEntryFlag;
            manageRequest.FallbackSwipeEntryFlag = this.fallbackSwipeEntryFlag;
            manageRequest.ScannerEntryFlag = this.laserScannerFlag;
            manageRequest.FrontCameraFlag = this.frontCameraFlag;
            manageRequest.RearCameraFlag = this.rearCameraFlag;
            manageRequest.ExpiryDatePrompt = this.expiryDatePrompt;
            manageRequest.CVVPrompt = this.cvvPrompt;
            manageRequest.ZipCodePrompt = this.zipPrompt;
            manageRequest.EncryptionFlag = this.encryptionFlag;
            manageRequest.KeySlot = this.keySlot;
            manageRequest.PaddingChar = this.paddingChar;
            manageRequest.TrackDataSentinel = this.trackDataSentinel;
            manageRequest.ContinuousScreen = this.continuousScreen;
            manageRequest.FallbackInsertEntryFlag = this.fallbackInsertEntryFlag;
            // Sends the int as decimal text when it was set through the int setter, otherwise the
            // raw text. Example: setMaxAccountLength(16) gives "16"; setMaxAccountLength("19")
            // alone gives "19".
            manageRequest.MINAccountLength = Boolean.TRUE.equals(minAccountLengthSet)
                    ? String.valueOf(minAccountLength)
                    : minAccountLengthText;
            manageRequest.MAXAccountLength = Boolean.TRUE.equals(maxAccountLengthSet)
                    ? String.valueOf(maxAccountLength)
                    : maxAccountLengthText;
            // The eight EMV terminal values are copied only when a configuration object is
            // present; otherwise they stay at the ManageRequest defaults.
            if (terminalConfiguration != null) {
                manageRequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                manageRequest.TransactionDate = terminalConfiguration.getTransactionDate();
                manageRequest.TransactionTime = terminalConfiguration.getTransactionTime();
                manageRequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                manageRequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                manageRequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                manageRequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
                manageRequest.TransactionCVMLimit = terminalConfiguration.getTransactionCVMLimit();
            }
            manageRequest.TagList = this.tagList;
            // Same choice as the account lengths: the int when timeOutSet is true, otherwise
            // timeOutText unchanged.
            manageRequest.TimeOut = Boolean.TRUE.equals(timeOutSet)
                    ? String.valueOf(timeOut)
                    : timeOutText;
            // ExtData is built by joining the three addExtDataField results in this order; the
            // response side reads CVM back out of ExtData.
            manageRequest.ExtData = addExtDataField("AmountLine", this.amountLine) +
                    addExtDataField("ReportStatus", this.reportStatus) +
                    addExtDataField("CardTypeBitmap", this.cardTypeBitmap);
            manageRequest.KSNFlag = this.ksnFlag;
            // The list is passed by reference, so changes made to it after pack show in the
            // request.
            manageRequest.CustomData = this.customData;
            return manageRequest;
        }

    }

    /**
     * Receives the "value2" entry of the step result as the card number, or the failure JSON and
     * message.
     */
    public interface InputCardNumCallback {
        void onSuccess(String cardNum);

        void onFail(String codeValueJson, String errorMsg);
    }

    /**
     * Plain mutable parameters with no checks; packInputAreaJson packs the whole object. Unset
     * ints are 0 and unset references are null.
     */
    public static class InputAreaParams {
        public int width, offsetX, offsetY, height, strokeWidth, cornerRadius, paddingLeft, paddingRight, paddingTop, paddingBottom;
        public int imgWidth, imgHeight;
        public String strokeColor, hint;
        public byte[] leftImg;
    }

}
