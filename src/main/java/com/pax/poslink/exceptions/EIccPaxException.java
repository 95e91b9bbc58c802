/*
 * Pairs each contact IC card reader error with a six-digit code string and English text;
 * PaxIccException puts both into its message.
 */
package com.pax.poslink.exceptions;

/**
 * Error codes of the contact IC card reader (code, English message).
 */
public enum EIccPaxException {
    ICC_ERR_TIMEOUT("200401", "Card response timeout"),
    ICC_ERR_PARITY("200403", "Parity error"),
    ICC_ERR_CHANNEL("200404", "Invalid channel"),
    ICC_ERR_DATA_LEN("200405", "Data length error"),
    ICC_ERR_PROTOCOL("200406", "Protocol error"),
    ICC_ERR_NO_RESET("200407", "Card not reset"),
    /**
     * Declared after 200407 though its code is 200402, so the order of values() and ordinal() does
     * not follow the codes.
     */
    ICC_ERR_PULLOUT_CARD("200402", "Card pulled out"),
    /**
     * These generic device codes and texts match those of the base system and contactless enums.
     */
    DEVICES_ERR_UNEXPECTED("200097", "Unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT("200098", "Invalid argument error"),
    DEVICES_ERR_CONNECT("200099", "Connect error"),
    DEVICES_ERR_NO_SUPPORT("200100", "Not support error"),
    DEVICES_ERR_NO_PERMISSION("200101", "No permission error"),
    ERROR_DISABLED("200102", "Module disabled");

    private final String errCode;
    private final String errMsgEn;

    EIccPaxException(String errCode, String errMsgEn) {
        this.errCode = errCode;
        this.errMsgEn = errMsgEn;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsgEn() {
        return errMsgEn;
    }
}
