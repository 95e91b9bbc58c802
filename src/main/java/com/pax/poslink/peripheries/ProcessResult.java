/*
 * Pairs a six-digit string result code with a readable message for peripheral operations. Codes
 * and messages are public string constants, and the package-visible MESSAGES_BY_CODE table links
 * them. The one-argument constructor uses that table to fill in the message from the code alone,
 * while the two-argument constructor stores whatever message the caller supplies. Only getters
 * follow the constructors, so a result does not change once built.
 */
package com.pax.poslink.peripheries;

import java.util.HashMap;
import java.util.Map;

public class ProcessResult {

    /**
     * The table lookup compares codes as strings with equals, so a code written differently, such
     * as "0" instead of "000000" or with a trailing space, finds no entry.
     */
    public static final String CODE_OK = "000000";
    public static final String CODE_NOT_SUPPORT = "209900";
    public static final String CODE_CASH_DRAWER_ERROR = "209901";
    public static final String CODE_OPEN_SCANNER_FAIL = "209902";
    public static final String CODE_PRINTER_IS_BUSY = "209903";
    public static final String CODE_OUT_OF_PAPER = "209904";
    public static final String CODE_FORMAT_OF_PRINT_DATA_ERROR = "209905";
    public static final String CODE_PRINTER_MALFUNCTIONS = "209906";
    public static final String CODE_PRINTER_OVER_HEATS = "209907";
    public static final String CODE_PRINTER_VOLTAGE_TOO_LOW = "209908";
    public static final String CODE_PRINTING_IS_UNFINISHED = "209909";
    public static final String CODE_PRINTER_NOT_INSTALLED_FONT = "209910";
    public static final String CODE_DATA_PACKAGE_TOO_LONG = "209911";
    public static final String CODE_ILLEGLAL_ARGUMENT = "209912";
    public static final String CODE_COVER_OPEN = "209913";
    public static final String CODE_CUTTER_JAM = "209914";
    public static final String CODE_ERROR_UNSUPPORTED_ENCODING = "209915";
    public static final String CODE_FONT_FORMAT_ERR = "209916";
    public static final String CODE_FONT_NOT_EXIST = "209917";
    public static final String CODE_PRINTER_BAR_ERROR = "209918";
    public static final String CODE_BLUETOOTH_ERR_CONN = "201001";
    public static final String CODE_BLUETOOTH_ERR_RECV = "201002";
    public static final String CODE_BLUETOOTH_ERR_SEND = "201003";
    public static final String CODE_UNKNOWN_ERROR = "199999";
    public static final String CODE_CONN_ERROR = "200099";
    public static final String CODE_ERR_INVALID_ARGUMENT = "200098";
    public static final String CODE_NO_PERMISSION_ERROR = "200101";
    public static final String CODE_NO_SUPPORT_ERROR = "200100";
    public static final String CODE_RPC_BUSY = "200102";

    /**
     * Stored exactly as passed, so it is null if a caller passes null; neither constructor checks
     * it.
     */
    private String code;
    /**
     * Either looked up from MESSAGES_BY_CODE or supplied by the caller; the one-argument
     * constructor never leaves it null.
     */
    private String message;

    /**
     * Each message constant goes with the code constant of the same suffix; CODE_PRINTER_BAR_ERROR
     * has no message constant.
     */
    public static final String MESSAGE_OK = "OK";
    public static final String MESSAGE_NOT_SUPPORT = "Not Found. May Not Supported";
    public static final String MESSAGE_CASH_DRAWER_ERROR = "Open Cash Drawer Fail";
    public static final String MESSAGE_OPEN_SCANNER_FAIL = "Open Scanner Fail";
    public static final String MESSAGE_PRINTER_IS_BUSY = "Printer is busy";
    public static final String MESSAGE_OUT_OF_PAPER = "Out of paper";
    public static final String MESSAGE_FORMAT_OF_PRINT_DATA_ERROR = "The format of print data packet error";
    public static final String MESSAGE_PRINTER_MALFUNCTIONS = "Printer malfunctions";
    public static final String MESSAGE_PRINTER_OVER_HEATS = "Printer over heats";
    public static final String MESSAGE_PRINTER_VOLTAGE_TOO_LOW = "Printer voltage is too low";
    public static final String MESSAGE_PRINTING_IS_UNFINISHED = "Printing is unfinished";
    public static final String MESSAGE_PRINTER_NOT_INSTALLED_FONT = "The printer has not installed font library";
    public static final String MESSAGE_DATA_PACKAGE_TOO_LONG = "Data package is too long";
    public static final String MESSAGE_ILLEGLAL_ARGUMENT = "Illegal Argument";
    public static final String MESSAGE_COVER_OPEN = "Cover open error";
    public static final String MESSAGE_CUTTER_JAM = "Cut jam error";
    public static final String MESSAGE_ERROR_UNSUPPORTED_ENCODING = "Unsupported encoding error";
    public static final String MESSAGE_FONT_FORMAT_ERR = "Font file format error";
    public static final String MESSAGE_FONT_NOT_EXIST = "Font not exist error";
    public static final String MESSAGE_UNKNOWN_ERROR = "Unknown error";
    public static final String MESSAGE_BLUETOOTH_ERR_CONN = "Bluetooth connection failed!";
    public static final String MESSAGE_BLUETOOTH_ERR_RECV = "Bluetooth failed to receive data";
    public static final String MESSAGE_BLUETOOTH_ERR_SEND = "Bluetooth failed to send data";
    public static final String MESSAGE_CONN_ERROR = "Connect error";
    public static final String MESSAGE_ERR_INVALID_ARGUMENT = "Invalid argument error";
    public static final String MESSAGE_NO_PERMISSION_ERROR = "No permission error";
    public static final String MESSAGE_NO_SUPPORT_ERROR = "Not support error";
    public static final String MESSAGE_RPC_BUSY = "Module disabled";

    /**
     * Filled once at class load by the instance initializer of an anonymous HashMap subclass. It
     * holds 28 entries, one for every code constant except CODE_PRINTER_BAR_ERROR. Every code
     * string is distinct, so the order of the puts does not affect the result.
     */
    static final Map<String, String> MESSAGES_BY_CODE = new HashMap<String, String>(18) {{
        put(CODE_OK, MESSAGE_OK);
        put(CODE_NOT_SUPPORT, MESSAGE_NOT_SUPPORT);
        put(CODE_CASH_DRAWER_ERROR, MESSAGE_CASH_DRAWER_ERROR);
        put(CODE_OPEN_SCANNER_FAIL, MESSAGE_OPEN_SCANNER_FAIL);
        put(CODE_PRINTER_IS_BUSY, MESSAGE_PRINTER_IS_BUSY);
        put(CODE_OUT_OF_PAPER, MESSAGE_OUT_OF_PAPER);
        put(CODE_FORMAT_OF_PRINT_DATA_ERROR, MESSAGE_FORMAT_OF_PRINT_DATA_ERROR);
        put(CODE_PRINTER_MALFUNCTIONS, MESSAGE_PRINTER_MALFUNCTIONS);
        put(CODE_PRINTER_OVER_HEATS, MESSAGE_PRINTER_OVER_HEATS);
        put(CODE_PRINTER_VOLTAGE_TOO_LOW, MESSAGE_PRINTER_VOLTAGE_TOO_LOW);
        put(CODE_PRINTING_IS_UNFINISHED, MESSAGE_PRINTING_IS_UNFINISHED);
        put(CODE_PRINTER_NOT_INSTALLED_FONT, MESSAGE_PRINTER_NOT_INSTALLED_FONT);
        put(CODE_DATA_PACKAGE_TOO_LONG, MESSAGE_DATA_PACKAGE_TOO_LONG);
        put(CODE_ILLEGLAL_ARGUMENT, MESSAGE_ILLEGLAL_ARGUMENT);
        put(CODE_CONN_ERROR, MESSAGE_CONN_ERROR);
        put(CODE_ERR_INVALID_ARGUMENT, MESSAGE_ERR_INVALID_ARGUMENT);
        put(CODE_NO_PERMISSION_ERROR, MESSAGE_NO_PERMISSION_ERROR);
        put(CODE_NO_SUPPORT_ERROR, MESSAGE_NO_SUPPORT_ERROR);
        put(CODE_RPC_BUSY, MESSAGE_RPC_BUSY);
        put(CODE_COVER_OPEN, MESSAGE_COVER_OPEN);
        put(CODE_CUTTER_JAM, MESSAGE_CUTTER_JAM);
        put(CODE_ERROR_UNSUPPORTED_ENCODING, MESSAGE_ERROR_UNSUPPORTED_ENCODING);
        put(CODE_FONT_FORMAT_ERR, MESSAGE_FONT_FORMAT_ERR);
        put(CODE_FONT_NOT_EXIST, MESSAGE_FONT_NOT_EXIST);
        put(CODE_UNKNOWN_ERROR, MESSAGE_UNKNOWN_ERROR);
        put(CODE_BLUETOOTH_ERR_CONN, MESSAGE_BLUETOOTH_ERR_CONN);
        put(CODE_BLUETOOTH_ERR_RECV, MESSAGE_BLUETOOTH_ERR_RECV);
        put(CODE_BLUETOOTH_ERR_SEND, MESSAGE_BLUETOOTH_ERR_SEND);
    }};

    /**
     * Looks the code up in MESSAGES_BY_CODE and falls back to the literal "Unknown Error", which
     * is a separate string from MESSAGE_UNKNOWN_ERROR ("Unknown error"). For example, "209904"
     * yields "Out of paper", while CODE_PRINTER_BAR_ERROR ("209918"), any unlisted code or null
     * yields the fallback.
     */
    public ProcessResult(String code) {
        this.code = code;
        String message = MESSAGES_BY_CODE.get(code);
        if (message == null) {
            message = "Unknown Error";
        }
        this.message = message;
    }

    /**
     * Stores both values as given, with no check against the table, so callers can attach their
     * own text to any code, including one that is not in the table.
     */
    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
