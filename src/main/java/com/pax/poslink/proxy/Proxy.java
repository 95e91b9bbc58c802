package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {
    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
        public String url;
        public int urlPort;

        public RespondsMsg(String cmd, String message, int expectLen, int timeout, String url, int urlPort) {
            this.cmd = cmd;
            this.hostMessage = message;
            this.expectLen = expectLen;
            this.timeout = timeout;
            this.url = url;
            this.urlPort = urlPort;
        }

        @Override
        public String toString() {
            return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d",
                    cmd, hostMessage, expectLen, timeout, url, urlPort);
        }
    }

    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";

    public static final String CMD_P00_REQUEST_CONNECT = "P00";
    public static final String CMD_P01_RESPONSE_CONNECT = "P01";

    public static final String CMD_P02_REQUEST_SEND = "P02";
    public static final String CMD_P03_RESPONSE_SEND = "P03";

    public static final String CMD_P04_REQUEST_RECV = "P04";
    public static final String CMD_P05_RESPONSE_RECV = "P05";

    public static final String CMD_P06_REQUEST_DISCONECT = "P06";
    public static final String CMD_P07_RESPONSE_DISCONECT = "P07";

    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> commandHandlerList;

    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> commandHandlerList) {
        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.commandHandlerList = commandHandlerList;
    }

    public String proxyProcess(String msg) {
        try {

            String firstMsgUrl = "";
            int firstMsgPort = 0;
            RespondsMsg firstRespondsMsg = null;

            try {
                // fields are separated by FS, the message ends with ETX
                String msgNoETX = BaseUnpacker.elementAt(msg, "\u0003", 0, 1);
                String firstCmd = BaseUnpacker.elementAt(msgNoETX, "\u001c", 0, 1);
                firstMsgUrl = BaseUnpacker.elementAt(msgNoETX, "\u001c", 2, 1);
                firstMsgPort = PaxStringUtil.parseInt(BaseUnpacker.elementAt(msgNoETX, "\u001c", 3, 1));
                int firstTimeout = PaxStringUtil.parseInt(BaseUnpacker.elementAt(msgNoETX, "\u001c", 4, 1));
                firstRespondsMsg = new RespondsMsg(firstCmd, "", 0, firstTimeout, firstMsgUrl, firstMsgPort);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
            }

            if (posConnection.open() < 0) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }

            String requestBuf = "";

            for (CommandHandler commandHandler: commandHandlerList) {
                if (commandHandler.shouldHandleTheCommand(firstRespondsMsg.cmd) && commandHandler instanceof CommandP00Handler) {
                    HandleResult handleResult = ((CommandP00Handler)commandHandler).handleFirstP00(msg, firstRespondsMsg, posConnection, hostConnection);
                    // 1: respond with msg, 2: send msg to the POS
                    if (handleResult.action == HandleResult.ACTION_RETURN) {
                        return handleResult.msg;
                    } else if (handleResult.action == HandleResult.ACTION_EXCHANGE) {
                        requestBuf = handleResult.msg;
                    }
                    break;
                }
            }

            while (true) {
                StringBuffer responseBuf = new StringBuffer();
                if (isError(posConnection.exchange(requestBuf, responseBuf))) {
                    return POS_CONNECT_ERROR;
                }
                RespondsMsg respondsMsg = unpack(responseBuf.toString());
                String responseBufString = responseBuf.toString();
                for (CommandHandler commandHandler: commandHandlerList) {
                    if (commandHandler.shouldHandleTheCommand(respondsMsg.cmd)) {
                        HandleResult handleMsg = commandHandler.handle(responseBufString, respondsMsg, posConnection, hostConnection);
                        if (handleMsg.action == HandleResult.ACTION_RETURN) {
                            return handleMsg.msg;
                        } else if (handleMsg.action == HandleResult.ACTION_EXCHANGE) {
                            requestBuf = handleMsg.msg;
                        }
                        break;
                    }
                }
            }
        } finally {
            for (CommandHandler commandHandler: commandHandlerList) {
                if (commandHandler instanceof CommandP04Handler) {
                    ((CommandP04Handler)commandHandler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }

    }

    public static boolean isError(int ret) {
        if (ret < 0) {
            return true;
        }
        return false;
    }

    public static RespondsMsg unpack(String buf) {
        String url = "";
        int urlPort = 0;
        String message = "";
        int expectLen = 0;
        int timeout = 5000;
        String cmd;
        buf = BaseUnpacker.elementAt(buf, "\u0003", 0, 1);
        String separator = "\u001c";
        cmd = BaseUnpacker.elementAt(buf, separator, 1, 1);
        if (cmd.equals(CMD_P00_REQUEST_CONNECT)) {
            url = BaseUnpacker.elementAt(buf, separator, 3, 1);
            urlPort = PaxStringUtil.parseInt(BaseUnpacker.elementAt(buf, separator, 4, 1));
        } else if (cmd.equals(CMD_P02_REQUEST_SEND)) {
            message = BaseUnpacker.elementAt(buf, separator, 3, 1);
        } else if (cmd.equals(CMD_P04_REQUEST_RECV)) {
            expectLen = PaxStringUtil.parseInt(BaseUnpacker.elementAt(buf, separator, 3, 1));
            timeout = PaxStringUtil.parseInt(BaseUnpacker.elementAt(buf, separator, 4, 1));
        }
        return new RespondsMsg(cmd, message, expectLen, timeout, url, urlPort);
    }


    public static String packRequest(String command, String rspCode, String rspMsg, String message) {
        StringBuilder retBuf;
        retBuf = new StringBuilder(command);

        retBuf.append("\u001c");
        retBuf.append("1.54");
        retBuf.append("\u001c");
        retBuf.append(rspCode);
        retBuf.append("\u001c");
        retBuf.append(rspMsg);

        if (rspMsg.length() < 32) {
            for (int i = 0; i < 32 - rspMsg.length(); i++) {
                retBuf.append(" ");
            }
        }
        if (command.equals(CMD_P01_RESPONSE_CONNECT) || command.equals(CMD_P03_RESPONSE_SEND) || command.equals(CMD_P07_RESPONSE_DISCONECT)) {
            retBuf.append("\u0003");
        } else if (command.equals(CMD_P05_RESPONSE_RECV)) {
            retBuf.append("\u001c");
            retBuf.append(message);
            retBuf.append("\u0003");
        }
        char cl = POSLinkCommon.lrc(retBuf.toString());
        retBuf.append(cl);
        return "\u0002" + retBuf.toString();
    }

    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }
}
