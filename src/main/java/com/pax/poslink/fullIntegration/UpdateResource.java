/*
 * Uploads a resource file to the terminal in one blocking call. The request is packed into an
 * "UPDATERESOURCE" management request and sent over a new PosLink, and the result and response
 * code are copied into an UpdateResourceResponse.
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

    public static UpdateResourceResponse updateResource(Context context,
                                                        UpdateResourceRequest request, CommSetting commSetting) {
        // Runs on the calling thread and returns only after ProcessTrans finishes; each call
        // builds its own PosLink, so no link state is kept between calls.
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(commSetting);
        poslink.ManageRequest = request.pack();
        // init receives the same CommSetting that was just given to the link, and it runs after
        // the request is packed and just before the exchange.
        init(commSetting);
        ProcessTransResult ptr = poslink.ProcessTrans();

        UpdateResourceResponse response = new UpdateResourceResponse();
        response.setProcessTransResult(ptr);
        response.unpack(poslink.ManageResponse);
        return response;
    }

    public static class UpdateResourceRequest extends BaseRequest<ManageRequest> {
        private File file;
        private String fileType = "";
        private String timeout = "";

        public void setFile(File file) {
            this.file = file;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        /**
         * The file must be set before packing because its absolute path is read here; fileType and
         * timeout pass through as plain strings and stay empty unless set.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("UPDATERESOURCE");

            manageRequest.ImagePath = file.getAbsolutePath();
            manageRequest.FileType = fileType;
            manageRequest.TimeOut = timeout;
            return manageRequest;
        }
    }

    public static class UpdateResourceResponse extends BaseResponse<ManageResponse> {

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
