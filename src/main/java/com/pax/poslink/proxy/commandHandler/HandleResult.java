/*
 * Pairs a reply string with an int action code, such as ACTION_RETURN or ACTION_EXCHANGE.
 */
package com.pax.poslink.proxy.commandHandler;

public class HandleResult {
    public String msg;
    public int action;
    public static final int ACTION_RETURN = 1;
    public static final int ACTION_EXCHANGE = 2;

    public HandleResult(String msg, int action){
        this.msg = msg;
        this.action = action;
    }
}
