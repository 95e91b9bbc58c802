package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

/**
 * A custom form command (D00 to D06), chosen by its TransType name: "GET FORM LIST",
 * "GET VAR LIST", "SET VAR LIST" or "RUN FORM".
 */
public class CustomFormRequest extends BaseRequest<CustomFormRequest> {
    public String TransType = "";
    public String FormType = "";
    public String VarNameList = "";
    public String VarList = "";
    public String FormName = "";
    public String TimeOut = "";
    public String ContinuousScreen = "";

    /**
     * pack does no conversion here. It returns this with every field as the caller set it.
     */
    @Override
    protected CustomFormRequest pack() {
        return this;
    }
}
