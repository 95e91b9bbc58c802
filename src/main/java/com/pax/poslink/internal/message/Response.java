/*
 * Gson target for a reply: a list of commands, each with a command name and a status holding a
 * response code and message. Gson calls the implicit no-argument constructors, so keys absent from
 * the JSON keep their "" or new-object defaults.
 */
package com.pax.poslink.internal.message;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {
    @SerializedName("version")
    private String version = "";

    /**
     * This field has no default, so getResponse returns null when the JSON has no "response" key.
     */
    @SerializedName("response")
    List<ResponseCommand> response;

    public List<ResponseCommand> getResponse() {
        return response;
    }

    public static class ResponseCommand {
        @SerializedName("command")
        private String command = "";

        @SerializedName("properties")
        private ResponseStatus properties = new ResponseStatus();

        public String getCommand() {
            return command;
        }

        public ResponseStatus getProperties() {
            return properties;
        }
    }

    public static class ResponseStatus {
        @SerializedName("responseCode")
        private String responseCode = "";

        @SerializedName("responseMessage")
        private String responseMessage = "";

        public String getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }
    }
}
