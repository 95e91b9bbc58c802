/*
 * Drives one port through a PortManager class loaded at runtime, calling its open, close, send,
 * receive and reset methods by reflection. The port number is fixed at construction. A failure
 * inside the library arrives as the cause of the reflective exception. translateError reads that
 * cause's exceptionCode field and maps it through errorCodeMap to this class's negative codes, and
 * messages turns those codes into text. open and reset return the codes, receive returns an empty
 * array, close and send only log, and sendOrThrow lets the exception reach the caller.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class PortManagerBridge {
    private Method openMethod;
    private Method closeMethod;
    private Method sendMethod;
    private Method receiveMethod;
    private Method resetMethod;
    /**
     * Channel number passed as the first argument of every PortManager call.
     */
    private byte port;
    /**
     * Singleton returned by getInstance. If loading fails, it stays null along with the Method
     * fields, so later calls fail inside their own catch blocks.
     */
    private Object manager;

    public PortManagerBridge(Context context, byte commPort){
        this.port=commPort;
        try {
            Class<?> clz = NeptuneBase.loadDex(context).loadClass("com.pax.api.PortManager");
            Method method = clz.getMethod("getInstance");
            this.manager = method.invoke(null);
            this.openMethod = clz.getMethod("portOpen",byte.class,String.class);
            this.closeMethod = clz.getMethod("portClose", byte.class);
            this.receiveMethod = clz.getMethod("portRecvs",byte.class, int.class, int.class);
            this.sendMethod = clz.getMethod("portSends", byte.class, byte[].class);//portSends(port, data);
            this.resetMethod = clz.getMethod("portReset",byte.class);

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Returns 0 on success, or a translated code such as -116 when the channel is occupied. It
     * returns -1 only when no code can be read from the cause, for example a null cause or one
     * without an exceptionCode field.
     */
    public int open(String mode) {
        try {
            openMethod.invoke(manager,port, mode);
            return 0;
        }catch (Exception e){
            try {
                return translateError (e.getCause ());
            } catch (Exception ex) {
                LogStaticWrapper.getLog().exceptionLog(e);
                return -1;
            }
        }

    }

    public void close(){
        try {
            closeMethod.invoke(manager,port);
        } catch (Exception e) {
            try {
                int ec = translateError (e.getCause ());
                // invalid channel number: nothing to close
                if(ec== -202){
                    return ;
                }
            } catch (Exception exception) {

            }
            // Reached for any code other than -202, and also when translation itself throws.
            LogStaticWrapper.getLog().exceptionLog(e);
        }


    }
    public void send(byte[] data){
        try {
            sendMethod.invoke(manager,port,data);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }
    /**
     * Unlike send, this lets exceptions reach the caller; a failure inside portSends arrives
     * wrapped in InvocationTargetException.
     */
    public void sendOrThrow(byte[] data) throws Exception {

            sendMethod.invoke(manager,port,data);


        }


    /**
     * expectedLength and timeout go straight to portRecvs. The catch path always returns an empty
     * array, so callers cannot tell a timeout from an error by the result.
     */
    public byte[] receive(int expectedLength, int timeout){
        try {
            return (byte[]) receiveMethod.invoke(manager,port,expectedLength,timeout);
        } catch (Exception e) {
            try {
                int errCode = translateError (e.getCause ());
                if(errCode== -101 || errCode == -99){
                    //timeout or unknown error, return empty bytes
                    return new byte[]{};
                }
            } catch (Exception exception) {

            }

            // Other translated codes, such as -103 for a closed channel, are logged before the
            // same empty result is returned.
            LogStaticWrapper.getLog().exceptionLog(e);
            return new byte[]{};
        }
    }

    /**
     * Returns 0 on success, otherwise the translated code. It also returns 0 when no code can be
     * read from the cause.
     */
    public int reset(){
        try {
            resetMethod.invoke(manager,port);
            return 0;
        } catch (Exception e) {
            try {
                int errCode = translateError (e.getCause ());
                // channel not open: returned without logging
                if(errCode== -103){
                    return errCode;
                }
                LogStaticWrapper.getLog().exceptionLog(e);
                return errCode;
            } catch (Exception exception) {
                return 0;
            }
        }
    }


    /**
     * Example: exceptionCode 3 maps to -103, while a code absent from the map, say 7, is logged
     * and becomes -99. A null cause, or a cause without a public exceptionCode field, throws here;
     * each caller handles that in its own way.
     */
    private static int translateError (Throwable e) throws NoSuchFieldException, IllegalAccessException {
        Field f = e.getClass ().getField ("exceptionCode");
        int code = f.getInt (e);
        if (!errorCodeMap.containsKey (code)) {
            LogStaticWrapper.getLog ().e ("PortManager Error=" + code);
            return -99;
        }
        return errorCodeMap.get (code);
    }

    // PortManager exception codes mapped to the codes used by this class
    private static final Map<Integer ,Integer> errorCodeMap = MapBuilder
            .<Integer ,Integer>create ()
            .put (-16, -116)
            .put (3, -103)
            .put (16, -216)
            .put (2, -202)
            .put (5, -205)
            .put (-255, -101)
            .toMap ();

    /**
     * Text for every value errorCodeMap can produce, plus -99 for codes missing from that map.
     */
    public static final Map<Integer, String> messages = MapBuilder
            .<Integer, String>create()
            .put(-116, "CHANNEL IS OCCUPIED")
            .put(-103, "CHANNEL IS NOT OPEN")
            .put(-216, "DEVICE NOT FIND")
            .put(-202, "INVALID CHANNEL NUMBER")
            .put(-205, "NO AVAILABLE PORTS")
            .put(-101, "TIMEOUT RECEIVING DATA")
            .put(-99, "UNKNOWN ERROR")
            .toMap();

}
