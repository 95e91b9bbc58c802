package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP02Handler implements CommandHandler {

    private long nowMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P02");
    }

    @Override
    public HandleResult handle(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002" + command, 1));
        long start, send1, send2, send3;
        start = nowMillis(); // record start time
        String hostMessage = FormatUtil.convertHexToAscii(msg.hostMessage);
        send1 = nowMillis();

        if (Proxy.isError(host.send(hostMessage, msg.timeout))) {
            LogStaticWrapper.getLog().v(" CMD P02, HOST SEND ERROR");
            return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_RETURN);
        }
        send2 = nowMillis();
        String respString = Proxy.packRequest("P03", "000000", "Send OK", "");
        LogStaticWrapper.getLog().v(Log.convert2Hex(respString, 0));
        send3 = nowMillis(); // record after send

        // only log the timing when the whole step took longer than 20 seconds
        if (send3-start > 20000L) {
            LogStaticWrapper.getLog().v("CMD P02 SEND TIME: " + (send1-start) + "ms :" + (send2-send1) + "ms :" + (send3-send2) + "ms.");
        }

        return new HandleResult(respString, HandleResult.ACTION_EXCHANGE);
    }
}
