/*
 * Carries the outcome of one exchange as a ProcessTransResultCode plus a message, and keeps the
 * message texts as string constants so callers can set and compare them. A new instance reads OK
 * with an empty message. ProcessBase.isTimeout fills in TimeOut with TIME_OUT, and other outcomes
 * are written straight into the public fields.
 */
package com.pax.poslink;

public class ProcessTransResult {

	public static final String UNKNOWN_ERROR = "Unknown error";
	public static final String NO_COMM_SETTING = "NO COMM SETTING";
	public static final String UNKNOWN_COMM_TYPE = "UNKNOWN COMM TYPE";
	/**
	 * PACK_ERROR and PROXY end in a space, and SEND_DATA_ERROR_RET ends in "= ", so any text
	 * appended to them stays separated.
	 */
	public static final String PACK_ERROR = "PACK ERROR ";
	public static final String READ_ERROR = "READ ERROR";
	public static final String REQUESTNOTSET_ERROR = "REQUESTNOTSET ERROR";
	public static final String UNPACK_DATA_LEN_3 = "UNPACK DATA LEN <3";
	public static final String INVALID_REQUEST = "INVALID REQUEST";
	public static final String UNPACK_ERROR = "UNPACK ERROR";
	public static final String INVALID_PROCESS_TYPE = "INVALID PROCESS TYPE";
	public static final String SUCC = "SUCC";
	public static final String TIME_OUT = "TIME OUT";
	public static final String CONNECT_ERROR = "CONNECT ERROR";
	public static final String SEND_DATA_ERROR = "SEND DATA ERROR";
	public static final String RECV_DATA_ERROR = "RECV DATA ERROR";
	public static final String SEND_CANCEL_CMD_ERROR = "SEND CANCEL CMD ERROR";
	public static final String LRC_VERIFY_ERROR = "LRC VERIFY ERROR";
	public static final String IP_FORMAT_ERROR = "IP FORMAT ERROR";
	public static final String BAD_REQEUST = "BAD REQEUST";
	public static final String SESSION_END = "SESSION END";
	public static final String SOCKET_RECV_MSG_TIMEOUT = "SOCKET RECV MSG TIMEOUT";
	public static final String SOCKET_RECV_EOT_ERROR = "SOCKET RECV EOT ERROR";
	public static final String RECV_ACK_ERROR = "RECV ACK ERROR";
	public static final String LOADED_MULTIPLE_EXTERNAL_UART_JAR = "Loaded Multiple External UART Jar";
	@Deprecated
	public static final String OPEN_SERIAL_PORT_FAILED = "OPEN SERIAL PORT FAILED";
	@Deprecated
	public static final String UART_RECV_EOT_ERROR = "UART RECV EOT ERROR";

	public static final String SEND_DATA_ERROR_RET = "SEND DATA ERROR, RET = ";

	public static final String SSL_HANDSHAKE_ERROR = "SSL HANDSHAKE ERROR";
	public static final String SSL_CONNECT_ERROR = "SSL CONNECT ERROR";
	public static final String RECV_EOT_ERROR = "RECV EOT ERROR";

	public static final String USB_CONNECT_ERROR = "USB CONNECT ERROR";

	public static final String PROXY = "PROXY ";
	public static final String PROXY_IS_RUNNING = "POS BUSYING, PLEASE WAIT";

	public static final String MACHINE_NOT_SUPPORT_UART = "Machine not support UART";
	/**
	 * Only three codes exist, so two different failures can share ERROR and differ only in Msg.
	 */
	public enum ProcessTransResultCode {
		OK, TimeOut, ERROR
	};

	public ProcessTransResult() {
	}

	public ProcessTransResult(ProcessTransResultCode Code, String Msg) {
		this.Code = Code;
		this.Msg = Msg;
	}

	/**
	 * Both fields are public and mutable; until something overwrites them, an instance reports
	 * success.
	 */
	public ProcessTransResultCode Code = ProcessTransResultCode.OK;
	public String Msg = "";
}
