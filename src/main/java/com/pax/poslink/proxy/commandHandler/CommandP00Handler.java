package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class CommandP00Handler implements CommandHandler{
    public static HandleResult handleWithoutAckFirst(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host, int onFail) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u00020\u001c" + command, 1));

        if (!host.isNetworkAvailable()) {
            LogStaticWrapper.getLog().v("Network is not available. Please check whether your network is connected");
            return buildConnectFailResult(onFail);
        } else {
            try {
                ProcessTransResult ret = host.connect(msg.url, msg.urlPort, msg.timeout);

                if (ret.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
                    String respString = Proxy.packRequest("P01", "000000", "Connect OK", "");
                    LogStaticWrapper.getLog().v(Log.convert2Hex(respString, 0));
                    return new HandleResult(respString, HandleResult.ACTION_EXCHANGE);
                } else {
                    return buildConnectFailResult(onFail);
                }
            } catch (IOException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_RETURN);
            }
        }
    }

    private static HandleResult buildConnectFailResult(int action) {
        String respString = Proxy.packRequest("P01", "000100",
                "Connect Failed", "");
        LogStaticWrapper.getLog().v(Log.convert2Hex(respString, 0));
        return new HandleResult(respString, action);
    }

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P00");
    }

    @Override
    public HandleResult handle(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        pos.writeData("\u0006", 300);
        return handleWithoutAckFirst(command, msg, pos, host, HandleResult.ACTION_EXCHANGE);
    }

    public HandleResult handleFirstP00(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        return handleWithoutAckFirst(command, msg, pos, host, HandleResult.ACTION_EXCHANGE);
    }

}
