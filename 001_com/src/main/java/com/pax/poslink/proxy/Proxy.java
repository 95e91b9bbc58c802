package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.ExtDataUtil;
import com.pax.poslink.internal.ChunkSizer;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {

    public static final String CMD_P00_REQUEST_CONNECT = "P00";
    public static final String CMD_P01_RESPONSE_CONNECT = "P01";
    public static final String CMD_P02_REQUEST_SEND = "P02";
    public static final String CMD_P03_RESPONSE_SEND = "P03";
    public static final String CMD_P04_REQUEST_RECV = "P04";
    public static final String CMD_P05_RESPONSE_RECV = "P05";
    public static final String CMD_P06_REQUEST_DISCONECT = "P06";
    public static final String CMD_P07_RESPONSE_DISCONECT = "P07";

    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";

    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;

    private List<CommandHandler> commandHandlers;


    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection,
                 List<CommandHandler> commandHandlers) {
        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.commandHandlers = commandHandlers;
    }

    public static boolean isError(int ret) {
        return ret < 0;
    }

    public static RespondsMsg unpack(String message) {
        String url = "";
        int urlPort = 0;
        String hostMessage = "";
        int expectLen = 0;
        int timeout = 5000;

        String tmp = ExtDataUtil.extractSegment(message, "\u0003", 0, 1);
        String cmd = ExtDataUtil.extractSegment(tmp, "\u001c", 1, 1);
        if (cmd.equals(CMD_P00_REQUEST_CONNECT)) {
            url = ExtDataUtil.extractSegment(tmp, "\u001c", 3, 1);
            urlPort = ChunkSizer.parseInt(ExtDataUtil.extractSegment(tmp, "\u001c", 4, 1));
        } else if (cmd.equals(CMD_P02_REQUEST_SEND)) {
            hostMessage = ExtDataUtil.extractSegment(tmp, "\u001c", 3, 1);
        } else if (cmd.equals(CMD_P04_REQUEST_RECV)) {
            expectLen = ChunkSizer.parseInt(ExtDataUtil.extractSegment(tmp, "\u001c", 3, 1));
            timeout = ChunkSizer.parseInt(ExtDataUtil.extractSegment(tmp, "\u001c", 4, 1));
        }

        return new RespondsMsg(cmd, hostMessage, expectLen, timeout, url, urlPort);
    }

    public static String packRequest(String cmd, String rspCode, String rspMsg, String sendDataHexStr) {
        StringBuilder sb = new StringBuilder(cmd);
        sb.append("\u001c");
        sb.append("1.55");
        sb.append("\u001c");
        sb.append(rspCode);
        sb.append("\u001c");
        sb.append(rspMsg);
        if (rspMsg.length() < 32) {
            for (int i = 0; i < 32 - rspMsg.length(); i++) {
                sb.append(" ");
            }
        }

        if (cmd.equals(CMD_P01_RESPONSE_CONNECT) || cmd.equals(CMD_P03_RESPONSE_SEND) || cmd.equals(CMD_P07_RESPONSE_DISCONECT)) {
            sb.append("\u0003");
        } else if (cmd.equals(CMD_P05_RESPONSE_RECV)) {
            sb.append("\u001c");
            sb.append(sendDataHexStr);
            sb.append("\u0003");
        }
        sb.append(POSLinkCommon.lrc(sb.toString()));

        return "\u0002" + sb.toString();
    }


    public String proxyProcess(String sbReceiveData) {
        try {
            RespondsMsg mLastRecvPOSReqMsg = null;
            String mLastSendHostRspMsg = "";

            try {
                String tmp = ExtDataUtil.extractSegment(sbReceiveData, "\u0003", 0, 1);
                String cmd = ExtDataUtil.extractSegment(tmp, "\u001c", 0, 1);
                String hostMessage = ExtDataUtil.extractSegment(tmp, "\u001c", 2, 1);
                int expectLen = ChunkSizer.parseInt(ExtDataUtil.extractSegment(tmp, "\u001c", 3, 1));
                int timeout = ChunkSizer.parseInt(ExtDataUtil.extractSegment(tmp, "\u001c", 4, 1));
                mLastRecvPOSReqMsg = new RespondsMsg(cmd, "", 0, timeout, hostMessage, expectLen);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
            }

            int result;

            if (posConnection.open() < 0) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }


            boolean responseToPOS = true;

            for (CommandHandler handler : commandHandlers) {
                if (handler.shouldHandleTheCommand(mLastRecvPOSReqMsg.cmd)) {
                    HandleResult hr;
                    if (handler instanceof CommandP00Handler) {
                        hr = ((CommandP00Handler) handler).handleFirstP00(sbReceiveData, mLastRecvPOSReqMsg, posConnection, hostConnection);
                        if (hr.action == HandleResult.ACTION_RETURN) {
                            return hr.msg;
                        } else if (hr.action == HandleResult.ACTION_EXCHANGE) {
                            responseToPOS = false;
                            mLastSendHostRspMsg = hr.msg;
                        }
                        break;
                    }
                }
            }

            while (true) {
                if (responseToPOS) {
                    StringBuffer receiveBuffer = new StringBuffer();
                    result = posConnection.exchange(mLastSendHostRspMsg, receiveBuffer);
                    if (isError(result)) {
                        return POS_CONNECT_ERROR;
                    }
                    mLastRecvPOSReqMsg = unpack(receiveBuffer.toString());
                    String tmp = receiveBuffer.toString();
                    for (CommandHandler handler : commandHandlers) {
                        if (handler.shouldHandleTheCommand(mLastRecvPOSReqMsg.cmd)) {
                            HandleResult hr = handler.handle(tmp, mLastRecvPOSReqMsg, posConnection, hostConnection);
                            if (hr.action == HandleResult.ACTION_RETURN) {
                                return hr.msg;
                            } else if (hr.action == HandleResult.ACTION_EXCHANGE) {
                                responseToPOS = false;
                                mLastSendHostRspMsg = hr.msg;
                            }
                            break;
                        }
                    }
                } else {
                    responseToPOS = true;
                }
            }
        } finally {
            for (CommandHandler handler : commandHandlers) {
                if (handler instanceof CommandP04Handler) {
                    ((CommandP04Handler) handler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    }

    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
        public String url;
        public int urlPort;

        public RespondsMsg(String cmd, String pHostMessage, int pExpectLen, int pTimeout, String pUrl,
                           int pUrlPort) {
            this.cmd = cmd;
            hostMessage = pHostMessage;
            expectLen = pExpectLen;
            timeout = pTimeout;
            url = pUrl;
            urlPort = pUrlPort;
        }

        @Override
        public String toString() {
            return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d", cmd, hostMessage, expectLen,
                    timeout, url, urlPort);
        }
    }

    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }
}
