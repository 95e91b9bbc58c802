/*
 * Sends an UPDATERESOURCE manage request that points the terminal at a local file and returns the
 * result synchronously. updateResource builds a new PosLink per call, packs the request into it,
 * calls init with the comm settings, runs ProcessTrans and unpacks ManageResponse into an
 * UpdateResourceResponse.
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

import java.io.File;

public class UpdateResource extends FullIntegrationBase {

    /*****************************************************************************************
                                                updateResource
     @ Function Name         : updateResource
     @ Function Description  : 发送更新资源指令
     @ Input                 : [context, request, commSetting]
     @ Output                : UpdateResourceResponse
     @ Return                : UpdateResourceResponse
     ******************************************************************************************/
    public static UpdateResourceResponse updateResource(Context context, UpdateResourceRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        // Runs after the request is attached and before ProcessTrans, on the caller's thread like
        // the rest of this method.
        init(commSetting);

        ProcessTransResult result = posLink.ProcessTrans();
        UpdateResourceResponse response = new UpdateResourceResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class UpdateResourceResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse unpackObj) {
            // With a null ManageResponse, only the ProcessTransResult set by the caller is kept;
            // resultCode and resultTxt are not assigned.
            if (unpackObj == null) return;

            this.resultCode = unpackObj.ResultCode;
            this.resultTxt = unpackObj.ResultTxt;
        }
    }


    public static class UpdateResourceRequest extends BaseRequest<ManageRequest> {

        /**
         * Has no default: pack calls file.getAbsolutePath(), so setFile must be called with a
         * non-null File before the request is sent.
         */
        private File file;
        private String fileType = "";
        /**
         * Sent as a string in TimeOut; the other text fields also default to empty strings.
         */
        private String timeout = "";
        private String targetDevice = "";


        public void setFile(File file) {
            this.file = file;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        public void setTargetDevice(String targetDevice) {
            this.targetDevice = targetDevice;
        }


        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("UPDATERESOURCE");
            // Only the absolute path is sent as ImagePath; the file contents are not read here.
            request.ImagePath = file.getAbsolutePath();
            request.FileType = fileType;
            request.TimeOut = timeout;
            request.TargetDevice = targetDevice;
            return request;
        }
    }
}
