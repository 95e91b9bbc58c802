/*
 * Carries a processing result: a three-state code, a message text, and response text held both as
 * one string and as a list, plus a fixed catalogue of message strings. The catalogue holds short
 * texts alongside longer forms prefixed by a category such as "POSLINK COMMUNICATION ERROR: " or
 * "POSLINK TIMEOUT: ". A new instance reports OK with an empty message and empty responses until
 * something overwrites them.
 */
package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

/**
 * Process the Transaction Result
 */
public class ProcessTransResult {
    public final static String UNKNOWN_ERROR = "POSLINK UNKNOWN ERROR";
    public final static String NO_COMM_SETTING = "NO COMM SETTING";
    public final static String UNKNOWN_COMM_TYPE = "UNKNOWN COMM TYPE";
    /**
     * Ends with a space, so text appended directly after it stays separated from the word ERROR.
     */
    public final static String PACK_ERROR = "PACK ERROR ";
    public final static String READ_ERROR = "READ ERROR";
    public final static String REQUESTNOTSET_ERROR = "REQUESTNOTSET ERROR";
    public final static String UNPACK_DATA_LEN_3 = "UNPACK DATA LEN <3";
    public final static String INVALID_REQUEST = "INVALID REQUEST";
    public final static String UNPACK_ERROR = "POSLINK UNPACK ERROR";
    public final static String INVALID_PROCESS_TYPE = "INVALID PROCESS TYPE";
    public final static String SUCC = "SUCC";
    public final static String TIME_OUT = "TIME OUT";
    public final static String CONNECT_ERROR = "CONNECT ERROR";
    public final static String SEND_DATA_ERROR = "SEND DATA ERROR";
    public final static String RECV_DATA_ERROR = "RECV DATA ERROR";
    public final static String SEND_CANCEL_CMD_ERROR = "SEND CANCEL CMD ERROR";
    public final static String LRC_VERIFY_ERROR = "LRC VERIFY ERROR";
    public final static String LRC_ERROR = "LRC ERROR";
    public final static String IP_FORMAT_ERROR = "IP FORMAT ERROR";
    public final static String BAD_REQEUST = "BAD REQEUST";
    public final static String SESSION_END = "SESSION END";
    public final static String SOCKET_RECV_MSG_TIMEOUT = "SOCKET RECV MSG TIMEOUT";
    public final static String SOCKET_RECV_EOT_ERROR = "SOCKET RECV EOT ERROR";
    public final static String RECV_ACK_ERROR = "RECV ACK ERROR";
    public final static String LOADED_MULTIPLE_EXTERNAL_UART_JAR = "Loaded Multiple External UART Jar";
    /**
     * Deprecated; COMMUNICATION_ERROR_OPEN_SERIAL_PORT_FAILED carries the same wording under the
     * communication-error prefix.
     */
    @Deprecated
    public final static String OPEN_SERIAL_PORT_FAILED = "OPEN SERIAL PORT FAILED";
    @Deprecated
    public final static String UART_RECV_EOT_ERROR = "UART RECV EOT ERROR";
    public final static String SEND_DATA_ERROR_RET = "SEND DATA ERROR, RET = ";// followed by the return value
    public final static String SSL_HANDSHAKE_ERROR = "SSL HANDSHAKE ERROR";
    public final static String SSL_CONNECT_ERROR = "SSL CONNECT ERROR";
    public final static String RECV_EOT_ERROR = "RECV EOT ERROR";
    /**
     * Has exactly the same text as CONNECT_ERROR, so comparing a message with String.equals cannot
     * tell these two apart.
     */
    public final static String USB_CONNECT_ERROR = "CONNECT ERROR";
    /**
     * Ends with a space after PROXY, so it reads as the start of a longer text with a detail
     * appended.
     */
    public final static String PROXY = "POSLINK PROXY ERROR: PROXY ";
    /**
     * PROXY_ERROR_PROXY_IS_RUNNING below is this same text with "POSLINK PROXY ERROR: " in front,
     * so a check against one string does not match the other.
     */
    public final static String PROXY_IS_RUNNING = "POS BUSYING, PLEASE WAIT";
    public final static String MACHINE_NOT_SUPPORT_UART = "Machine not support UART";
    public final static String PROCESS_ERROR = "PROCESS ERROR";
    public final static String RUNNING_MAIN_THREAD = "Cannot Run in Main Thread.";
    public final static String COMMSETTING_ERROR_COMM_TYPE_INVALID= "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
    public final static String COMMSETTING_ERROR_TIMEOUT_INVALID= "POSLINK COMMSETTING ERROR: TIMEOUT INVALID";
    public final static String COMMSETTING_ERROR_SERIAL_PORT_INVALID = "POSLINK COMMSETTING ERROR: SERIAL PORT INVALID";
    public final static String COMMSETTING_ERROR_BAUD_RATE_INVALID = "POSLINK COMMSETTING ERROR: BAUD RATE INVALID";
    public final static String COMMSETTING_ERROR_DEST_IP_INVALID = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
    public final static String COMMSETTING_ERROR_DEST_PORT_INVALID = "POSLINK COMMSETTING ERROR: DEST PORT INVALID";
    public final static String COMMUNICATION_ERROR_OPEN_SERIAL_PORT_FAILED = "POSLINK COMMUNICATION ERROR: OPEN SERIAL PORT FAILED";
    public final static String COMMUNICATION_ERROR_CONNECT_ERROR = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
    public final static String COMMUNICATION_ERROR_DOMAIN_NAME_RESOLUTION_ERROR = "POSLINK COMMUNICATION ERROR: DOMAIN NAME RESOLUTION ERROR";
    public final static String COMMUNICATION_ERROR_SEND_DATA_ERROR = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
    /**
     * Like SEND_DATA_ERROR_RET, a return value is meant to follow, but this one ends "RET= " while
     * that one ends "RET = ", so code building or matching these texts must use the exact spacing
     * of each.
     */
    public final static String COMMUNICATION_ERROR_SEND_DATA_ERROR_WITHRET = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= ";
    public final static String COMMUNICATION_ERROR_RECV_DATA_ERROR = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
    public final static String TRANSACTION_ERROR_SEND_DATA_RECV_ACK_ERROR= "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
    public final static String TRANSACTION_ERROR_RECEIVED_EOT_RATHER_THAN_RESPONSE = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
    public final static String TRANSACTION_ERROR_EXCEPTIONAL_HTTP_STATUS_CODE = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
    public final static String TRANSACTION_ERROR_LRC_ERROR = "POSLINK TRANSACTION ERROR: LRC ERROR";
    public final static String TIMEOUT_RECV_DATA_TIMEOUT = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
    public final static String TIMEOUT_SEND_DATA_RECV_ACK_TIMEOUT= "POSLINK TIMEOUT: SEND DATA RECV ACK TIMEOUT";
    public final static String PROXY_ERROR_SSL_CONNECT_ERROR = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
    public final static String PROXY_ERROR_PROXY_IS_RUNNING= "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";

    /**
     * TimeOut is a value distinct from ERROR, so a check for ERROR alone does not catch a timeout.
     */
    public enum ProcessTransResultCode {
        OK,//        request ok
        TimeOut,//        request time out
        ERROR
    }

    /**
     * Starts as OK, so a result that nothing has updated reads as success.
     */
    public ProcessTransResultCode Code = ProcessTransResultCode.OK;//        process transaction ret code
    /**
     * Starts empty rather than null, so it can be compared or concatenated without a null check on
     * a new instance.
     */
    public String Msg = "";
    public String Response = "";//        request response string
    /**
     * Response and Responses are separate fields that both start empty; nothing in this class
     * keeps them in step.
     */
    public List<String> Responses = new ArrayList<String>();

}
