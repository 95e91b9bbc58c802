/*
 * Pairs each contactless reader error with a code and an English message; unlike the sibling
 * enums, the message can be replaced at run time, and PiccException copies whichever text is
 * current when it is built.
 */
package com.pax.poslink.exceptions;

/**
 * Error codes of the contactless (PICC / Mifare) reader (code, English message).
 */
public enum EPiccException {
    INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL("200300", "Interface chip does not exist or is abnormal"),
    PARAMETER_ERROR("200301", "Parameter error"),
    RF_MODULE_CLOSE("200302", "RF module closed"),
    NOT_DETECT_CARD("200303", "No card detected"),
    COMMUNICATION_CONFLICT("200304", "Communication conflict"),
    PROTOCOL_ERROR_DATA("200305", "Protocol error (data)"),
    CARD_NO_ACTIVATION("200319", "Card not activated"),
    MULTI_CARD_CONFLICT("200320", "Multiple cards in the field"),
    NO_RESPONSE_TIMEOUT("200321", "No response, timeout"),
    PROTOCOL_ERROR("200322", "Protocol error"),
    COMMUNICATION_TRANSMISSION_ERROR("200323", "Communication transmission error"),
    M1_CARD_AUTHENTICATION_FAILURE("200324", "M1 card authentication failure"),
    SECTOR_IS_NOT_CERTIFIED("200325", "Sector is not authenticated"),
    VALUE_BLOCK_FORMAT_ERROR("200326", "Value block format error"),
    CARD_IS_STILL_IN_SENSING_AREA("200327", "Card is still in the field"),
    CARD_STATUS_ERROR("200328", "Card status error"),
    UNKNOWN_ERROR("200334", "Unknown error"),
    DEVICES_ERR_UNEXPECTED("200097", "Unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT("200098", "Invalid argument error"),
    DEVICES_ERR_CONNECT("200099", "Connect error"),
    DEVICES_ERR_NO_SUPPORT("200100", "Not support error"),
    DEVICES_ERR_NO_PERMISSION("200101", "No permission error"),
    /**
     * 200102 carries the same "Module disabled" text as ERROR_DISABLED in the other device enums,
     * under its own constant name.
     */
    RPC_BUSY("200102", "Module disabled");

    private final String errCode;
    /**
     * Not final, so setErrMsgEn can overwrite it.
     */
    private String errMsgEn;

    EPiccException(String errCode, String errMsgEn) {
        this.errCode = errCode;
        this.errMsgEn = errMsgEn;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsgEn() {
        return errMsgEn;
    }

    /**
     * Overwrites the text on the constant itself, which is one object for the whole process, so
     * every later getErrMsgEn and every PiccException built from it sees the new text until it is
     * set again; returns the constant for chaining, e.g. new
     * PiccException(UNKNOWN_ERROR.setErrMsgEn(text)).
     */
    public EPiccException setErrMsgEn(String errMsgEn) {
        this.errMsgEn = errMsgEn;
        return this;
    }
}
