/*
 * Runs the device initialization transaction and returns its results. init builds a PosLink with
 * the given comm settings and attaches a ManageRequest whose TransType is parsed from "INIT". It
 * then calls FullIntegrationBase.init with the same settings and runs ProcessTrans. InitResponse
 * keeps the process result and copies fields from the ManageResponse left on the PosLink, reading
 * AppName and AppVersion out of its ExtData.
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

public class Init extends FullIntegrationBase {
    /**
     * The device initializes
     *
     * @param context     context.
     * @param commSetting comm settings, should consistent with the settings in the device.
     * @return init response object.
     */
    public static InitResponse init(Context context, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("INIT");
        posLink.ManageRequest = manageRequest;

        // Runs after the request is attached and before ProcessTrans, with the same comm settings
        // given to the PosLink.
        FullIntegrationBase.init(commSetting);
        ProcessTransResult processTransResult = posLink.ProcessTrans();
        InitResponse initResponse = new InitResponse();
        // The process result is set before unpack, so the caller still gets it when ManageResponse
        // is null.
        initResponse.setProcessTransResult(processTransResult);
        initResponse.unpack(posLink.ManageResponse);
        return initResponse;
    }


    public static class InitResponse extends BaseResponse<ManageResponse> {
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
        private String hardwareConfigurationBitmap = "";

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

        public String getHardwareConfigurationBitmap() {
            return hardwareConfigurationBitmap;
        }

        @Override
        protected void unpack(ManageResponse response) {
            // On a null response, resultCode and resultTxt keep their inherited values and every
            // other field stays an empty string.
            if (null == response) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            // Direct copies replace the "" defaults, so a null field on the response becomes null
            // here.
            this.sn = response.SN;
            this.modelName = response.ModelName;
            this.osVersion = response.OSVersion;
            this.macAddress = response.MacAddress;
            this.linesPerScreen = response.LinesPerScreen;
            this.charsPerLine = response.CharsPerLine;
            // These two values are looked up by key name in ExtData and are not direct response
            // fields.
            this.appName = POSLinkCommon.readFromExt(response.ExtData, "AppName");
            this.appVersion = POSLinkCommon.readFromExt(response.ExtData, "AppVersion");
            this.wifiMac = response.WifiMac;
            this.touchscreen = response.Touchscreen;
            this.hardwareConfigurationBitmap = response.HardwareConfigurationBitmap;
        }
    }

}
