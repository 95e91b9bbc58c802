/*
 * Exposes the outcome of a text-box request, read from a ManageResponse in unpack: signature
 * status, pressed button number, signature file name and entered text.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowTextBoxResponse extends BaseResponse<ManageResponse> {

    /**
     * Signature status.
     */
    private String signStatus = "";

    /**
     * Number of the pressed button.
     */
    private String buttonNum = "";

    /**
     * Signature file name.
     */
    private String SigFileName = "";

    /**
     * Text input.
     */
    private String text = "";

    public String getSignStatus() {
        return signStatus;
    }

    public String getButtonNum() {
        return buttonNum;
    }

    public String getSigFileName() {
        return SigFileName;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void unpack(ManageResponse srcResponse) {
        // A null response leaves every field, including the inherited result code and text, at the
        // value it already had.
        if(srcResponse == null){
            return;
        }
        // resultCode and resultTxt are inherited fields. All values are copied directly, so a null
        // in the source becomes null here.
        this.resultCode = srcResponse.ResultCode;
        this.resultTxt = srcResponse.ResultTxt;
        this.signStatus = srcResponse.SignStatus;
        this.buttonNum = srcResponse.ButtonNum;
        this.SigFileName = srcResponse.SigFileName;
        this.text = srcResponse.Text;
    }
}
