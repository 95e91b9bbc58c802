package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.util.StringUtil;
import com.pax.poslink.message.FieldSplitter;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

/**
 * Proxy between POS and Host.
 */
public class Proxy {
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";
    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";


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
    private List<CommandHandler> commandHandlers;


    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;//payload
        public int expectLen;
        public int timeout;

        public String url;
        public int urlPort;


        public RespondsMsg(String cmd, String message, int expectLen, int timeout, String url, int urlPort) {
            this.cmd = cmd;
            this.hostMessage = message;
            this.expectLen = expectLen;
            this.timeout = timeout;
            this.url= url;
            this.urlPort= urlPort;
        }

        @Override
        public String toString() {
            return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d", cmd, hostMessage, expectLen, timeout, url, urlPort);
        }
    }


    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> commandHandlers) {

        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.commandHandlers= commandHandlers;
    }

    public static boolean isError(int ret) {
        return ret < 0;
    }

    public static RespondsMsg unpack(String buf) {
        String cmd = "";
        String hostMsg = "";

        String url = "";
        int urlPort = 0;

        int timeout = 5000;
        int expectLen = 0;
        String tmp = FieldSplitter.split(buf, "\u0003", 0, 1);
        cmd = FieldSplitter.split(tmp,"\u001c", 1,1);
        //parse P00: URL and port
        if (cmd.equals(CMD_P00_REQUEST_CONNECT)){
            url = FieldSplitter.split(tmp,"\u001c", 3,1);
            urlPort = StringUtil.toInt(FieldSplitter.split(tmp, "\u001c", 4, 1));
        }else if (cmd.equals(CMD_P02_REQUEST_SEND)){
            hostMsg = FieldSplitter.split(tmp, "\u001c", 3, 1);
        }else if (cmd.equals(CMD_P04_REQUEST_RECV)){
            expectLen = StringUtil.toInt(FieldSplitter.split(tmp, "\u001c", 3, 1));
            timeout = StringUtil.toInt(FieldSplitter.split(tmp, "\u001c", 4, 1));
        }

        return new RespondsMsg(cmd, hostMsg, expectLen, timeout, url, urlPort);
    }

    public static String packRequest(String cmd, String retcode, String retmsg, String msg) {
        StringBuilder sbMsg = new StringBuilder(cmd);
        sbMsg.append("\u001c");
        sbMsg.append("1.64");
        sbMsg.append("\u001c");
        sbMsg.append(retcode);
        sbMsg.append("\u001c");
        sbMsg.append(retmsg);
        // pad the response message to 32 characters
        if (retmsg.length() < 32) {
            for (int i = 0; i < 32 - retmsg.length(); i++)
                sbMsg.append(" ");
        }

        if (cmd.equals(CMD_P01_RESPONSE_CONNECT) ||
                cmd.equals(CMD_P03_RESPONSE_SEND) ||
                cmd.equals(CMD_P07_RESPONSE_DISCONECT)) {
            sbMsg.append("\u0003");
        } else if (cmd.equals(CMD_P05_RESPONSE_RECV)) {
            sbMsg.append("\u001c");
            sbMsg.append(msg);
            sbMsg.append("\u0003");
        }

        String lrcStr = POSLinkCommon.lrc(sbMsg.toString())+"";
        sbMsg.append(lrcStr);

        return "\u0002"+sbMsg.toString();
    }



    public String proxyProcess(String msg) {
        int ret = 0;
        try {
            RespondsMsg recvMsg = null;

            try {
                // parse the parameters the proxy needs from the client request
                String tmp = FieldSplitter.split(msg, "\u0003", 0, 1);
                String cmd = FieldSplitter.split(tmp, "\u001c", 0, 1);

                String url = FieldSplitter.split(tmp, "\u001c", 2, 1);
                int urlPort = StringUtil.toInt(FieldSplitter.split(tmp, "\u001c", 3, 1));
                int timeout = StringUtil.toInt(FieldSplitter.split(tmp, "\u001c", 4, 1));

                recvMsg = new RespondsMsg(cmd, "", 0, timeout, url, urlPort);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
            }

            ret = posConnection.open();
            if (isError(ret)) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }

            {
                String writeMessage = "";
                // handle the first P00 with the first P00 handler that accepts it
                // action 1: return the message to the caller, action 2: send the message to the POS next
                for (CommandHandler commandHandler : commandHandlers) {
                    if (commandHandler.shouldHandleTheCommand(recvMsg.cmd)) {
                        if (commandHandler instanceof CommandP00Handler) {
                            CommandP00Handler commandP00Handler = (CommandP00Handler) commandHandler;
                            HandleResult handleResult = commandP00Handler.handleFirstP00(msg, recvMsg, posConnection, hostConnection);
                            if (handleResult.action == 1)
                                return handleResult.msg;
                            else if (handleResult.action == 2){
                                writeMessage = handleResult.msg;
                            }
                            break;
                        }
                    }
                }
                // exchange with the POS until a handler asks to return
                while (true) {
                    StringBuffer buff = new StringBuffer();
                    if (isError(posConnection.exchange(writeMessage, buff))) {
                        return POS_CONNECT_ERROR;
                    }
                    recvMsg = unpack(buff.toString());
                    msg = buff.toString();

                    for (CommandHandler commandHandler : commandHandlers) {
                        if (commandHandler.shouldHandleTheCommand(recvMsg.cmd)) {
                            HandleResult handleResult = commandHandler.handle(msg, recvMsg, posConnection, hostConnection);
                            if (handleResult.action == 1){
                                return handleResult.msg;
                            }
                            else if (handleResult.action == 2) {
                                writeMessage = handleResult.msg;
                            }
                            break;
                        }
                    }
                }
            }
        } finally {
            for (CommandHandler commandHandler : commandHandlers) {
                if (commandHandler instanceof CommandP04Handler) {
                    CommandP04Handler commandP04Handler = (CommandP04Handler) commandHandler;
                    commandP04Handler.clear();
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
