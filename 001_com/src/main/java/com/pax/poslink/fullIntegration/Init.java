/*
 * Runs the INIT management transaction against the terminal and collects the device details it
 * returns. The static init method builds a PosLink with the caller's settings and attaches a
 * ManageRequest of type INIT. It turns on the full-integration command flag when the link type is
 * AIDL, then runs ProcessTrans on the calling thread and waits for its result. InitResponse copies
 * the result code, text and device fields out of the ManageResponse, and reads the app name and
 * version from its ExtData tags.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseResponse;

/**
 * Full integration for the INIT transaction
 */
public class Init extends FullIntegrationBase {

    /**
     * The type Init response.
     */
    public static class InitResponse extends BaseResponse<ManageResponse> {
        /**
         * Every field starts as an empty string, so each getter returns "" when unpack got a null
         * ManageResponse; otherwise it holds whatever the response field held.
         */
        private String sn = "";
        private String modelName = "";
        private String osVersion = "";
        private String macAddress = "";
        private String linesPerScreen = "";
        private String charsPerLine = "";
        private String appName = "";
        private String appVersion = "";
        private String wifiMac = "";
        private String touchscreen = "";

        public String getSn() {
            return sn;
        }

        public String getModelName() {
            return modelName;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getLinesPerScreen() {
            return linesPerScreen;
        }

        public String getCharsPerLine() {
            return charsPerLine;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getWifiMac() {
            return wifiMac;
        }

        public String getTouchscreen() {
            return touchscreen;
        }

        @Override
        protected void unpack(ManageResponse manageResponse) {
            // A null response leaves resultCode, resultTxt and every field untouched, so the
            // ProcessTransResult set before unpack is the only outcome the caller sees.
            if (manageResponse == null) {
                return;
            }

            resultCode = manageResponse.ResultCode;
            resultTxt = manageResponse.ResultTxt;
            sn = manageResponse.SN;
            modelName = manageResponse.ModelName;
            osVersion = manageResponse.OSVersion;
            macAddress = manageResponse.MacAddress;
            linesPerScreen = manageResponse.LinesPerScreen;
            charsPerLine = manageResponse.CharsPerLine;
            String extData = manageResponse.ExtData;
            // App name and version are not top-level response fields; they come from the AppName
            // and AppVersion tags inside the ExtData string.
            appName = POSLinkCommon.readFromExt(extData, "AppName");
            appVersion = POSLinkCommon.readFromExt(extData, "AppVersion");
            wifiMac = manageResponse.WifiMac;
            touchscreen = manageResponse.Touchscreen;
        }
    }

    /**
     * Sends an INIT request to the terminal.
     *
     * @param context     the context
     * @param commSetting the comm setting
     * @return the init response
     */
    public static InitResponse init(Context context, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("INIT");
        posLink.ManageRequest = request;

        // call init
        FullIntegrationBase.init(commSetting);
        // The full-integration flag is set just before this call and is not cleared here, so it
        // stays on for later calls until reset runs.
        ProcessTransResult processTransResult = posLink.ProcessTrans();

        InitResponse initResponse = new InitResponse();
        initResponse.setProcessTransResult(processTransResult);
        initResponse.unpack(posLink.ManageResponse);
        return initResponse;
    }
}
