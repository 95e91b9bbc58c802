/*
 * Collects the settings for a terminal text box through plain setters: title, text, up to three
 * buttons with colors and matching keys, hard keys, a signature pad, a barcode, text input and a
 * timeout. pack turns them into a ManageRequest. The setters store values as given without checks,
 * so null or malformed strings reach the ManageRequest unchanged. pack copies every field one to
 * one. A setting that was never set is therefore sent as an empty string, except the signature
 * save path, which stays null.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowTextBoxRequest extends BaseRequest<ManageRequest> {
    /**
     * Text box title.
     */
    private String title = "";

    /**
     * Text box content.
     */
    private String text = "";

    /**
     * Text box button1 content.
     */
    private String button1 = "";

    /**
     * Text box button1 color.
     */
    private String buttonColor1 = "";

    /**
     * Text box button2 content.
     */
    private String button2 = "";

    /**
     * Text box button2 color.
     */
    private String buttonColor2 = "";

    /**
     * Text box button3 content.
     */
    private String button3 = "";

    /**
     * Text box button3 color.
     */
    private String buttonColor3 = "";

    /* Matching keys */
    private String buttonKey1 = "";
    private String buttonKey2 = "";
    private String buttonKey3 = "";
    private String enableHardKey = "";
    private String hardKeyList = "";

    /**
     * Display signature pad.
     */
    private String signatureBox = "";

    /**
     * Signature save path
     */
    private String sigSavePath;

    /**
     * Timeout(second).
     */
    private String timeOut            = "";
    /**
     * Continuous display flag.
     */
    private String continuousScreen   = "";

    /**
     * Indicates the type of bar code to be generated.
     */
    private String barcodeType        = "";

    /**
     * Indicates the data set to be generated and displayed the message box.
     */
    private String barcodeData        = "";

    /**
     * Default of text.
     */
    private String inputText    = "";

    /**
     * Prompt when inputting text.
     */
    private String inputTextTitle = "";

    /**
     * Input type.
     */
    private String inputType = "";

    /**
     * minLength and maxLength are kept as strings, not numbers. pack passes them on without
     * checking that they are numeric or that min does not exceed max.
     */
    private String minLength = "";

    private String maxLength = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setButton1(String button1) {
        this.button1 = button1;
    }

    public void setButtonColor1(String buttonColor1) {
        this.buttonColor1 = buttonColor1;
    }

    public void setButton2(String button2) {
        this.button2 = button2;
    }

    public void setButtonColor2(String buttonColor2) {
        this.buttonColor2 = buttonColor2;
    }

    public void setButton3(String button3) {
        this.button3 = button3;
    }

    public void setButtonColor3(String buttonColor3) {
        this.buttonColor3 = buttonColor3;
    }

    /**
     * The timeout is a string of seconds. It is copied into ManageRequest.TimeOut as is, and an
     * empty string is sent as empty.
     */
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public void setButtonKey1(String buttonKey1) {
        this.buttonKey1 = buttonKey1;
    }

    public void setButtonKey2(String buttonKey2) {
        this.buttonKey2 = buttonKey2;
    }

    public void setButtonKey3(String buttonKey3) {
        this.buttonKey3 = buttonKey3;
    }

    /**
     * Like the other setters, this one stores the string as given and does not check its format
     * against hardKeyList or the button keys.
     */
    public void setEnableHardKey(String enableHardKey) {
        this.enableHardKey = enableHardKey;
    }

    public void setHardKeyList(String hardKeyList) {
        this.hardKeyList = hardKeyList;
    }

    public void setSignatureBox(String signatureBox) {
        this.signatureBox = signatureBox;
    }

    /**
     * sigSavePath starts as null rather than empty, so ManageRequest.SigSavePath is null unless
     * this is called.
     */
    public void setSigSavePath(String sigSavePath) {
        this.sigSavePath = sigSavePath;
    }

    public void setContinuousScreen(String continuousScreen) {
        this.continuousScreen = continuousScreen;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public void setInputTextTitle(String inputTextTitle) {
        this.inputTextTitle = inputTextTitle;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected ManageRequest pack() {
        // pack creates a new ManageRequest on each call, so two packed results never share state,
        // and later setter calls do not change a request that was already packed.
        ManageRequest manageRequest = new ManageRequest();
        // ParseTransType derives the transaction type from a fixed name, and no setter can change
        // it. Every request packed here is therefore a text-box request, whatever fields are set.
        manageRequest.TransType = manageRequest.ParseTransType("SHOWTEXTBOX");

        // Each assignment writes a separate ManageRequest field, so the order of these copies does
        // not affect the result.
        manageRequest.Title = title;
        manageRequest.Text = text;
        manageRequest.Button1 = button1;
        manageRequest.ButtonColor1 = buttonColor1;
        manageRequest.Button2 = button2;
        manageRequest.ButtonColor2 = buttonColor2;
        manageRequest.Button3 = button3;
        manageRequest.ButtonColor3 = buttonColor3;
        manageRequest.TimeOut = timeOut;

        manageRequest.ButtonKey1 = buttonKey1;
        manageRequest.ButtonKey2 = buttonKey2;
        manageRequest.ButtonKey3 = buttonKey3;
        manageRequest.EnableHardKey = enableHardKey;
        manageRequest.HardKeyList = hardKeyList;

        manageRequest.SignatureBox = signatureBox;
        manageRequest.SigSavePath = sigSavePath;

        manageRequest.ContinuousScreen = continuousScreen;
        manageRequest.BarcodeData = barcodeData;
        manageRequest.BarcodeType = barcodeType;
        manageRequest.InputTextTitle = inputTextTitle;
        manageRequest.InputText = inputText;
        manageRequest.InputType = inputType;
        // The camel-case length fields map onto the upper-case MINLength and MAXLength fields of
        // ManageRequest.
        manageRequest.MINLength = minLength;
        manageRequest.MAXLength = maxLength;

        return manageRequest;
    }
}
