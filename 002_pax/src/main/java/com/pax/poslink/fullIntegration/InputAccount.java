/*
 * Runs an account-input transaction against a PinPad. InputAccountRequest packs its settings into
 * a ManageRequest with the transaction type fixed to INPUTACCOUNTWITHEMV, and InputAccountResponse
 * copies the fields it needs back out of the ManageResponse. inputAccountWithEMV runs the exchange
 * on TaskExecutor. Over AIDL with a step callback, each PinPad state code is mapped to a step
 * object, and the caller answers each step through the handle methods on the shared singleton.
 * Those methods and the input-area methods act only on the state at the top of currentStateStack,
 * so a reply sent for another state is dropped. Listeners are stored on the singleton and read
 * through forwarding wrappers at event time, so they can be swapped or cleared while a transaction
 * runs.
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
import com.pax.poslink.aidl.step.AddedSecurityCharStep;
import com.pax.poslink.aidl.step.DeletedSecurityCharStep;
import com.pax.poslink.aidl.step.EnterCVVStep;
import com.pax.poslink.aidl.step.EnterExpiryStep;
import com.pax.poslink.aidl.step.EnterZipStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.InputAccountRemoveCardStep;
import com.pax.poslink.aidl.step.InputAccountStep;
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;
import com.pax.poslink.aidl.step.SelectLanguageStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lazily created singleton that holds the listeners the step wrappers forward to. Every static
 * entry point and handle method works through getInstance(), so concurrent transactions share one
 * set of listeners and one state stack.
 */
public class InputAccount extends FullIntegrationBase {

    /**
     * Caller-filled settings for one account-input request. Most fields default to an empty string
     * and are copied into the ManageRequest by pack. Timeout and the two account lengths each have
     * an int form and a text form, and a Boolean flag records whether the int setter was used.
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
        private String contactEMVEntryFlag = "";
        /**
         * The scanner and camera flags start at "0" rather than empty, so pack sends "0" for them
         * unless the caller changes them.
         */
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
         * Only used by pack and getMinAccountLength after setMinAccountLength(int) has set
         * minAccountLengthSet; otherwise both read minAccountLengthText.
         */
        private int minAccountLength = 10;
        private String minAccountLengthText = "";
        private int maxAccountLength = 19;
        private String maxAccountLengthText = "";
        private String paddingChar = "";
        /**
         * Starts at "1" rather than empty, so a TrackDataSentinel value is always sent unless the
         * caller overrides it.
         */
        private String trackDataSentinel = "1";
        private String continuousScreen = "";
        /**
         * Used only once timeOutSet is true; otherwise pack sends timeOutText, and getTimeOut
         * parses that text into this field.
         */
        private int timeOut;
        private String timeOutText = "";
        private String amountLine = "";
        private String cardTypeBitmap = "";
        private String tagList = "";
        private String enableLuhnCheck = "";
        /**
         * Created eagerly and has no setter, so callers fill in the EMV terminal values on the
         * object that getTerminalConfiguration returns.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        /**
         * These three flags are only ever set to true, never back to false. Once an int setter has
         * been called, that int value wins over any text set later on the same request.
         */
        private Boolean timeOutSet = false;
        private Boolean minAccountLengthSet = false;
        private Boolean maxAccountLengthSet = false;
        private String ksnFlag = "";
        private String reportStatus = "";

        public void setManualEntryFlag(String manualEntryFlag) {
            this.manualEntryFlag = manualEntryFlag;
        }

        public void setMagneticSwipeEntryFlag(String magneticSwipeEntryFlag) {
            this.magneticSwipeEntryFlag = magneticSwipeEntryFlag;
        }

        public void setContactEMVEntryFlag(String contactEMVEntryFlag) {
            this.contactEMVEntryFlag = contactEMVEntryFlag;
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

        public String getLaserScannerFlag() {
            return laserScannerFlag;
        }

        public void setLaserScannerFlag(String laserScannerFlag) {
            this.laserScannerFlag = laserScannerFlag;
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
         * Marks the int form as authoritative. For example, setTimeOut(60) followed by
         * setTimeOut("30") still makes pack send "60".
         */
        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            timeOutSet = true;
        }

        /**
         * Stores only the text form and leaves timeOutSet as it was, so this value is ignored if
         * the int overload was used earlier.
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

        public void setEnableLuhnCheck(String enableLuhnCheck) {
            this.enableLuhnCheck = enableLuhnCheck;
        }

        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        public String getContactEMVEntryFlag() {
            return contactEMVEntryFlag;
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

        public String getEnableLuhnCheck() {
            return enableLuhnCheck;
        }

        /**
         * Returns the int value when it was set directly. Otherwise it parses timeOutText on each
         * call and overwrites the cached int, without setting timeOutSet.
         */
        public int getTimeOut() {
            if (Boolean.TRUE.equals(timeOutSet)) {
                return timeOut;
            }
            timeOut = NumberUtils.parseInt(timeOutText);
            return timeOut;
        }

        public void setKeySLot(String value) {
            this.keySlot = value;
        }

        public void setMinAccountLength(int value) {
            this.minAccountLength = value;
            minAccountLengthSet = true;
        }

        public void setMinAccountLength(String value) {
            this.minAccountLengthText = value;
        }

        /**
         * Same rule as getTimeOut. The int set through setMinAccountLength(int) wins; otherwise
         * the text form is parsed and cached without setting the flag.
         */
        public int getMinAccountLength() {
            if (Boolean.TRUE.equals(minAccountLengthSet)) {
                return minAccountLength;
            }
            minAccountLength = NumberUtils.parseInt(minAccountLengthText);
            return minAccountLength;
        }

        /**
         * Same rule as getMinAccountLength, applied to the maximum length and its text form.
         */
        public int getMaxAccountLength() {
            if (Boolean.TRUE.equals(maxAccountLengthSet)) {
                return maxAccountLength;
            }
            maxAccountLength = NumberUtils.parseInt(maxAccountLengthText);
            return maxAccountLength;
        }

        public void setMaxAccountLength(int value) {
            this.maxAccountLength = value;
            maxAccountLengthSet = true;
        }

        public void setMaxAccountLength(String value) {
            this.maxAccountLengthText = value;
        }

        /**
         * Returns the live object that pack reads from, so changes made to it after this call
         * still reach the packed request.
         */
        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getAmount() {
            return this.amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public String getCashBackAmt() {
            return this.cashBackAmt;
        }

        public void setCVVPrompt(String value) {
            this.cvvPrompt = value;
        }

        public void setZipPrompt(String value) {
            this.zipPrompt = value;
        }

        public void setTagList(String value) {
            this.tagList = value;
        }

        public void setPaddingChar(String value) {
            this.paddingChar = value;
        }

        public void setTrackDataSentinel(String value) {
            this.trackDataSentinel = value;
        }

        public void setKsnFlag(String value) {
            this.ksnFlag = value;
        }

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        /**
         * Packs the request as a ManageRequest
         */
        @Override
        protected ManageRequest pack() {
            // Builds a new ManageRequest on every call, so one request object can be packed more
            // than once. The transaction type is always INPUTACCOUNTWITHEMV, whatever transType
            // holds.
            ManageRequest srcRequest = new ManageRequest();
            // EDC type and trans names are converted from the caller's strings by the
            // ManageRequest parse helpers; transType only sets Trans, not TransType.
            srcRequest.EDCType = srcRequest.ParseEDCType(edcType);
            srcRequest.Trans = srcRequest.ParseTrans(transType);
            srcRequest.TransType = srcRequest.ParseTransType("INPUTACCOUNTWITHEMV");

            srcRequest.Amount = amount;
            srcRequest.CashBackAmt = cashBackAmt;
            srcRequest.MagneticSwipeEntryFlag = magneticSwipeEntryFlag;
            srcRequest.ManualEntryFlag = manualEntryFlag;
            srcRequest.ContactEMVEntryFlag = contactEMVEntryFlag;
            srcRequest.ContactlessEntryFlag = contactlessEntryFlag;
            srcRequest.ContactEMVEntryFlag = contactEMVEntryFlag;
            srcRequest.FallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
            srcRequest.ScannerEntryFlag = laserScannerFlag;
            srcRequest.FrontCameraFlag = frontCameraFlag;
            srcRequest.RearCameraFlag = rearCameraFlag;
            srcRequest.ExpiryDatePrompt = expiryDatePrompt;
            srcRequest.CVVPrompt = cvvPrompt;
            srcRequest.ZipCodePrompt = zipPrompt;
            srcRequest.EncryptionFlag = encryptionFlag;
            srcRequest.KeySlot = keySlot;
            srcRequest.PaddingChar = paddingChar;
            srcRequest.TrackDataSentinel = trackDataSentinel;
            srcRequest.ContinuousScreen = continuousScreen;
            srcRequest.FallbackInsertEntryFlag = fallbackInsertEntryFlag;

            // Chooses the int form when its flag is set, otherwise the raw text. For example,
            // setMinAccountLength(12) sends "12", while only setMinAccountLength("8") sends "8".
            srcRequest.MINAccountLength = Boolean.TRUE.equals(minAccountLengthSet) ? String.valueOf(minAccountLength) : minAccountLengthText;
            srcRequest.MAXAccountLength = Boolean.TRUE.equals(maxAccountLengthSet) ? String.valueOf(maxAccountLength) : maxAccountLengthText;
            // The terminal configuration fields are copied only when the object is present; they
            // come from the embedded TerminalConfiguration rather than from this request's own
            // fields.
            if (terminalConfiguration != null) {
                srcRequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                srcRequest.TransactionDate = terminalConfiguration.getTransactionDate();
                srcRequest.TransactionTime = terminalConfiguration.getTransactionTime();
                srcRequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                srcRequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                srcRequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                srcRequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
                srcRequest.TransactionCVMLimit = terminalConfiguration.getTransactionCVMLimit();
            }
            srcRequest.TagList = tagList;
            // Same int-or-text choice as the account lengths. With only setTimeOut("300") called,
            // TimeOut is sent as "300".
            srcRequest.TimeOut = Boolean.TRUE.equals(timeOutSet) ? String.valueOf(timeOut) : timeOutText;

            // ExtData is built by joining three named fields with addExtDataField, in the order
            // AmountLine, ReportStatus, CardTypeBitmap.
            srcRequest.ExtData = addExtDataField("AmountLine", amountLine)
                                + addExtDataField("ReportStatus", reportStatus)
                                + addExtDataField("CardTypeBitmap", cardTypeBitmap);

            srcRequest.KSNFlag = ksnFlag;
            srcRequest.EnableLuhnCheck = enableLuhnCheck;
            return srcRequest;
        }
    }

    /**
     * Read-only result of an account-input transaction, filled from the ManageResponse by unpack.
     * The getters return whatever unpack copied, or the field defaults if unpack never ran.
     */
    public static class InputAccountResponse extends BaseResponse<ManageResponse> {

        private String entryMode;

        private String track1Data;
        private String track2Data;
        private String track3Data;
        private String pan;
        private String maskedPan;
        private String barcodeType;
        private String barcodeData;
        private String ksn;
        private String encryptionTransmissionBlock;
        /**
         * Unlike entryMode, the track data and the PAN, these strings start empty rather than null
         * until unpack assigns them.
         */
        private String emvData = "";
        private String expiryDate = "";

        private String cvvCode = "";
        private String zipCode = "";
        private String cardholder = "";
        private String serviceCode = "";
        private String encryptedEmvTlvData = "";
        private String encryptedSensitiveTlvData = "";
        private String contactlessTransactionPath = "";
        private String authorizationResult = "";
        private String signatureFlag = "";
        private String onlinePinFlag = "";
        private String vasCode;
        private String[] vasData;
        private String ndefData;
        private String cvm = "";
        private String pinpadType = "";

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
            return expiryDate;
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
            return cvm;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        /**
         * Unpacks the response from a ManageResponse
         */
        @Override
        public void unpack(ManageResponse srcResponse) {
            // With no source response nothing is copied, and every field keeps its default: null
            // or empty.
            if (srcResponse == null) {
                return;
            }
            // resultCode and resultTxt are inherited fields that carry the PinPad's outcome for
            // this request.
            resultCode = srcResponse.ResultCode;
            resultTxt = srcResponse.ResultTxt;
            entryMode = srcResponse.EntryMode;
            track1Data = srcResponse.Track1Data;
            track2Data = srcResponse.Track2Data;
            track3Data = srcResponse.Track3Data;
            pan = srcResponse.PAN;
            maskedPan = srcResponse.MaskedPAN;
            barcodeType = srcResponse.BarcodeType;
            barcodeData = srcResponse.BarcodeData;
            ksn = srcResponse.KSN;
            encryptionTransmissionBlock = srcResponse.EncryptionTransmissionBlock;
            contactlessTransactionPath = srcResponse.ContactlessTransactionPath;
            authorizationResult = srcResponse.AuthorizationResult;
            signatureFlag = srcResponse.SignatureFlag;
            onlinePinFlag = srcResponse.OnlinePINFlag;
            emvData = srcResponse.EMVData;
            encryptedEmvTlvData = srcResponse.EncryptedEMVTLVData;
            encryptedSensitiveTlvData = srcResponse.EncryptedSensitiveTLVData;
            expiryDate = srcResponse.ExpiryDate;
            cardholder = srcResponse.CardHolderName;
            serviceCode = srcResponse.ServiceCode;
            cvvCode = srcResponse.CVVCode;
            zipCode = srcResponse.ZipCode;
            // The VAS code, the VAS data array and the NDEF data come from the nested
            // VASResponseInfo object rather than from top-level response fields.
            vasCode = srcResponse.VASResponseInfo.VASCode;
            vasData = srcResponse.VASResponseInfo.VASData;
            ndefData = srcResponse.VASResponseInfo.NDEFData;
            // CVM has no field of its own in ManageResponse; it is read from ExtData under the key
            // "CVM".
            cvm = POSLinkCommon.readFromExt(srcResponse.ExtData, "CVM");
            pinpadType = srcResponse.PinpadType;
        }
    }

    /**
     * Events a caller implements to be told which PinPad step is active. It is passed to
     * communicateWithCallback only on the AIDL path; the caller then answers each step with the
     * matching handle method.
     */
    public interface InputAccountCallback extends BaseAIDLCallback {
        void onInputAccountStart();
        void onEnterExpiryDate();
        void onEnterZip();
        void onEnterCVV();
        void onSelectEMVApp(List<String> appNames);
        void onProcessing(String code, String msg);
        void onWarnRemoveCard();
    }

    /**
     * Adds a default language-step handler, so implementers of InputAccountCallback do not have to
     * answer that step themselves.
     */
    public static abstract class InputAccountCallbackCompat implements InputAccountCallback {

        /**
         * Answers the language step immediately with an empty value and ignores both success and
         * failure. The languages argument is not used.
         */
        public void onSelectLanguage(final String languages) {
            getInstance().handleSelectLanguage(new CurrentStepCallback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFail(String code, String msg) {}
            });
        }
    }

    private static InputAccount instance;
    /**
     * These listeners are set by handleInputAccount, sendInputArea and handleProcessing, read
     * through the wrappers in buildStateStepMap, and cleared by unregisterAll.
     */
    private CardEventListener cardEventListener;
    private EnterSecurityCallBack enterSecurityCallBack;
    private ProcessingMessageUpdateCallback processingMessageUpdateCallback;
    /**
     * Set only by setReportStatusListener and read when the PinPad reports a status on the
     * non-AIDL path.
     */
    private ReportStatusListener reportStatusListener;

    /**
     * Synchronized so that threads racing on first use still share one instance.
     */
    public static synchronized InputAccount getInstance() {
        if (instance == null) {
            instance = new InputAccount();
        }
        return instance;
    }

    /**
     * Starts the transaction on a TaskExecutor thread and returns at once; results arrive through
     * posLinkCallback. request.pack() runs on the worker thread, so changes made to the request
     * before the task runs are still included.
     */
    public static void inputAccountWithEMV(final Context context, final InputAccountRequest request,
                                           final CommSetting commSetting,
                                           final BasePOSLinkCallback<InputAccountResponse> posLinkCallback,
                                           final InputAccountCallback inputAccountCallback) {
        // The container is created and initialised before either branch, and both communicate
        // paths receive it.
        final IOneStep.HandlerRunnerContainer handlerRunnerContainer = new IOneStep.HandlerRunnerContainer();
        handlerRunnerContainer.init();
        // Called once the link is connected. It runs ProcessTrans, which performs the exchange,
        // and then unpacks the link's ManageResponse into a new InputAccountResponse that also
        // carries the ProcessTransResult.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult result = posLink.ProcessTrans();
                InputAccountResponse response = new InputAccountResponse();
                response.setProcessTransResult(result);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        // Step-by-step driving needs both an AIDL connection and a step callback. With any other
        // connection type, or with a null callback, the plain path below is used.
        if (inputAccountCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A new state-to-step map is built for each transaction, while the listeners
                    // it forwards to stay on the singleton.
                    InputAccount.getInstance().communicateWithCallback(context, request.pack(), commSetting,
                            posLinkCallback, inputAccountCallback, handlerRunnerContainer,
                            InputAccount.getInstance().buildStateStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    InputAccount.getInstance().communicateWithoutCallback(context, request.pack(), commSetting,
                            posLinkCallback, handlerRunnerContainer, finishCallback,
                            new AbstractPosLink.ReportStatusListener() {
                                @Override
                                public void onReportStatus(int status) {
                                    if (InputAccount.getInstance().reportStatusListener != null) {
                                        InputAccount.getInstance().reportStatusListener.onReportStatus(status);
                                    }
                                }
                            });
                }
            });
        }
    }

    public interface EnterSecurityCallBack extends BaseEnterSecurityCallback { }

    /**
     * Receives card events raised by the INPUT_ACCOUNT step; it is registered through
     * handleInputAccount.
     */
    public interface CardEventListener {
        void onEvent(String event);
    }

    /**
     * Result of a handleInputCardNum call. onSuccess receives the value2 field of the step's reply
     * data.
     */
    public interface InputCardNumCallback {
        void onSuccess(String value);
        void onFail(String error, String msg);
    }

    public interface ProcessingMessageUpdateCallback {
        /**
         * Called when the PinPad reports a processing message.
         * @param code Message code
         * @param msg Message text
         */
        void onUpdate(String code, String msg);
    }

    /**
     * Receives status reports from the PinPad.
     */
    public interface ReportStatusListener {
        /**
         * @param status report status
         */
        void onReportStatus(int status);
    }

    /**
     * Abort transaction
     * @return true if abort allowed
     */
    public boolean abort(){
        // While a step is active, the abort goes to that step as a result with code -3, but only
        // if the step allows a send-back. With no active step, the whole PosLink transaction is
        // cancelled instead. Returns false when neither route is available.
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo state = currentStateStack.peek();
            if (messageSender != null && state.canSendBack()) {
                // result code -3 signals an abort
                messageSender.send(state.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<Void>(-3, null)));
                return true;
            } else {
                return false;
            }
        } else {
            // Also returns false when no step is active and no link has been created yet, so
            // nothing is cancelled.
            if (posLink != null) {
                posLink.CancelTrans();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Send the draw amount area to PinPad
     * @param width width of the area
     * @param height height of the area
     * @param offsetX start point x of the area
     * @param offsetY start point y of the area
     * @return true: support
     */
    public boolean sendInputArea(int width, int height, int offsetX, int offsetY) {
        // Needs an active step that accepts an input area; otherwise returns false without
        // sending. The packed JSON includes the current state code along with the rectangle.
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo state = currentStateStack.peek();
        if (messageSender != null && state.canSendArea()) {
            return messageSender.sendInputArea(state.getState(), RequestPacker.packInputAreaJson(offsetX, offsetY,
                    width, height, state.getState()));
        } else {
            return false;
        }
    }

    /** InputAreaParams used to send the draw amount area to PinPad.
     */
    public static class InputAreaParams {
        /**
         * Start point x of the draw area
         */
        public int offsetX;
        /**
         * Start point y of the draw area
         */
        public int offsetY;
        /**
         * Width of the draw amount area
         */
        public int width;
        /**
         * Height of the draw amount area
         */
        public int height;
        /**
         * left padding of the amount text, default is zero
         */
        public int paddingLeft;
        /**
         * right padding of the amount text, default is zero
         */
        public int paddingRight;
        /**
         * top padding of the amount text, default is zero
         */
        public int paddingTop;
        /**
         * bottom padding of the amount text, default is zero
         */
        public int paddingBottom;

        /**
         * Corner radius of the draw amount area
         */
        public int cornerRadius;
        /**
         * Stroke width of the draw amount area
         */
        public int strokeWidth;
        /**
         * Stroke color of the draw amount area
         */
        public String strokeColor;

        /**
         * Bitmap of the left img to display
         */
        public byte[] leftImg;
        /**
         * Width of the left img
         */
        public int imgWidth;
        /**
         * Height of the left img
         */
        public int imgHeight;

        /**
         * Hint text of the draw amount area
         */
        public String hint;
    }

    /**
     * Send the draw amount area to PinPad.
     * @param inputAreaParams area parameters
     * @param enterSecurityCallBack notified when a security character is added or deleted
     * @return true: successfully called
     * @see #hideInputArea() as well
     * @see #resumeInputArea() as well
     */
    public boolean sendInputArea(InputAreaParams inputAreaParams, EnterSecurityCallBack enterSecurityCallBack) {
        // The security-character callback is stored before the send and stays stored even if the
        // send returns false.
        this.enterSecurityCallBack = enterSecurityCallBack;
        return sendInputArea(inputAreaParams);
    }

    /**
     * Send the draw amount area to PinPad.
     * @param inputAreaParams area parameters
     * @return true: successfully called
     * @see #hideInputArea() as well
     * @see #resumeInputArea() as well
     */
    public boolean sendInputArea(InputAreaParams inputAreaParams) {
        // Same gate as the rectangle overload, but the whole parameter object is packed, which
        // adds padding, border, image and hint.
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo state = currentStateStack.peek();
        if (messageSender != null && state.canSendArea()) {
            return messageSender.sendInputArea(state.getState(), RequestPacker.packInputAreaJson(
                    inputAreaParams, state.getState()));
        } else {
            return false;
        }
    }

    /**
     * Hides the input area on the PinPad.
     * @see #sendInputArea(InputAreaParams) as well
     * @see #resumeInputArea() as well
     * @return true: successfully called
     */
    public boolean hideInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo state = currentStateStack.peek();
        // Hiding also needs a PinPad that reports a version code above zero. The method returns
        // true once the message is handed to sendToState, which has no result of its own.
        if (messageSender != null && state.canSendArea() && messageSender.getVersionCode() > 0) {
            sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, "HIDE_FLOATVIEW")), state.getState());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the input area on the PinPad again.
     *
     * @see #sendInputArea(InputAreaParams) as well
     * @see #hideInputArea() as well
     * @return true: successfully called
     */
    public boolean resumeInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        // Mirrors hideInputArea, with RESUME_FLOATVIEW as the command value.
        IOneStep.CurrentStateInfo state = currentStateStack.peek();
        if (messageSender != null && state.canSendArea() && messageSender.getVersionCode() > 0) {
            sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, "RESUME_FLOATVIEW")), state.getState());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers the step callback before sending, so the reply can find it. The card number goes
     * out as a result with code 0 and is dropped unless INPUT_ACCOUNT is the current state.
     */
    public void handleInputCardNum(String cardNum, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, cardNum)), "INPUT_ACCOUNT");
    }

    /**
     * Send card number to PinPad
     * @param cardNum card number
     * @param inputCardNumCallback input card number callback
     * @see #handleInputAccount(CurrentStepCallback, CardEventListener)
     */
    public void handleInputCardNum(String cardNum, final InputCardNumCallback inputCardNumCallback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        // A callback that can receive the reply data. It forwards the value2 field, which
        // org.json's optString returns as an empty string when absent. The no-argument onSuccess
        // does nothing.
        setCurrentStepCallback("INPUT_ACCOUNT", new FatCurrentStepCallback() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                String result = dataObj.optString("value2");
                inputCardNumCallback.onSuccess(result);
            }

            @Override
            public void onSuccess() { }

            @Override
            public void onFail(String code, String msg) {
                inputCardNumCallback.onFail(code, msg);
            }
        });
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, cardNum)), "INPUT_ACCOUNT");
    }

    /**
     * Sends nothing to the PinPad. It only registers the step callback and the card event listener
     * for INPUT_ACCOUNT; a card number typed by the caller is sent separately with
     * handleInputCardNum.
     */
    public void handleInputAccount(CurrentStepCallback currentStepCallback, CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
        LogStaticWrapper.getLog().v("handleInputAccount");
        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
    }

    /**
     * Like the other handlers, the callback is registered even when the zip is dropped because
     * ZIP_CODE is not the current state.
     */
    public void handleInputZip(String zip, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputZip");
        setCurrentStepCallback("ZIP_CODE", currentStepCallback);
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, zip)), "ZIP_CODE");
    }

    /**
     * Only registers a callback; the remove-card step expects no value from the caller.
     */
    public void handleWarnRemoveCard(CurrentStepCallback currentStepCallback) {
        setCurrentStepCallback("WARN_REMOVE_CARD", currentStepCallback);
    }

    /**
     * Sends the CVV as a result with code 0 to the VCODE state.
     */
    public void handleInputCVV(String cvv, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputCVV");
        setCurrentStepCallback("VCODE", currentStepCallback);
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, cvv)), "VCODE");
    }

    /**
     * Notify pinpad don't need enter CVV, use bypass mode
     * @param currentStepCallback callback of the CVV step
     * @return true if the bypass was sent to pinpad
     */
    public boolean skipInputCVV(CurrentStepCallback currentStepCallback) {
        // The callback is registered before the version check, so it stays registered even when
        // the method returns false and no bypass is sent.
        LogStaticWrapper.getLog().v("skipInputCVV");
        setCurrentStepCallback("VCODE", currentStepCallback);
        if (messageSender != null && messageSender.getVersionCode() > 0) {
            sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "BY_PASS")), "VCODE");
            return true;
        }
        return false;
    }

    /**
     * Checking if pinpad support skip the input CVV.
     * @return true if supported
     */
    public boolean isSupportSkipInputCVV() {
        // Uses the same condition skipInputCVV checks before sending the bypass value.
        return messageSender != null && messageSender.getVersionCode() > 0;
    }

    /**
     * Sends the entered expiry text as a result with code 0 to the EXP_DATE state.
     */
    public void handleInputExpiry(String value, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputExpiry");
        setCurrentStepCallback("EXP_DATE", currentStepCallback);
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, value)), "EXP_DATE");
    }

    /**
     * The value sent is the caller's chosen application, passed through unchanged to the
     * CHOOSE_EMV_APP state.
     */
    public void handleSelectEMVApp(String value, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", currentStepCallback);
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, value)), "CHOOSE_EMV_APP");
    }

    /**
     * Nothing is sent. It only stores the message listener that the STATE_PROCESSING step wrapper
     * forwards to, and registers the step callback.
     */
    public void handleProcessing(ProcessingMessageUpdateCallback processingMessageUpdateCallback,
                                 CurrentStepCallback currentStepCallback) {
        this.processingMessageUpdateCallback = processingMessageUpdateCallback;
        LogStaticWrapper.getLog().v("handleProcessing");
        setCurrentStepCallback("STATE_PROCESSING", currentStepCallback);
    }

    /**
     * Method to select the language after call the inputAccountWithEMV.
     * @param currentStepCallback callback of the language step
     */
    public void handleSelectLanguage(CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", currentStepCallback);
        // Answers the language step with an empty value.
        sendToState(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "")), "CHOOSE_LANGUAGE");
    }

    /**
     * Set ReportStatusListener to listen to PinPad status reports
     * @param listener report status Listener
     */
    public void setReportStatusListener(ReportStatusListener listener) {
        this.reportStatusListener = listener;
    }

    /**
     * Clears the three per-transaction listeners after the base class cleanup.
     * reportStatusListener is not cleared, so it carries over to later transactions until it is
     * replaced.
     */
    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        cardEventListener = null;
        enterSecurityCallBack = null;
        processingMessageUpdateCallback = null;
    }

    /**
     * Maps each PinPad state code to the step object that handles it; the keys are the same codes
     * the handle methods register and send to. Steps that raise events get anonymous wrappers that
     * read the singleton's current listener and skip the call when it is null.
     */
    private Map<String, IOneStep> buildStateStepMap() {
        return new HashMap<String, IOneStep>() {{
            put("INPUT_ACCOUNT", new InputAccountStep(new CardEventListener() {
                @Override
                public void onEvent(String event) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(event);
                    }
                }
            }));
            put("EXP_DATE", new EnterExpiryStep());
            put("ZIP_CODE", new EnterZipStep());
            put("VCODE", new EnterCVVStep());
            put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
            put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
            put("STATE_PROCESSING", new ProcessingStep(new ProcessingMessageUpdateCallback() {
                @Override
                public void onUpdate(String code, String message) {
                    if (processingMessageUpdateCallback != null) {
                        processingMessageUpdateCallback.onUpdate(code, message);
                    }
                }
            }));
            put("CHOOSE_LANGUAGE", new SelectLanguageStep());

            // The add and delete security-character steps share the one enterSecurityCallBack, and
            // each wrapper forwards only its own event and ignores the other.
            put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onAddedSecurityCharacter() {
                    if (enterSecurityCallBack != null) {
                        enterSecurityCallBack.onAddedSecurityCharacter();
                    }
                }

                @Override
                public void onDeletedSecurityCharacter() { }
            }));

            put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onAddedSecurityCharacter() { }

                @Override
                public void onDeletedSecurityCharacter() {
                    if (enterSecurityCallBack != null) {
                        enterSecurityCallBack.onDeletedSecurityCharacter();
                    }
                }
            }));
        }};
    }

    /**
     * Delivers a reply only to the state at the top of the stack. For example, calling
     * handleInputZip while VCODE is on top sends nothing, though the ZIP_CODE callback has already
     * been registered.
     */
    private void sendToState(String value, String stateCode) {
        if (currentStateStack.isEmpty()) {
            return;
        }
        IOneStep.CurrentStateInfo state = currentStateStack.peek();
        if (stateCode.equals(state.getState())) {
            messageSender.send(stateCode, value);
        }
    }
}
