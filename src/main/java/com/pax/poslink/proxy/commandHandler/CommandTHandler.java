package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandTHandler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(String commandName) {
        return commandName.charAt(0) == 'T';
    }

    @Override
    public HandleResult handle(String req, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0002" + req, 0x01));

        posConnection.writeData("\u0006", 300);
        posConnection.close();
        return new HandleResult (req.substring(0x02, req.length() - 0x02), HandleResult.ACTION_RETURN);
    }
}
