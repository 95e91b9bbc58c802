/*
 * Writes or reads EMV TLV data on the terminal with SETEMVTLVDATA and GETEMVTLVDATA requests. Both
 * static methods follow the same blocking steps: a new PosLink, the packed request, init,
 * ProcessTrans, then setProcessTransResult before unpack. Setting returns the tag list the
 * terminal reports; getting returns the EMV data for the requested tags.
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

public class EMVTLVData extends FullIntegrationBase {
    /**
     * Blocking.
     */
    public static SetTLVResponse setEMVTLVData(Context context, SetTLVRequest request, CommSetting commSetting) {
        PosLink pos = new PosLink(context);
        pos.SetCommSetting(commSetting);
        pos.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult result = pos.ProcessTrans();
        SetTLVResponse response = new SetTLVResponse();
        response.setProcessTransResult(result);
        response.unpack(pos.ManageResponse);
        return response;
    }

    /**
     * Same sequence as setEMVTLVData, differing only in the request and response types. It also
     * blocks, so keep it off the main thread.
     */
    public static GetTLVResponse getEMVTLVData(Context context, GetTLVRequest request, CommSetting commSetting) {
        PosLink pos = new PosLink(context);
        pos.SetCommSetting(commSetting);
        pos.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult result = pos.ProcessTrans();
        GetTLVResponse response = new GetTLVResponse();
        response.setProcessTransResult(result);
        response.unpack(pos.ManageResponse);
        return response;
    }

    public static class SetTLVRequest extends BaseRequest<ManageRequest> {
        public void setTLVType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setEMVData(String emvTLVData) {
            this.emvData = emvTLVData;
        }

        /**
         * Set requests default to type "00", but get requests default to "". A get with no type
         * set sends an empty type.
         */
        private String tlvType = "00";
        private String emvData = "";

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("SETEMVTLVDATA");
            request.TLVType = tlvType;
            request.EMVData = emvData;
            return request;
        }
    }

    /**
     * Returns the TagList field of the terminal's reply; it stays "" when no ManageResponse
     * arrives.
     */
    public static class SetTLVResponse extends BaseResponse<ManageResponse> {
        private String tagList = "";

        public String getTagList() {
            return tagList;
        }

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            resultCode = response.ResultCode;
            resultTxt = response.ResultTxt;
            tagList = response.TagList;
        }
    }

    public static class GetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Note the spelling: this setter is setTlvType, while the matching setter on SetTLVRequest
         * is setTLVType.
         */
        public void setTlvType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        private String tlvType = "";
        private String tagList = "";

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("GETEMVTLVDATA");
            request.TLVType = tlvType;
            request.TagList = tagList;
            return request;
        }
    }

    /**
     * Returns the EMVData field of the reply for the tags requested; it stays "" when no
     * ManageResponse arrives.
     */
    public static class GetTLVResponse extends BaseResponse<ManageResponse> {
        private String emvData = "";

        public String getEmvData() {
            return emvData;
        }

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            resultCode = response.ResultCode;
            resultTxt = response.ResultTxt;
            emvData = response.EMVData;
        }
    }
}
