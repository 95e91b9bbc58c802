/*
 * Drives an IC card reader through the com.pax.api IccManager class, loaded at run time from
 * NeptuneBase's dex and reached only by reflection. The constructor resolves the singleton and six
 * Method handles once. Every operation except lightIcc then rejects channel 0, invokes its handle
 * and turns any failure into a PaxIccException, taking the error code from the public
 * exceptionCode field of the invocation's cause. APDU data is carried by APDU_SEND and APDU_RESP
 * objects, which toApduSend builds and toApduResp reads by reflection.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApduRespInfo;
import com.pax.poslink.entity.ApduSendInfo;
import com.pax.poslink.exceptions.EIccPaxException;
import com.pax.poslink.exceptions.PaxIccException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectiveIccManager {
    private Object iccManager;
    private Class<?> apduSendClass;
    private Method initMethod;
    private Method closeMethod;
    private Method detectMethod;
    private Method lightMethod;
    private Method autoRespMethod;
    private Method isoCommandMethod;

    /**
     * Any failure here is only logged, which leaves the remaining fields null. A later operation
     * then hits a NullPointerException inside its try block; that exception has no cause, so
     * exceptionCodeOf returns -1 and the caller receives DEVICES_ERR_UNEXPECTED.
     */
    public ReflectiveIccManager(Context context) {
        try {
            ClassLoader dexClassLoader = NeptuneBase.loadDex(context);
            Class<?> iccManagerClass = dexClassLoader.loadClass("com.pax.api.IccManager");
            // fails early when the response model is missing from the loaded dex
            dexClassLoader.loadClass("com.pax.api.model.APDU_RESP");
            apduSendClass = dexClassLoader.loadClass("com.pax.api.model.APDU_SEND");
            Method getInstanceMethod = iccManagerClass.getMethod("getInstance");
            // getInstance is static, so invoke is given a null target.
            iccManager = getInstanceMethod.invoke(null);
            initMethod = iccManagerClass.getMethod("iccInit", byte.class);
            closeMethod = iccManagerClass.getMethod("iccClose", byte.class);
            detectMethod = iccManagerClass.getMethod("iccDetect", byte.class);
            lightMethod = iccManagerClass.getMethod("iccLight", byte.class);
            autoRespMethod = iccManagerClass.getMethod("iccAutoResp", byte.class, byte.class);
            isoCommandMethod = iccManagerClass.getMethod("iccIsoCommand", byte.class, apduSendClass);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Passes the command, data, Lc and Le to the four-argument APDU_SEND constructor, with Lc and
     * Le cast to short. A constructor that cannot be found has no cause and becomes
     * DEVICES_ERR_UNEXPECTED. An exception thrown by the constructor itself is the cause and is
     * mapped by its exceptionCode.
     */
    private Object toApduSend(ApduSendInfo apduSend) throws PaxIccException {
        try {
            Constructor<?> constructor = apduSendClass.getConstructor(byte[].class, byte[].class, short.class, short.class);
            return constructor.newInstance(apduSend.getCommand(),
                                           apduSend.getDataIn(),
                                           (short) apduSend.getLc(),
                                           (short) apduSend.getLe());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    /**
     * Reads the public SWA, SWB, DataOut and LenOut fields; Field.get returns LenOut boxed, and it
     * is unboxed through Short. If the response is null or any field is missing or has an
     * incompatible type, this returns null rather than throwing.
     */
    private ApduRespInfo toApduResp(Object response) {
        try {
            Field swaField = response.getClass().getField("SWA");
            Field swbField = response.getClass().getField("SWB");
            Field dataOutField = response.getClass().getField("DataOut");
            Field lenOutField = response.getClass().getField("LenOut");
            return new ApduRespInfo(
                    swaField.getByte(response),
                    swbField.getByte(response),
                    (byte[]) dataOutField.get(response),
                    ((Short) lenOutField.get(response)).shortValue()
            );
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return null;
    }

    /**
     * Only channel 0 is rejected; every other byte value is passed to the library unchecked.
     */
    private boolean isChannelInvalid(byte channel) {
        return channel == 0;
    }

    /**
     * Reads the public int field exceptionCode from the cause of a failed reflective call. Any
     * failure to read it, including a null cause or a cause without that field, yields -1.
     */
    private static int exceptionCodeOf(Throwable t) {
        try {
            Field field = t.getClass().getField("exceptionCode");
            return field.getInt(t);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Unlisted codes, including -1, fall to DEVICES_ERR_UNEXPECTED, the same result as code 97.
     * For example, a cause whose exceptionCode is 4 becomes ICC_ERR_CHANNEL.
     */
    private EIccPaxException toIccException(int exceptionCode) {
        switch (exceptionCode) {
            case 3:
                return EIccPaxException.ICC_ERR_PARITY;
            case 4:
                return EIccPaxException.ICC_ERR_CHANNEL;
            case 5:
                return EIccPaxException.ICC_ERR_DATA_LEN;
            case 6:
                return EIccPaxException.ICC_ERR_PROTOCOL;
            case 1:
                return EIccPaxException.ICC_ERR_TIMEOUT;
            case 7:
                return EIccPaxException.ICC_ERR_NO_RESET;
            case -2:
                return EIccPaxException.ICC_ERR_PULLOUT_CARD;
            case 97:
                return EIccPaxException.DEVICES_ERR_UNEXPECTED;
            case 98:
                return EIccPaxException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EIccPaxException.DEVICES_ERR_CONNECT;
            case 100:
                return EIccPaxException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EIccPaxException.DEVICES_ERR_NO_PERMISSION;
            case 102:
                return EIccPaxException.ERROR_DISABLED;
            default:
                return EIccPaxException.DEVICES_ERR_UNEXPECTED;
        }
    }

    protected byte[] initIcc(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            return (byte[]) initMethod.invoke(iccManager, channel);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    protected void closeIcc(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            closeMethod.invoke(iccManager, channel);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    /**
     * The library result is cast to Boolean and unboxed, so a null result from iccDetect causes a
     * NullPointerException that the generic handler turns into DEVICES_ERR_UNEXPECTED.
     */
    protected boolean detectCard(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            return (Boolean) detectMethod.invoke(iccManager, channel);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    /**
     * There is no channel check here because the argument is the light's on (1) or off (0) flag,
     * not a channel.
     */
    protected void lightIcc(byte on) throws PaxIccException {
        try {
            lightMethod.invoke(iccManager, on);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    /**
     * The flag is sent as byte 1 for true and byte 0 for false, to fit iccAutoResp's two byte
     * parameters.
     */
    protected void setAutoResp(byte channel, boolean autoResp) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            autoRespMethod.invoke(iccManager, channel, autoResp ? (byte) 1 : (byte) 0);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }
    }

    /**
     * Steps run in order: the channel check, conversion to APDU_SEND, the call, then conversion
     * back. A PaxIccException from toApduSend passes out unchanged through the first catch, and
     * the result is null when toApduResp cannot read the response.
     */
    protected ApduRespInfo isoCommand(byte channel, ApduSendInfo apduSendInfo) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            Object apduSend = toApduSend(apduSendInfo);
            Object apduResp = isoCommandMethod.invoke(iccManager, channel, apduSend);
            return toApduResp(apduResp);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new PaxIccException(toIccException(exceptionCodeOf(e.getCause())));
        }

    }
}
