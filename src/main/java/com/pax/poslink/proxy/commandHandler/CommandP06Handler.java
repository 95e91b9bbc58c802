package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP06Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(String commandName) {
        return commandName.equals("P06");
    }

    @Override
    public HandleResult handle(String req, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + req, 0x01));
        hostConnection.disconnect();

        String result;
        result = Proxy.packRequest("P07", "000000", "Disconnect OK", "");
        LogStaticWrapper.getLog().v(Log.Convert2Hex(result, 0x00));
        return new HandleResult(result, HandleResult.ACTION_EXCHANGE);
    }
}
