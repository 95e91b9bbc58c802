/*
 * Runs the normal P06 handling, then sends the reply the parent built to the POS itself. It always
 * ends the exchange, with either a POS connection error or success.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * P06 for the POS listener: no transaction follows the disconnect, so P07 is sent and the relay ends.
 */
public class CommandP06POSlistenerHandler extends CommandP06Handler {
    @Override
    public HandleResult handle(String req, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        HandleResult result = super.handle(req, respondsMsg, posConnection, hostConnection);
        // A negative writeData result means the reply did not reach the POS. Only the parent's msg
        // is used here; its result code is not checked.
        if (posConnection.writeData(result.msg, 3000) < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return new HandleResult(Proxy.POS_CONNECT_ERROR, HandleResult.ACTION_RETURN);
        }
        return new HandleResult(Proxy.PROCESS_POS_MESSAGE_SUCCESS, HandleResult.ACTION_RETURN);
    }
}
