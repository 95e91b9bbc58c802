package com.pax.poslink.internal.model;

import java.util.List;

/**
 * The PJ (JSON) body of an A18 resource upload chunk:
 * {"version", "request":[{"command", "properties":{"packageType","offset","flag","data","targetDevice"}}]}.
 */
public class UpdateResourceJsonEntity {
    private String version;
    private List<Request> request;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequest(List<Request> request) {
        this.request = request;
    }

    public static class Request {
        private String command;
        private Properties properties;

        public void setCommand(String command) {
            this.command = command;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }
    }

    public static class Properties {
        private String packageType;
        private String offset;
        private String flag;
        private String data;
        private String targetDevice;

        public void setPackageType(String packageType) {
            this.packageType = packageType;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setTargetDevice(String targetDevice) {
            this.targetDevice = targetDevice;
        }
    }
}
