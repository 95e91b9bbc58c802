package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP04Handler implements CommandHandler{
    private boolean firstExchange = true;

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P04");
    }



    @Override
    public HandleResult handle(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002" + command, 1));
        StringBuffer dspFeedbackStr = new StringBuffer();
        if (msg.expectLen != 0 && msg.timeout != 0) {
            int timeOut = 7000;
            if (firstExchange) {
                timeOut = 15000;
            }
            if (Proxy.isError(host.recv(msg.expectLen, timeOut, dspFeedbackStr))) {
                LogStaticWrapper.getLog().v(" CMD P04, HOST RECV ERROR");
                if (pos.writeData(Proxy.packRequest("P05", "100000", "Recv Error", ""), 3000) < 0) {
                    LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
                }
                LogStaticWrapper.getLog().d("CommandP04Handler error");
                return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_EXCHANGE);
            }
        }
        String respString = Proxy.packRequest("P05", "000000", "Recv OK",
                FormatUtil.convertDspToHex(dspFeedbackStr.toString()));
        LogStaticWrapper.getLog().v(Log.convert2Hex(respString, 0));
        LogStaticWrapper.getLog().d("CommandP04Handler ACTION_EXCHANGE");
        firstExchange = false;
        return new HandleResult(respString, HandleResult.ACTION_EXCHANGE);
    }

    public void clear()
    {
        this.firstExchange = true;
    }
}
