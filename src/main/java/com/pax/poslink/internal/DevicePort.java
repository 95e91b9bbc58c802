/*
 * Drives a hardware port through a PortManager class that is loaded at runtime from
 * NeptuneBase.loadDex and called only by reflection. The constructor resolves the singleton and
 * the methods once, and every call then passes the stored port number first. On failure, the
 * public exceptionCode field of the wrapped cause is read and translated through ERROR_CODE_MAP
 * into the negative codes described in ERROR_MESSAGES. Each operation then applies its own policy
 * to which codes it returns, logs or ignores.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.Map;

public class DevicePort {
    /**
     * Maps device exception codes to this class's error codes. For example, device code 3 becomes
     * -103, "CHANNEL IS NOT OPEN". -99 is never a map value; mapErrorCode returns it for codes
     * that are not listed.
     */
    private final static Map<Integer, Integer> ERROR_CODE_MAP = MapBuilder.<Integer, Integer>create()
            .put(-16, -116)
            .put(3, -103)
            .put(16, -216)
            .put(2, -202)
            .put(5, -205)
            .put(-255, -101)
            .toMap();

    public final static Map<Integer, String> ERROR_MESSAGES = MapBuilder.<Integer, String>create()
            .put(-116, "CHANNEL IS OCCUPIED")
            .put(-103, "CHANNEL IS NOT OPEN")
            .put(-216, "DEVICE NOT FIND")
            .put(-202, "INVALID CHANNEL NUMBER")
            .put(-205, "NO AVAILABLE PORTS")
            .put(-101, "TIMEOUT RECEIVING DATA")
            .put(-99, "UNKNOWN ERROR")
            .toMap();
    private byte portNo;
    private Object portManagerInstance;

    private Method portOpenMethod;
    private Method portCloseMethod;
    private Method portSendsMethod;
    private Method portRecvsMethod;
    private Method portResetMethod;
    private Method txPoolCheckMethod;

    /**
     * If loading or any lookup fails, the exception is only logged and the remaining Method fields
     * stay null. Later calls then fail inside their own catch blocks, and sendOrThrow throws.
     */
    public DevicePort(Context context, byte port) {
        portNo = port;
        try {
            Class<?> portManagerClass = NeptuneBase.loadDex(context).loadClass("com.pax.api.PortManager");
            portManagerInstance = portManagerClass.getMethod("getInstance")
                    .invoke(null);
            portOpenMethod = portManagerClass.getMethod("portOpen", byte.class, String.class);
            portCloseMethod = portManagerClass.getMethod("portClose", byte.class);
            portRecvsMethod = portManagerClass.getMethod("portRecvs", byte.class, int.class, int.class);
            portSendsMethod = portManagerClass.getMethod("portSends", byte.class, byte[].class);
            portResetMethod = portManagerClass.getMethod("portReset", byte.class);
            txPoolCheckMethod = portManagerClass.getMethod("portTxPoolCheck", byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * getField finds only public fields, so a cause without a public exceptionCode throws
     * NoSuchFieldException. A null cause throws NullPointerException. Callers treat either of
     * these as "unmappable". An unlisted code, such as 7, is logged and becomes -99.
     */
    private static int mapErrorCode(Throwable e) throws NoSuchFieldException, IllegalAccessException {
        int code = e.getClass().getField("exceptionCode").getInt(e);
        Map<Integer, Integer> map = ERROR_CODE_MAP;
        if (!map.containsKey(code)) {
            LogStaticWrapper.getLog().e("PortManager Error=" + code);
            return -99;
        }

        return map.get(code);
    }

    /**
     * Neptune 接口Internal layer.portOpen
     */
    public int open(String mode) {
        // Returns 0 on success and the mapped code on a device error. It returns -1 only when the
        // cause cannot be mapped.
        try {
            portOpenMethod.invoke(portManagerInstance, portNo, mode);
            return 0;
        } catch (Exception e) {
            try {
                return mapErrorCode(e.getCause());
            } catch (Exception e1) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        return -1;
    }

    /**
     * Neptune 接口Internal layer.portClose
     */
    public void close() {
        try {
            portCloseMethod.invoke(portManagerInstance, portNo);
            return;
        } catch (Exception e) {
            try {
                // An invalid channel number (-202) is treated as already closed and is not logged.
                // Every other failure is logged.
                int code = mapErrorCode(e.getCause());
                if (code == -202) {
                    return;
                }
            } catch (Exception e1) {
            }
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Neptune 接口Internal layer.portSends
     */
    public void send(byte[] src) {//ignore exception
        try {
            portSendsMethod.invoke(portManagerInstance, portNo, src);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Unlike send, exceptions propagate unmapped, with device errors wrapped in the reflective
     * InvocationTargetException.
     */
    public void sendOrThrow(byte[] src) throws Exception {
        portSendsMethod.invoke(portManagerInstance, portNo, src);
    }

    /**
     * Neptune 接口Internal layer.portRecvs
     */
    public byte[] receive(int len, int timeout) {
        // Every failure path yields an empty array, so callers cannot tell a timeout from a fault.
        // Timeouts (-101) and unlisted codes (-99) skip the log.
        try {
            return (byte[]) portRecvsMethod.invoke(portManagerInstance, portNo, len, timeout);
        } catch (Exception e) {
            try {
                int code = mapErrorCode(e.getCause());
                if (code == -101 || code == -99) {
                    return new byte[0];
                }
            } catch (Exception se) {
            }
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return new byte[0];
    }

    /**
     * Neptune 接口Internal layer.portReset
     */
    public int reset() {
        // -103 ("not open") is returned without logging, and other mapped codes are logged and
        // returned. An unmappable failure falls through to 0, the same value as success.
        try {
            portResetMethod.invoke(portManagerInstance, portNo);
            return 0;
        } catch (Exception e) {
            try {
                int code = mapErrorCode(e.getCause());
                if (code != -103) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
                return code;
            } catch (Exception e1) {

            }
        }
        return 0;
    }

    /**
     * The invoke result is cast to byte. The method returns true only when the device reports 0,
     * and returns false on any exception.
     */
    public boolean txPoolCheck() {
        try {
            byte result = (byte) txPoolCheckMethod.invoke(portManagerInstance, portNo);
            return result == 0;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return false;
    }
}
