package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP00HandlerPOSListener extends CommandP00Handler {
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P00");
    }

    @Override
    public HandleResult handle(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        pos.writeData("\u0006", 300);
        return handleWithoutAckFirst(command, msg, pos, host, HandleResult.ACTION_EXCHANGE);
    }

    @Override
    public HandleResult handleFirstP00(String command, Proxy.RespondsMsg msg, ProxyPosConnection pos, ProxyHostConnection host) {
        return handleWithoutAckFirst(command, msg, pos, host, HandleResult.ACTION_EXCHANGE);
    }
}
