/*
 * Runs a card "input account with EMV" transaction and relays the cardholder's entries to the step
 * that is currently waiting for them. The static entry point packs an InputAccountRequest into a
 * ManageRequest and runs the exchange on a TaskExecutor worker. If the caller passes a step
 * callback over AIDL, per-step callbacks are used; otherwise the exchange runs without them. When
 * the exchange finishes, ProcessTrans runs and the resulting ManageResponse is unpacked into an
 * InputAccountResponse. A lazily created singleton holds the listeners. Its handle methods
 * register a step callback under a state name and send code/value JSON only when that state is on
 * top of the inherited currentStateStack. Nested classes carry the request fields, the response
 * fields, the input-area geometry and the custom MAC settings.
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
import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every static path reaches instance state through getInstance(), so all transactions share one
 * set of listener fields and one inherited step stack.
 */
public class InputAccount extends FullIntegrationBase {
    /**
     * Created on the first getInstance() call and never replaced, so listeners stored on it
     * outlive a single transaction unless they are cleared.
     */
    private static InputAccount instance;

    /**
     * Replaced on each handleInputAccount call and reset to null by unregisterAll.
     */
    CardEventListener cardEventListener;
    /**
     * Set by the InputCardNumCallback overload of handleInputCardNum; unregisterAll does not reset
     * it.
     */
    InputCardNumCallback inputCardNumCallback;
    /**
     * Set by sendInputArea(params, callBack) and reset to null by unregisterAll.
     */
    EnterSecurityCallBack enterSecurityCallBack;
    /**
     * Set by handleProcessing and reset to null by unregisterAll.
     */
    ProcessingMessageUpdateCallback processingMessageUpdateCallback;
    /**
     * Read on every status report in the no-callback path; unregisterAll does not reset it, so it
     * stays in place across transactions until it is replaced.
     */
    private ReportStatusListener reportStatusListener;

    /**
     * Synchronized so that worker threads racing on the first call still end up sharing a single
     * instance.
     */
    public static synchronized InputAccount getInstance() {
        if (instance == null) {
            instance = new InputAccount();
        }
        return instance;
    }

    /**
     * Returns at once, and all communication happens on a TaskExecutor thread. The step-callback
     * path is taken only when inputAccountCallback is non-null and the comm type is exactly
     * "AIDL". For example, AIDL with a null callback, or any other type, takes the else branch,
     * and inputAccountCallback is then ignored. Both branches share the same container and
     * finishCallback.
     */
    public static void inputAccountWithEMV(final Context context, final InputAccountRequest request,
                                           final CommSetting commSettings, final BasePOSLinkCallback<InputAccountResponse> posLinkCallback,
                                           final InputAccountCallback inputAccountCallback) {
        // The container is created and initialised on the calling thread before any task is
        // queued, and the worker receives it already initialised.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
        // Called with the PosLink once communication is set up. It blocks in ProcessTrans and then
        // stores the result before unpacking. If ManageResponse is null, unpack returns early and
        // the response holds only the ProcessTransResult.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult ptr = posLink.ProcessTrans();
                InputAccountResponse response = new InputAccountResponse();
                response.setProcessTransResult(ptr);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        if (inputAccountCallback != null && "AIDL".equals(commSettings.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // pack() runs inside the task, so it reads the request as it stands when the
                    // worker starts. Each transaction gets a new StateStepMap bound to the
                    // singleton.
                    getInstance().communicateWithCallback(context, request.pack(),
                            commSettings, posLinkCallback, inputAccountCallback, container, getInstance().createStepMap(),
                            finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The bridge reads reportStatusListener at each report rather than capturing
                    // it. A listener set after the transaction starts therefore still receives
                    // later statuses, and a null listener simply drops them.
                    getInstance().communicateWithoutCallback(context, request.pack(),
                            commSettings, posLinkCallback, container, finishCallback, new AbstractPosLink.ReportStatusListener() {
                                @Override
                                public void onReportStatus(int status) {
                                    if (getInstance().reportStatusListener != null) {
                                        getInstance().reportStatusListener.onReportStatus(status);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Drops the data silently when no step is active or the top step has a different state. For
     * example, handleInputZip called while "VCODE" is on top sends nothing, yet its callback has
     * already been registered. The caller gets no signal that the data was dropped.
     */
    private void sendToCurrentState(String data, String state) {
        if (currentStateStack.isEmpty()) return;
        if (!state.equals(currentStateStack.peek().getState())) return;
        messageSender.send(state, data);
    }

    /**
     * A new map is built per call and handed to communicateWithCallback, so step handlers are
     * never reused between transactions.
     */
    private Map<String, IOneStep> createStepMap() {
        return new StateStepMap(this);
    }

    /**
     * 取消交易
     * @return 该函数向pinpad发送取消的命令，请等待最终回调。
     */
    public boolean abort() {
        // When a step is active, cancellation goes to that step as an ERR_USER_CANCEL code/value
        // reply. If that step cannot send back, the method returns false and does not fall through
        // to CancelTrans.
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo current = currentStateStack.peek();
            if (messageSender != null && current.canSendBack()) {
                messageSender.send(current.getState(),
                        RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(MessageConstant.ERR_USER_CANCEL, null)));
                return true;
            } else {
                return false;
            }
        }
        // This is reached only with an empty step stack. In that case it asks the PosLink itself
        // to cancel, and false means there is neither a step nor a PosLink to cancel.
        if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    /**
     * The area is offered only to the top step, and only if that step accepts an area. The result
     * is whatever the sender reports, and false also covers an empty stack or a missing sender.
     */
    public boolean sendInputArea(int width, int height, int x, int y) {
        if (currentStateStack.isEmpty()) return false;
        IOneStep.CurrentStateInfo current = currentStateStack.peek();
        if (messageSender != null && current.canSendArea()) {
            // The packer takes x and y first, then width and height, which is the reverse of this
            // method's parameter order.
            return messageSender.sendInputArea(current.getState(),
                    RequestPacker.packInputAreaJson(x, y, width, height, current.getState()));
        }
        return false;
    }

    /**
     * Does the same as the coordinate overload but passes the full InputAreaParams, so the hint,
     * stroke, padding and image settings reach the packer too.
     */
    public boolean sendInputArea(InputAreaParams params) {
        if (currentStateStack.isEmpty()) return false;
        IOneStep.CurrentStateInfo current = currentStateStack.peek();
        if (messageSender != null && current.canSendArea()) {
            return messageSender.sendInputArea(current.getState(),
                    RequestPacker.packInputAreaJson(params, current.getState()));
        }
        return false;
    }

    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallBack callBack) {
        // The callback is stored before the send and stays stored even when sendInputArea returns
        // false.
        enterSecurityCallBack = callBack;
        return sendInputArea(params);
    }

    public boolean hideInputArea() {
        if (currentStateStack.isEmpty()) return false;
        IOneStep.CurrentStateInfo current = currentStateStack.peek();
        // Needs a sender with a version code above 0. The message goes to the top step's own
        // state, so once this check passes, true is returned.
        if (messageSender != null && current.canSendArea() && messageSender.getVersionCode() > 0) {
            sendToCurrentState(
                    RequestPacker.packCodeValueJson(
                            new RequestPacker.TransResult<>(0, "HIDE_FLOATVIEW")), current.getState());
            return true;
        }
        return false;
    }

    public boolean resumeInputArea() {
        if (currentStateStack.isEmpty()) return false;
        IOneStep.CurrentStateInfo current = currentStateStack.peek();
        // Uses the same gate as hideInputArea; it only swaps the value to RESUME_FLOATVIEW.
        if (messageSender != null && current.canSendArea() && messageSender.getVersionCode() > 0) {
            sendToCurrentState(
                    RequestPacker.packCodeValueJson(
                            new RequestPacker.TransResult<>(0, "RESUME_FLOATVIEW")), current.getState());
            return true;
        }
        return false;
    }

    public void handleInputCardNum(String inputCardNum, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        // The callback is registered before the send, so it is in place for any reply. It stays
        // registered even when sendToCurrentState drops the data.
        setCurrentStepCallback("INPUT_ACCOUNT", callback);
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, inputCardNum)), "INPUT_ACCOUNT");
    }

    /**
     * Adapts the simpler InputCardNumCallback to a FatCurrentStepCallback. Success with JSON
     * passes on the "value2" string, for which optString gives "" if it is missing. The
     * no-argument onSuccess is ignored, and failures pass through unchanged.
     */
    public void handleInputCardNum(final String inputCardNum, final InputCardNumCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        inputCardNumCallback = callback;
        setCurrentStepCallback("INPUT_ACCOUNT", new FatCurrentStepCallback() {
            @Override public void onSuccess() {}
            @Override
            public void onSuccess(JSONObject jo) {
                callback.onSuccess(jo.optString("value2"));
            }
            @Override public void onFail(String code, String msg) {
                callback.onFail(code, msg);
            }
        });
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, inputCardNum)), "INPUT_ACCOUNT");
    }

    /**
     * Sends nothing. It only registers the step callback and swaps in the card event listener,
     * replacing any earlier one.
     */
    public void handleInputAccount(CurrentStepCallback callback, CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
        LogStaticWrapper.getLog().v("handleInputAccount");
        setCurrentStepCallback("INPUT_ACCOUNT", callback);
    }

    public void handleInputZip(String zip, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputZip");
        setCurrentStepCallback("ZIP_CODE", callback);
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, zip)), "ZIP_CODE");
    }

    /**
     * Only registers a callback for the remove-card warning step; no reply is sent.
     */
    public void handleWarnRemoveCard(CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleWarnRemoveCard");
        setCurrentStepCallback("WARN_REMOVE_CARD", callback);
    }

    public void handleInputCVV(String cvv, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCVV");
        // The CVV is forwarded as given, with no length or digit check here.
        setCurrentStepCallback("VCODE", callback);
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, cvv)), "VCODE");
    }

    /**
     * The callback is registered even when false is returned. True means the sender supports the
     * bypass value, not that it was delivered, because sendToCurrentState may still drop it if
     * "VCODE" is not on top.
     */
    public boolean skipInputCVV(CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("skipInputCVV");
        setCurrentStepCallback("VCODE", callback);
        if (messageSender != null && messageSender.getVersionCode() > 0) {
            sendToCurrentState(
                    RequestPacker.packCodeValueJson(
                            new RequestPacker.TransResult<>(0, "BY_PASS")), "VCODE");
            return true;
        }
        return false;
    }

    /**
     * Uses the same condition that skipInputCVV checks, so callers can test it before offering a
     * skip option.
     */
    public boolean isSupportSkipInputCVV() {
        return messageSender != null && messageSender.getVersionCode() > 0;
    }

    public void handleInputExpiry(String mmyy, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputExpiry");
        setCurrentStepCallback("EXP_DATE", callback);
        // The value is passed through as the caller gives it, with no format check.
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, mmyy)), "EXP_DATE");
    }

    public void handleSelectEMVApp(String id, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", callback);
        // The id is forwarded as the code-0 value to the "CHOOSE_EMV_APP" step.
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, id)), "CHOOSE_EMV_APP");
    }

    /**
     * Sends nothing. It stores the update callback and registers the step callback for the
     * processing state.
     */
    public void handleProcessing(ProcessingMessageUpdateCallback updateCallback, CurrentStepCallback callback) {
        processingMessageUpdateCallback = updateCallback;
        LogStaticWrapper.getLog().v("handleProcessing");
        setCurrentStepCallback("STATE_PROCESSING", callback);
    }

    public void handleSelectLanguage(CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", callback);
        // Replies with an empty value and code 0, so the selection step is answered without
        // choosing a language.
        sendToCurrentState(
                RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<>(0, "")), "CHOOSE_LANGUAGE");
    }

    /**
     * May be called before or during a transaction, because the bridge in inputAccountWithEMV
     * reads the field at report time.
     */
    public void setReportStatusListener(ReportStatusListener listener) {
        reportStatusListener = listener;
    }

    /**
     * Used only on the AIDL path that has a non-null callback; the other path never calls these
     * methods.
     */
    public interface InputAccountCallback extends BaseAIDLCallback {
        void onInputAccountStart();

        void onEnterExpiryDate();

        void onEnterZip();

        void onEnterCVV();

        void onSelectEMVApp(List<String> apps);

        void onProcessing(String state, String errMsg);

        void onWarnRemoveCard();
    }

    public static abstract class InputAccountCallbackCompat implements InputAccountCallback {
        /**
         * Answers through the singleton rather than through any instance tied to this callback.
         * Success and failure of that answer are both ignored.
         */
        public void onSelectLanguage(String languages) {
            // 默认以空值应答语言选择。
            getInstance().handleSelectLanguage(new CurrentStepCallback() {
                @Override public void onSuccess() {}
                @Override public void onFail(String code, String msg) {}
            });
        }
    }

    /**
     * onSuccess receives the "value2" field taken from the step's JSON reply by the adapter in
     * handleInputCardNum.
     */
    public interface InputCardNumCallback {
        void onSuccess(String state);

        void onFail(String state, String errMsg);

        /**
         * Luhn check结果的回调
         */
        default void onLuhnCheckResults(String state) {
        }
    }

    public interface CardEventListener {
        void onEvent(String errMsg);
    }

    public interface ProcessingMessageUpdateCallback {
        void onUpdate(String err, String msg);
    }

    /**
     * Adds nothing to BaseEnterSecurityCallback; it exists as the type stored by
     * sendInputArea(params, callBack).
     */
    public interface EnterSecurityCallBack extends BaseEnterSecurityCallback {}

    public interface ReportStatusListener {
        void onReportStatus(int status);
    }

    /**
     * Gathers the options for one input-account request. The numeric options timeout, minimum
     * length and maximum length each take an int or a String. Once the int setter has been called
     * the int wins, and a later String setter is ignored. If the int setter is never called, the
     * text is sent as given.
     */
    @SuppressWarnings("unused")
    public static class InputAccountRequest extends BaseRequest<ManageRequest> {

        private String edcType = "", transType = "", amount = "", cashBackAmt = "";
        private String magneticSwipeEntryFlag = "", manualEntryFlag = "";
        private String fallbackSwipeEntryFlag = "", contactlessEntryFlag = "", contactEmvEntryFlag = "";
        /**
         * Scanner and camera flags start as "0" and the track sentinel as "1", unlike the other
         * string options, which start empty.
         */
        private String laserScannerFlag = "0", frontCameraFlag = "0", rearCameraFlag = "0";
        private String fallbackInsertEntryFlag = "";
        private String expiryDatePrompt = "", cvvPrompt = "", zipPrompt = "";
        private String encryptionFlag = "", keySlot = "";
        /**
         * The initial 10 is sent only if the int setter runs. Without it, getMinAccountLength
         * overwrites this field with the parsed text and pack sends the text.
         */
        private int minAccountLength = 10;
        private String minAccountLengthText = "";
        /**
         * Works like minAccountLength: 19 is sent only after setMaxAccountLength(int).
         */
        private int maxAccountLength = 19;
        private String maxAccountLengthText = "";
        /**
         * There is no setter, so callers change terminal settings through the object returned by
         * getTerminalConfiguration.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        private int timeOut;
        private String timeOutText = "";
        private String continuousScreen = "";
        private String amountLine = "";
        private String cardTypeBitmap = "";
        private String paddingChar = "";
        private String trackDataSentinel = "1";
        /**
         * Boxed flags are read through Boolean.TRUE.equals, which treats null the same as false.
         */
        private Boolean timeOutSet = false;
        private Boolean minAccountLengthSet = false;
        private Boolean maxAccountLengthSet = false;

        private String ksnFlag = "";
        private String reportStatus = "";
        /**
         * Starts as an immutable empty list. setCustomData stores the caller's list reference, and
         * pack passes it on.
         */
        private List<String> customData = Collections.emptyList();
        private String fallbackToManualEntryFlag = "";
        /**
         * If set to null through the setter, pack leaves ManageRequest.CustomMACInformation
         * unassigned.
         */
        private CustomMACInformation customMACInformation = new CustomMACInformation();

        public void setManualEntryFlag(String flag) {
            manualEntryFlag = flag;
        }

        public void setMagneticSwipeEntryFlag(String flag) {
            magneticSwipeEntryFlag = flag;
        }

        public void setContactEMVEntryFlag(String flag) {
            contactEmvEntryFlag = flag;
        }

        public void setContactlessEntryFlag(String flag) {
            contactlessEntryFlag = flag;
        }

        public void setFallbackSwipeEntryFlag(String flag) {
            this.fallbackSwipeEntryFlag = flag;
        }

        public void setEncryptionFlag(String encryptionFlag) {
            this.encryptionFlag = encryptionFlag;
        }

        public String getLaserScannerFlag() {
            return laserScannerFlag;
        }

        public void setLaserScannerFlag(String flag) {
            laserScannerFlag = flag;
        }

        public String getFrontCameraFlag() {
            return frontCameraFlag;
        }

        public void setFrontCameraFlag(String frontCameraFlag) {
            this.frontCameraFlag = frontCameraFlag;
        }

        public String getRearCameraFlag() {
            return rearCameraFlag;
        }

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

        /**
         * Sets timeOutSet for good. For example, setTimeOut(30) followed by setTimeOut("60") still
         * packs "30".
         */
        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            this.timeOutSet = true;
        }

        /**
         * Takes effect only while the int setter has never been called.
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

        public void setFallbackToManualEntryFlag(String flag) {
            fallbackToManualEntryFlag = flag;
        }

        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        public String getContactEMVEntryFlag() {
            return contactEmvEntryFlag;
        }

        public String getContactlessEntryFlag() {
            return contactlessEntryFlag;
        }

        public String getExpiryDatePrompt() {
            return expiryDatePrompt;
        }

        public String getEncryptionFlag() {
            return encryptionFlag;
        }

        public String getEdcType() {
            return edcType;
        }

        public String getTransType() {
            return transType;
        }

        public String getAmountLine() {
            return amountLine;
        }

        public String getKeySLot() {
            return keySlot;
        }

        public String getContinuousScreen() {
            return continuousScreen;
        }

        public String getFallbackInsertEntryFlag() {
            return fallbackInsertEntryFlag;
        }

        public List<String> getCustomData() {
            return customData;
        }

        public String getFallbackToManualEntryFlag() {
            return fallbackToManualEntryFlag;
        }

        /**
         * When no int was set, it parses the text on each call and stores the result in timeOut,
         * but it never sets timeOutSet.
         */
        public int getTimeOut() {
            if (Boolean.TRUE.equals(this.timeOutSet)) {
                return this.timeOut;
            } else {
                this.timeOut = StringUtils.parseIntOrZero(this.timeOutText);
                return this.timeOut;
            }
        }

        public void setKeySLot(String keySLot) {
            this.keySlot = keySLot;
        }

        public void setMinAccountLength(int len) {
            minAccountLength = len;
            minAccountLengthSet = true;
        }

        public void setMinAccountLength(String len) {
            this.minAccountLengthText = len;
        }

        /**
         * Like getTimeOut, this getter overwrites the stored int with the parsed text while the
         * int setter is unused.
         */
        public int getMinAccountLength() {
            if (Boolean.TRUE.equals(this.minAccountLengthSet)) {
                return this.minAccountLength;
            } else {
                this.minAccountLength = StringUtils.parseIntOrZero(this.minAccountLengthText);
                return this.minAccountLength;
            }
        }

        public int getMaxAccountLength() {
            if (Boolean.TRUE.equals(this.maxAccountLengthSet)) {
                return this.maxAccountLength;
            } else {
                this.maxAccountLength = StringUtils.parseIntOrZero(this.maxAccountLengthText);
                return this.maxAccountLength;
            }
        }

        public void setMaxAccountLength(int len) {
            maxAccountLength = len;
            maxAccountLengthSet = true;
        }

        public void setMaxAccountLength(String len) {
            this.maxAccountLengthText = len;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getAmount() {
            return amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public String getCashBackAmt() {
            return cashBackAmt;
        }

        public void setCVVPrompt(String cvvPrompt) {
            this.cvvPrompt = cvvPrompt;
        }

        public void setZipPrompt(String zipPrompt) {
            this.zipPrompt = zipPrompt;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setPaddingChar(String paddingChar) {
            this.paddingChar = paddingChar;
        }

        public void setTrackDataSentinel(String trackDataSentinel) {
            this.trackDataSentinel = trackDataSentinel;
        }

        public void setKsnFlag(String flag) {
            this.ksnFlag = flag;
        }

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        public CustomMACInformation getCustomMACInformation() {
            return this.customMACInformation;
        }
        public void setCustomMACInformation(CustomMACInformation cmi) {
            this.customMACInformation = cmi;
        }

        @Override
        protected ManageRequest pack(){
            ManageRequest managerequest = new ManageRequest();
            managerequest.EDCType = managerequest.ParseEDCType(edcType);
            managerequest.Trans = managerequest.ParseTrans(transType);
            // The ManageRequest TransType is always INPUTACCOUNTWITHEMV. The caller's transType is
            // parsed into the Trans field instead.
            managerequest.TransType = managerequest.ParseTransType("INPUTACCOUNTWITHEMV");
            managerequest.Amount = amount;
            managerequest.CashBackAmt = cashBackAmt;
            managerequest.MagneticSwipeEntryFlag = magneticSwipeEntryFlag;
            managerequest.ManualEntryFlag = manualEntryFlag;
            String contactEMV = contactEmvEntryFlag;
            managerequest.ContactlessEntryFlag = contactlessEntryFlag;
            managerequest.ContactEMVEntryFlag = contactEMV;
            managerequest.FallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
            managerequest.ScannerEntryFlag = laserScannerFlag;
            managerequest.FrontCameraFlag = frontCameraFlag;
            managerequest.RearCameraFlag = rearCameraFlag;
            managerequest.ExpiryDatePrompt = expiryDatePrompt;
            managerequest.CVVPrompt = cvvPrompt;
            managerequest.ZipCodePrompt = zipPrompt;
            managerequest.EncryptionFlag = encryptionFlag;
            managerequest.KeySlot = keySlot;
            managerequest.PaddingChar = paddingChar;
            managerequest.TrackDataSentinel = trackDataSentinel;
            managerequest.ContinuousScreen = continuousScreen;
            managerequest.FallbackInsertEntryFlag = fallbackInsertEntryFlag;
            // For example, setMinAccountLength(12) packs "12" through valueOf, while
            // setMinAccountLength("12") alone packs the text "12". With neither call, the empty
            // text is packed rather than the default 10.
            managerequest.MINAccountLength =
                    Boolean.TRUE.equals(minAccountLengthSet) ? String.valueOf(minAccountLength) : this.minAccountLengthText;
            managerequest.MAXAccountLength =
                    Boolean.TRUE.equals(maxAccountLengthSet) ? String.valueOf(maxAccountLength) : this.maxAccountLengthText;
            // The configuration starts non-null and has no setter, so this guard normally passes
            // and all eight terminal values are copied.
            if (terminalConfiguration != null) {
                managerequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                managerequest.TransactionDate = terminalConfiguration.getTransactionDate();
                managerequest.TransactionTime = terminalConfiguration.getTransactionTime();
                managerequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                managerequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                managerequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                managerequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
                managerequest.TransactionCVMLimit = terminalConfiguration.getTransactionCVMLimit();
            }
            managerequest.TagList = tagList;
            // Resolved the same way as the account lengths: the int when it was set, otherwise the
            // raw text.
            managerequest.TimeOut =
                    Boolean.TRUE.equals(timeOutSet) ? String.valueOf(timeOut) : timeOutText;
            // ExtData joins three entries, AmountLine, ReportStatus and CardTypeBitmap, in that
            // order, each built by the inherited addExtDataField.
            managerequest.ExtData =
                    addExtDataField("AmountLine", amountLine)
                            +
                            addExtDataField("ReportStatus", reportStatus)
                            +
                            addExtDataField("CardTypeBitmap", cardTypeBitmap)
            ;
            managerequest.KSNFlag = ksnFlag;
            managerequest.CustomData = customData;
            managerequest.FallbackToManualEntryFlag = fallbackToManualEntryFlag;
            if (null != customMACInformation) {
                // The request's settings are copied field by field into ManageRequest's own
                // CustomMACInformation type.
                ManageRequest.CustomMACInformation mci = new ManageRequest.CustomMACInformation();
                mci.KeySlot = customMACInformation.getKeySlot();
                mci.KeyType = customMACInformation.getKeyType();
                mci.Data = customMACInformation.getData();
                mci.WorkMode = customMACInformation.getWorkMode();
                managerequest.CustomMACInformation = mci;
            }
            return managerequest;
        }
    }

    /**
     * Holds the card data that unpack copies from a ManageResponse. Fields with an initial value
     * start as "", and the rest stay null until unpack runs.
     */
    public static class InputAccountResponse extends BaseResponse<ManageResponse> {
        private String entryMode;
        private String track1Data;
        private String track2Data;
        private String track3Data;
        private String pan, maskedPan;
        private String barcodeType;
        private String barcodeData;
        private String ksn;
        private String encryptionTransmissionBlock;
        private String emvData = "";
        private String encryptedEmvTlvData = "";
        private String encryptedSensitiveTlvData = "";
        private String expiry = "", cvvCode = "", zipCode = "";

        private String cardholder = "";
        private String serviceCode = "";
        private String contactlessTransactionPath = "";
        private String authorizationResult = "";
        private String signatureFlag = "", onlinePinFlag = "";

        private String vasCode;
        private String[] vasData;
        private String ndefData;
        private String cvm = "";

        private String pinpadType = "";
        private String luhnValidationResult = "";
        private List<String> customEncryptedData = Collections.emptyList();
        private CustomMACInfo customMacInfo = new CustomMACInfo();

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

        public String getContactlessTransactionPath() {
            return contactlessTransactionPath;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getOnlinePINFlag() {
            return onlinePinFlag;
        }

        public String getMaskedPAN() {
            return this.maskedPan;
        }

        public String getBarcodeType() {
            return this.barcodeType;
        }

        public String getBarcodeData() {
            return this.barcodeData;
        }

        public String getEncryptionTransmissionBlock() {
            return this.encryptionTransmissionBlock;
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

        public String getVASCode() {
            return vasCode;
        }

        public String[] getVASData() {
            return vasData;
        }

        public String getNDEFData() {
            return ndefData;
        }

        public String getCvm() {
            return this.cvm;
        }

        public String getPinpadType() {
            return this.pinpadType;
        }

        public String getLuhnValidationResult() {
            return this.luhnValidationResult;
        }

        public List<String> getCustomEncryptedData() {
            return customEncryptedData;
        }

        public CustomMACInfo getCustomMACInfo() {
            return this.customMacInfo;
        }

        @Override
        public void unpack(ManageResponse response) {
            // A null response leaves every field unchanged, including the inherited result code
            // and text.
            if (response == null) return;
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
            // The three VAS values come from the nested VASResponseInfo object of the response.
            this.vasCode = response.VASResponseInfo.VASCode;
            this.vasData = response.VASResponseInfo.VASData;
            this.ndefData = response.VASResponseInfo.NDEFData;
            // CVM is not a field of its own in ManageResponse. It is read from ExtData under the
            // "CVM" key.
            this.cvm = POSLinkCommon.readFromExt(response.ExtData, "CVM");
            this.pinpadType = response.PinpadType;
            this.luhnValidationResult = response.LuhnValidationResult;
            this.customEncryptedData = response.CustomEncryptedData;
            // Writes into the existing CustomMACInfo instance, so a reference obtained earlier
            // from getCustomMACInfo shows the new values.
            customMacInfo.data = response.CustomMACInfo.Data;
            customMacInfo.ksn = response.CustomMACInfo.KSN;
        }

        /**
         * unpack fills the data and the KSN directly, and the public setters let callers overwrite
         * them.
         */
        public static class CustomMACInfo {
            private String data = "";
            private String ksn = "";

            public String getData() {
                return data;
            }

            public void setData(String data) {
                this.data = data;
            }

            public String getKSN() {
                return ksn;
            }

            public void setKSN(String ksn) {
                this.ksn = ksn;
            }
        }
    }

    @SuppressWarnings("unused")
    public static class InputAreaParams {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public String hint;
        public String strokeColor;
        public int strokeWidth;
        public int cornerRadius;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public byte[] leftImg;
        public int imgWidth;
        public int imgHeight;
    }

    @SuppressWarnings("WeakerAccess")
    public static class CustomMACInformation {
        private String keyType = "";
        private String workMode = "";
        private String keySlot = "";
        private String data = "";

        public String getKeyType() {
            return this.keyType;
        }
        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public String getWorkMode() {
            return this.workMode;
        }
        public void setWorkMode(String workMode) {
            this.workMode = workMode;
        }

        public String getKeySlot() {
            return this.keySlot;
        }
        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public String getData() {
            return this.data;
        }
        public void setData(String data) {
            this.data = data;
        }
    }

    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        cardEventListener = null;
        enterSecurityCallBack = null;
        processingMessageUpdateCallback = null;
    }
}
