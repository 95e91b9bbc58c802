package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * Handles one kind of frame the terminal sends during a proxy exchange.
 */
public interface CommandHandler {
    /**
     * Picks the handler for a frame by its command name before handle is called.
     */
    boolean shouldHandleTheCommand(String commandName);

    /**
     * The returned HandleResult tells the caller what to do next.
     */
    HandleResult handle(String req, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection);
}
