package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.FieldSplitter;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {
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

     public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
         public String url;
         public int urlPort;

         public RespondsMsg(String cmd, String hostMessage, int expectLen, int timeout,String url,int urlPort) {
            this.cmd = cmd;
            this.hostMessage = hostMessage;
            this.expectLen = expectLen;
            this.timeout = timeout;
             this.url = url;
             this.urlPort = urlPort;
        }

         @Override
         public String toString() {
             return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d", cmd, hostMessage, expectLen, timeout, url, urlPort);
         }
    }

    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> commandHandlers;

    public Proxy(ProxyPosConnection posConn, ProxyHostConnection hostConne, List<CommandHandler> comHandlers) {
        this.posConnection = posConn;
        this.hostConnection = hostConne;
        this.commandHandlers = comHandlers;
    }

    public static boolean isError(int errCode) {
        return errCode < 0;
    }

     public static RespondsMsg unpack(String cmdStr) {
        String szCmd;
         String cmdBody = FieldSplitter.getField(cmdStr, "\u0003", 0, 1);//cmd body withoutCHK
        szCmd = FieldSplitter.getField(cmdBody, "\u001C", 1, 1);
         String hostmessage="";
         String url="";
         int port = 0;
        int expectLen = 0, timeOutMs = 5000;
        if (szCmd.equals("P00")) {//连接
			url = FieldSplitter.getField(cmdBody, "\u001C", 3, 1);
			port = NumberParser.toInt(FieldSplitter.getField(cmdBody, "\u001C", 4, 1));
        } else if (szCmd.equals("P02")) {//向服务器发送消息
            hostmessage = FieldSplitter.getField(cmdBody, "\u001C", 3, 1);
        } else if (szCmd.equals("P04")) {
            expectLen = NumberParser.toInt(FieldSplitter.getField(cmdBody, "\u001C", 3, 1));
            timeOutMs = NumberParser.toInt(FieldSplitter.getField(cmdBody, "\u001C", 4, 1));
        }

        return new RespondsMsg(szCmd, hostmessage, expectLen, timeOutMs,url,port);
    }

    public static String packRequest(String command, String statusCode, String statusMessage, String data) {

        StringBuilder sbF = new StringBuilder(command);
        sbF.append("\u001C");
        sbF.append("1.57");
        sbF.append("\u001C");
        sbF.append(statusCode);
        sbF.append("\u001C");
        sbF.append(statusMessage);
        if (statusMessage.length() < 32) {
            for (int i = 0; i < 32 - statusMessage.length(); i++) {
                sbF.append(" ");
            }
        }
        if (command.equals(CMD_P01_RESPONSE_CONNECT) || command.equals(CMD_P03_RESPONSE_SEND) || command.equals(CMD_P07_RESPONSE_DISCONECT)) {
            sbF.append("\u0003");
        } else if (command.equals(CMD_P05_RESPONSE_RECV)) {
            sbF.append("\u001C");
            sbF.append(data);
            sbF.append("\u0003");
        }
        sbF.append(POSLinkCommon.lrc(sbF.toString()));
        return "\u0002" + sbF.toString();
    }

    public String proxyProcess(String cmdMsg) {
        RespondsMsg req = null;
        try {
            try
            {
                String cmdBody = FieldSplitter.getField(cmdMsg, "\u0003", 0, 1);//cmd body withoutCHK
                String cmd = FieldSplitter.getField(cmdBody, "\u001C", 0, 1);
                String url = FieldSplitter.getField(cmdBody, "\u001C", 2, 1);
                int port = NumberParser.toInt(FieldSplitter.getField(cmdBody, "\u001C", 3, 1));
                int timeout = NumberParser.toInt(FieldSplitter.getField(cmdBody, "\u001C", 4, 1));
                req = new RespondsMsg(cmd, "", 0, timeout, url, port);
            }
                catch (Exception e){
                e.printStackTrace();
                    Log.exceptionLog(e);
            }

            if (posConnection.open() < 0) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }
            String forwardData = "";
            // action 1: return the message, action 2: send the message to the POS next
            for (CommandHandler commandHandler : commandHandlers) {
                if (commandHandler.shouldHandleTheCommand(req.cmd)) {
                    if (commandHandler instanceof CommandP00Handler) {
                        HandleResult handleResult = ((CommandP00Handler) commandHandler).handleFirstP00(cmdMsg, req, posConnection, hostConnection);
                        if (handleResult.action == 1) {
                            return handleResult.msg;
                        } else if (handleResult.action == 2) {
                            forwardData = handleResult.msg;
                        }
                        break;
                    }
                }
            }

            int status;
            do {
                StringBuffer sb = new StringBuffer();
                status = posConnection.exchange(forwardData, sb);
                if (isError(status)) {
                    return POS_CONNECT_ERROR;
                }
                req = unpack(sb.toString());

                String posToHost = sb.toString();

                // only the first handler that accepts the command handles it
                for (CommandHandler commandHandler : commandHandlers) {
                    if (commandHandler.shouldHandleTheCommand(req.cmd)) {
                        HandleResult handleResult = commandHandler.handle(posToHost, req, posConnection, hostConnection);
                        if (handleResult.action == 1) {
                            return handleResult.msg;
                        } else if (handleResult.action == 2) {
                            forwardData = handleResult.msg;
                        }
                        break;
                    }
                }
            } while (true);
        } finally {
            for (CommandHandler commandHandler : commandHandlers) {
                if (commandHandler instanceof CommandP04Handler) {
                    ((CommandP04Handler) commandHandler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    }

    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }
}
