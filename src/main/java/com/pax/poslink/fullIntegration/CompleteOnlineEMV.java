/*
 * Completes an EMV transaction on the terminal after online authorization. The request carries the
 * online authorization result, the response and authorization codes, the issuer authentication
 * data and two issuer scripts. completeOnlineEMV packs the request, runs one blocking ProcessTrans
 * on a new PosLink, and unpacks the ManageResponse. The terminal's authorization result, EMV data
 * and issuer script results come back in the response.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class CompleteOnlineEMV extends FullIntegrationBase {
    /**
     * Blocking. The transport status is kept separately via setProcessTransResult.
     */
    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, CompleteOnlineEMVRequest request, CommSetting commSetting) {
        // A new PosLink per call keeps concurrent completions from sharing connection state. init
        // runs after the request is attached and before the blocking ProcessTrans.
        PosLink pos = new PosLink(context);
        pos.SetCommSetting(commSetting);
        pos.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult result = pos.ProcessTrans();
        CompleteOnlineEMVResponse response = new CompleteOnlineEMVResponse();
        response.setProcessTransResult(result);
        response.unpack(pos.ManageResponse);
        return response;
    }

    /**
     * Every field defaults to "", so any value a caller does not set is still sent, as an empty
     * string.
     */
    public static class CompleteOnlineEMVRequest extends BaseRequest<ManageRequest> {
        public void setOnlineAuthorizationResult(String onlineAuthorizationResult) {
            this.onlineAuthorizationResult = onlineAuthorizationResult;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public void setIssuerAuthenticationData(String issuerAuthenticationData) {
            this.issuerAuthenticationData = issuerAuthenticationData;
        }

        public void setIssuerScript1(String issuerScript1) {
            this.issuerScript1 = issuerScript1;
        }

        public void setIssuerScript2(String issuerScript2) {
            this.issuerScript2 = issuerScript2;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        private String onlineAuthorizationResult = "";
        private String responseCode = "";
        private String authorizationCode = "";
        private String issuerAuthenticationData = "";
        private String issuerScript1 = "";
        private String issuerScript2 = "";
        private String tagList = "";
        private String continuousScreen = "";

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("COMPLETEONLINEEMV");
            request.OnlineAuthorizationResult = onlineAuthorizationResult;
            request.ResponseCode = responseCode;
            request.AuthorizationCode = authorizationCode;
            request.IssuerAuthenticationData = issuerAuthenticationData;
            request.IssuerScript1 = issuerScript1;
            request.IssuerScript2 = issuerScript2;
            request.TagList = tagList;
            request.ContinuousScreen = continuousScreen;
            return request;
        }
    }

    /**
     * Fields start as "" and stay that way when no ManageResponse arrives.
     */
    public static class CompleteOnlineEMVResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";
        private String emvData = "";
        private String issuerScriptResults = "";

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getIssuerScriptResults() {
            return issuerScriptResults;
        }

        @Override
        protected void unpack(ManageResponse response) {
            // A null response leaves resultCode and resultTxt as the base class holds them, so the
            // result set earlier is the only status the caller gets.
            if (response == null) {
                return;
            }
            resultCode = response.ResultCode;
            resultTxt = response.ResultTxt;
            authorizationResult = response.AuthorizationResult;
            emvData = response.EMVData;
            // Issuer script results have no field of their own in ManageResponse, so they are read
            // from ExtData under the key "IssuerScriptResults".
            issuerScriptResults = POSLinkCommon.readFromExt(response.ExtData, "IssuerScriptResults");
        }
    }
}
