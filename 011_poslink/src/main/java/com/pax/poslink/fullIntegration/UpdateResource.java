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

/**
 * Class used to update resources on the terminal.
 */
public class UpdateResource extends FullIntegrationBase {

    /**
     * Updates resources on the terminal.
     *
     * @param context     The application context.
     * @param request     The UpdateResourceRequest object.
     * @param commSetting The CommSetting object.
     * @return The UpdateResourceResponse object.
     */
    public static UpdateResourceResponse updateResource(Context context, UpdateResourceRequest request,
                                                        CommSetting commSetting) {
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(commSetting);
        poslink.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult result = poslink.ProcessTrans();
        UpdateResourceResponse response = new UpdateResourceResponse();
        response.setProcessTransResult(result);
        response.unpack(poslink.ManageResponse);
        return response;
    }

    /**
     * UpdateResourceRequest class.
     */
    public static class UpdateResourceRequest extends BaseRequest<ManageRequest> {
        private String fileType = "";
        private String timeout = "";
        private File file;

        /**
         * Sets the resource file.
         */
        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Sets the resource file type.
         * @param fileType File type
         */
        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        /**
         * Sets the timeout for the operation.
         * @param timeout timeout value
         */
        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        /**
         * Packs the request to ManageRequest
         *
         * @return ManageRequest object
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("UPDATERESOURCE");
            request.ImagePath = file.getAbsolutePath();
            request.FileType = fileType;
            request.TimeOut = timeout;
            return request;
        }
    }

    /**
     * UpdateResourceResponse class.
     */
    public static class UpdateResourceResponse extends BaseResponse<ManageResponse> {

        @Override
        protected void unpack(ManageResponse res) {
            if(res == null) {
                return;
            }
            this.resultCode = res.ResultCode;
            this.resultTxt = res.ResultTxt;
        }
    }
}
