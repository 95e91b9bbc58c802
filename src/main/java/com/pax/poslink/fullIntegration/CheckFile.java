/*
 * Sends a CHECKFILE request naming a file and reads back the checksum the terminal reports for it,
 * synchronously on the caller's thread.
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

public class CheckFile extends FullIntegrationBase {
    /**
     * Blocking call that performs network or IPC I/O, so keep it off the main thread.
     */
    public static CheckFileResponse checkFile(Context context, CheckFileRequest request, CommSetting commSetting) {
        // Each call builds its own PosLink, so calls share no connection state. The request is
        // attached and init runs before ProcessTrans.
        PosLink pos = new PosLink(context);
        pos.SetCommSetting(commSetting);
        pos.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult result = pos.ProcessTrans();
        // The transport result is recorded before unpack. If no ManageResponse comes back, the
        // checksum stays "" and the transport result shows the failure.
        CheckFileResponse response = new CheckFileResponse();
        response.setProcessTransResult(result);
        response.unpack(pos.ManageResponse);
        return response;
    }

    public static class CheckFileRequest extends BaseRequest<ManageRequest> {

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * If it is left unset, an empty file name is sent.
         */
        private String fileName = "";

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("CHECKFILE");
            request.FileName = fileName;
            return request;
        }
    }

    public static class CheckFileResponse extends BaseResponse<ManageResponse> {
        private String checksum = "";

        public String getChecksum() {
            return checksum;
        }

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            resultCode = response.ResultCode;
            resultTxt = response.ResultTxt;
            checksum = response.Checksum;
        }
    }
}
