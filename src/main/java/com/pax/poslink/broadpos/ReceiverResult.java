package com.pax.poslink.broadpos;

/**
 * What a BroadPOS broadcast ("com.pax.broadcast.poslink") carried: its result code and message.
 */
public class ReceiverResult {
    /**
     * code is 0 and message is null until the setters run.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
