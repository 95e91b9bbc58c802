/*
 * Reads or writes terminal variables through blocking management exchanges. Each public method
 * packs its request into a ManageRequest and sends it over a new PosLink built from the given
 * CommSetting. It then unpacks the ManageResponse into a typed response alongside the
 * ProcessTransResult. A request carries up to five variables in numbered slots, with the
 * unnumbered slot first.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class Variable extends FullIntegrationBase {

    /**
     * Blocks the calling thread until ProcessTrans returns; init runs with the same CommSetting
     * after packing and before the exchange, the same order that setVariable uses.
     */
    public static GetVariableResponse getVariable(Context context,
                                                  final GetVariableRequest request, CommSetting commSetting) {
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(commSetting);
        poslink.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult ptr = poslink.ProcessTrans();

        // The ProcessTransResult is set first, so it is kept even when unpack returns early on a
        // null ManageResponse.
        GetVariableResponse response = new GetVariableResponse();
        response.setProcessTransResult(ptr);
        response.unpack(poslink.ManageResponse);
        return response;
    }

    /**
     * Follows the same steps as getVariable with "SETVAR" in place of "GETVAR"; the response
     * carries only the result code and text.
     */
    public static SetVariableResponse setVariable(Context context,
                                                  final SetVariableRequest request, CommSetting commSetting) {
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(commSetting);
        poslink.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult ptr = poslink.ProcessTrans();

        SetVariableResponse response = new SetVariableResponse();
        response.setProcessTransResult(ptr);
        response.unpack(poslink.ManageResponse);
        return response;
    }

    /**
     * Names a set of variables to read; any slot left at its empty-string default is still copied
     * into the request.
     */
    public static class GetVariableRequest extends
            BaseRequest<ManageRequest> {
        /**
         * variableName is the first slot, and variableName1 through variableName4 are the four
         * numbered slots after it.
         */
        private String variableName = "";
        private String variableName1 = "";
        private String variableName2 = "";
        private String variableName3 = "";
        private String variableName4 = "";
        /**
         * Kept as text and converted only in pack through ManageRequest.ParseEDCType; it starts as
         * the empty string.
         */
        private String edcType = "";

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public String getEdcType() {
            return edcType;
        }

        /**
         * Copies the five names one-to-one into VarName through VarName4, next to the trans type
         * and the parsed EDC type.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("GETVAR");
            manageRequest.EDCType = manageRequest.ParseEDCType(edcType);

            manageRequest.VarName = variableName;
            manageRequest.VarName1 = variableName1;
            manageRequest.VarName2 = variableName2;
            manageRequest.VarName3 = variableName3;
            manageRequest.VarName4 = variableName4;
            return manageRequest;
        }

    }

    /**
     * Each value field starts empty and is replaced from the ManageResponse field with the same
     * number, VarValue through VarValue4.
     */
    public static class GetVariableResponse extends
            BaseResponse<ManageResponse> {
        private String variableValue = "";
        private String variableValue1 = "";
        private String variableValue2 = "";
        private String variableValue3 = "";
        private String variableValue4 = "";

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        /**
         * A null response leaves all five values empty and the inherited result fields unchanged;
         * otherwise every field is overwritten, so a value becomes null wherever its response
         * field is null.
         */
        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.variableValue = response.VarValue;
            this.variableValue1 = response.VarValue1;
            this.variableValue2 = response.VarValue2;
            this.variableValue3 = response.VarValue3;
            this.variableValue4 = response.VarValue4;
        }
    }

    /**
     * Holds pairs of a name and a value in five numbered slots, plus an EDC type; all fields start
     * as empty strings, and pack sends every slot whether it was set or not.
     */
    public static class SetVariableRequest extends
            BaseRequest<ManageRequest> {
        private String edcType = "";
        private String variableName = "";
        private String variableValue = "";
        private String variableName1 = "";
        private String variableValue1 = "";
        private String variableName2 = "";
        private String variableValue2 = "";
        private String variableName3 = "";
        private String variableValue3 = "";
        private String variableName4 = "";
        private String variableValue4 = "";

        /**
         * Setters store the argument as given, so passing null replaces the empty-string default
         * with null, which pack then copies into the request.
         */
        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableValue(String variableValue) {
            this.variableValue = variableValue;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableValue1(String variableValue1) {
            this.variableValue1 = variableValue1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableValue2(String variableValue2) {
            this.variableValue2 = variableValue2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableValue3(String variableValue3) {
            this.variableValue3 = variableValue3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        public void setVariableValue4(String variableValue4) {
            this.variableValue4 = variableValue4;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public String getEdcType() {
            return edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        /**
         * Example: if only setVariableName("A") and setVariableValue("1") are called, VarName and
         * VarValue carry "A" and "1", while VarName1 to VarName4 and their values are sent as
         * empty strings.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("SETVAR");
            manageRequest.EDCType = manageRequest.ParseEDCType(edcType);

            manageRequest.VarName = variableName;
            manageRequest.VarValue = variableValue;
            manageRequest.VarName1 = variableName1;
            manageRequest.VarValue1 = variableValue1;
            manageRequest.VarName2 = variableName2;
            manageRequest.VarValue2 = variableValue2;
            manageRequest.VarName3 = variableName3;
            manageRequest.VarValue3 = variableValue3;
            manageRequest.VarName4 = variableName4;
            manageRequest.VarValue4 = variableValue4;
            return manageRequest;
        }

    }

    /**
     * Only the result code and text are read back; a null response leaves them untouched.
     */
    public static class SetVariableResponse extends
            BaseResponse<ManageResponse> {

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
        }
    }
}
