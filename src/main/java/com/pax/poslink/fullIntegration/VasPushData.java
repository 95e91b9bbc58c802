/*
 * Pushes value-added-service data to the terminal in one blocking management exchange. The caller
 * fills a VasPushDataRequest with a mode string and, optionally, a nested push-service object
 * holding three lists. pack copies those plain beans field by field into ManageRequest's own
 * nested types. The call returns a response with only the result code and text.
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

import java.util.ArrayList;
import java.util.List;

public class VasPushData extends FullIntegrationBase {

    /**
     * Uses the same order as the other management calls: the link gets the CommSetting, the
     * request is packed, init runs with that CommSetting, and then ProcessTrans blocks until the
     * exchange ends.
     */
    public static VasPushDataResponse vasPushData(Context context,
                                                  VasPushDataRequest request, CommSetting commSetting) {
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(commSetting);
        poslink.ManageRequest = request.pack();
        init(commSetting);
        ProcessTransResult ptr = poslink.ProcessTrans();

        // setProcessTransResult runs before unpack, so the transport outcome is recorded even when
        // the ManageResponse is null and unpack returns early.
        VasPushDataResponse response = new VasPushDataResponse();
        response.setProcessTransResult(ptr);
        response.unpack(poslink.ManageResponse);
        return response;
    }

    public static class VasPushDataRequest extends BaseRequest<ManageRequest> {
        private String vasMode = "";
        /**
         * Optional; while it is null, pack leaves the request's nested service field unset and
         * sends only the trans type and VAS mode.
         */
        private GoogleSmartTapPushService googleSmartTapPushService;

        public String getVasMode() {
            return vasMode;
        }

        /**
         * The mode is copied into VASMode unchanged, including when it is empty.
         */
        public void setVasMode(String vasMode) {
            this.vasMode = vasMode;
        }

        public GoogleSmartTapPushService getGoogleSmartTapPushService() {
            return googleSmartTapPushService;
        }

        public void setGoogleSmartTapPushService(GoogleSmartTapPushService googleSmartTapPushService) {
            this.googleSmartTapPushService = googleSmartTapPushService;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("VASPUSHDATA");
            manageRequest.VASMode = vasMode;
            // Skipping this whole block keeps the nested service data out of the request; when the
            // object is present, all three of its lists must be non-null, since each one is
            // iterated.
            if (googleSmartTapPushService != null) {
                // The four scalar fields are copied as they are, so their empty-string defaults
                // are sent unchanged.
                ManageRequest.GoogleSmartTapPushService gstps = new ManageRequest.GoogleSmartTapPushService();
                gstps.GoogleSmartTapCap = googleSmartTapPushService.getGoogleSmartTapCap();
                gstps.CollectID = googleSmartTapPushService.getCollectId();
                gstps.EndTap = googleSmartTapPushService.getEndTap();
                gstps.Security = googleSmartTapPushService.getSecurity();
                // Each new-service entry becomes a fresh ManageRequest entry with its uri, title
                // and type copied. List order is kept, and an empty list yields an empty, non-null
                // list on the request.
                List<ManageRequest.GoogleSmartTapPushService.NewService> newServices = new ArrayList<>();
                for (GoogleSmartTapPushService.NewService newService : googleSmartTapPushService.getNewServices()) {
                    ManageRequest.GoogleSmartTapPushService.NewService ns = new ManageRequest.GoogleSmartTapPushService.NewService();
                    ns.Uri = newService.getUri();
                    ns.Title = newService.getTitle();
                    ns.Type = newService.getType();
                    newServices.add(ns);
                }
                gstps.NewServices = newServices;
                // Service updates are copied the same way, each carrying its id, operation and
                // payload.
                List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUpdate serviceUpdate : googleSmartTapPushService.getServiceUpdates()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUpdate su = new ManageRequest.GoogleSmartTapPushService.ServiceUpdate();
                    su.UpdateID = serviceUpdate.getUpdateId();
                    su.UpdateOperation = serviceUpdate.getUpdateOperation();
                    su.UpdatePayload = serviceUpdate.getUpdatePayload();
                    serviceUpdates.add(su);
                }
                gstps.ServiceUpdates = serviceUpdates;
                // Usage entries copy describe, state, title and id; elements must be non-null,
                // since a getter is called on each one.
                List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUsage serviceUsage : googleSmartTapPushService.getServiceUsages()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUsage su = new ManageRequest.GoogleSmartTapPushService.ServiceUsage();
                    su.Describe = serviceUsage.getDescribe();
                    su.State = serviceUsage.getState();
                    su.Title = serviceUsage.getTitle();
                    su.UsageID = serviceUsage.getUsageId();
                    serviceUsages.add(su);
                }
                gstps.ServiceUsages = serviceUsages;
                manageRequest.GoogleSmartTapPushServiceData = gstps;
            }

            return manageRequest;
        }
    }

    /**
     * Caller-side bean for the nested push-service data. Scalars start as empty strings and each
     * list starts as a new empty ArrayList, so a fresh instance packs without nulls.
     */
    public static class GoogleSmartTapPushService {
        private String security = "";
        private String googleSmartTapCap = "";
        private String collectId = "";
        private List<ServiceUsage> serviceUsages = new ArrayList<>();
        private List<ServiceUpdate> serviceUpdates = new ArrayList<>();
        private List<NewService> newServices = new ArrayList<>();
        private String endTap = "";

        public String getSecurity() {
            return security;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String getGoogleSmartTapCap() {
            return googleSmartTapCap;
        }

        public void setGoogleSmartTapCap(String googleSmartTapCap) {
            this.googleSmartTapCap = googleSmartTapCap;
        }

        public String getCollectId() {
            return collectId;
        }

        public void setCollectId(String collectId) {
            this.collectId = collectId;
        }

        /**
         * Getters return the live list, so callers can add entries directly to the default lists.
         */
        public List<ServiceUsage> getServiceUsages() {
            return serviceUsages;
        }

        /**
         * Setters keep the caller's list itself, so entries added to that list afterwards are
         * included when pack runs. A null list must not be passed if pack will be called, since
         * pack iterates it.
         */
        public void setServiceUsages(List<ServiceUsage> serviceUsages) {
            this.serviceUsages = serviceUsages;
        }

        public List<ServiceUpdate> getServiceUpdates() {
            return serviceUpdates;
        }

        public void setServiceUpdates(List<ServiceUpdate> serviceUpdates) {
            this.serviceUpdates = serviceUpdates;
        }

        public List<NewService> getNewServices() {
            return newServices;
        }

        public void setNewServices(List<NewService> newServices) {
            this.newServices = newServices;
        }

        public String getEndTap() {
            return endTap;
        }

        public void setEndTap(String endTap) {
            this.endTap = endTap;
        }

        /**
         * One usage entry; pack reads all four fields, each of which starts as the empty string.
         */
        public static class ServiceUsage {
            private String usageId = "";
            private String state = "";
            private String title = "";
            private String describe = "";

            public String getUsageId() {
                return usageId;
            }

            public void setUsageId(String usageId) {
                this.usageId = usageId;
            }

            public String getState() {
                return state;
            }

            public void setState(String state) {
                this.state = state;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDescribe() {
                return describe;
            }

            public void setDescribe(String describe) {
                this.describe = describe;
            }
        }

        /**
         * One update entry of id, operation and payload, which pack copies into ManageRequest's
         * matching ServiceUpdate.
         */
        public static class ServiceUpdate {
            private String updateId = "";
            private String updateOperation = "";
            private String updatePayload = "";

            public String getUpdateId() {
                return updateId;
            }

            public void setUpdateId(String updateId) {
                this.updateId = updateId;
            }

            public String getUpdateOperation() {
                return updateOperation;
            }

            public void setUpdateOperation(String updateOperation) {
                this.updateOperation = updateOperation;
            }

            public String getUpdatePayload() {
                return updatePayload;
            }

            public void setUpdatePayload(String updatePayload) {
                this.updatePayload = updatePayload;
            }
        }

        /**
         * One new-service entry of type, title and uri, each empty until set.
         */
        public static class NewService {
            private String type = "";
            private String title = "";
            private String uri = "";

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getUri() {
                return uri;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }
        }

    }

    /**
     * Reads back only the result code and text; a null ManageResponse leaves the inherited fields
     * as they were.
     */
    public static class VasPushDataResponse extends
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
