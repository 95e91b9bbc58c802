/*
 * Gson-mapped request body: a version string and a list of commands, each pairing a command name
 * with a properties object that carries packageType, offset, flag, data and targetDevice. Objects
 * are filled only through setters. The @SerializedName values fix the JSON keys, so renaming a
 * Java field leaves the wire format unchanged.
 */
package com.pax.poslink.internal.message;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Request {
    @SerializedName("version")
    private String version;

    /**
     * Gson writes the list as a JSON array in the list's iteration order.
     */
    @SerializedName("request")
    private List<RequestCommand> request;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequest(List<RequestCommand> request) {
        this.request = request;
    }

    public static class RequestCommand {
        @SerializedName("command")
        private String command;

        @SerializedName("properties")
        private RequestProperties properties;

        public void setCommand(String command) {
            this.command = command;
        }

        public void setProperties(RequestProperties properties) {
            this.properties = properties;
        }
    }

    public static class RequestProperties {
        @SerializedName("packageType")
        private String packageType;

        /**
         * All property values are strings, so values such as offset are written as JSON strings.
         */
        @SerializedName("offset")
        private String offset;

        @SerializedName("flag")
        private String flag;

        @SerializedName("data")
        private String data;

        @SerializedName("targetDevice")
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
