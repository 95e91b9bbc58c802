/*
 * Wraps a device base-system service that is loaded at run time through NeptuneBase.loadDex, and
 * uses it for LED control, beeps, a readiness check, random bytes and a notification light. The
 * constructor resolves the service singleton and each Method once. Each public call then invokes
 * its stored Method on that singleton. Any failure is turned into a BaseSystemException: the
 * integer exceptionCode field is read from the wrapped cause and mapped through toBaseException.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EBaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseSystemImpl implements BaseSystemApi {

    /**
     * Singleton returned by the loaded class's static getInstance, and the target of every
     * reflective call below.
     */
    private Object instance;
    private Method ledControlMethod;
    private Method beepMethod;
    private Method beepFMethod;
    private Method baseStatusMethod;
    private Method randomMethod;
    private Method devNotifyLightMethod;

    public BaseSystemImpl(Context context) {
        try {
            final Class<?> clazz = NeptuneBase.loadDex(context).loadClass("com.pax.api.BaseSystemManager");
            instance = loadInstance(clazz);

            ledControlMethod = clazz.getMethod("ledControl", byte.class, byte.class);
            beepMethod = clazz.getMethod("beep");
            beepFMethod = clazz.getMethod("beepF", byte.class, int.class);
            baseStatusMethod = clazz.getMethod("getBaseStatus");
            randomMethod = clazz.getMethod("pciGetRandom", int.class);

            devNotifyLightMethod = clazz.getMethod("devNotifyLight", byte.class, byte.class);
        } catch (Exception e) {
            // A loading or lookup failure is only logged, so the object is still built. Fields
            // left null make later calls throw inside their try blocks; with no cause, those calls
            // are reported through code -1 as ERROR_CLOCK_CHIP.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object loadInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // invoke(null) is enough because getInstance is static and the receiver is ignored.
        return clazz.getMethod("getInstance").invoke(null);
    }

    /**
     * Reads a public exceptionCode field from the service's exception by name. A null cause, a
     * missing field or a field that cannot be read as an int all give -1.
     */
    private static int getExceptionCode(Throwable e) {
        try {
            final Class<?> clazz = e.getClass();
            final Field field = clazz.getField("exceptionCode");
            return field.getInt(e);
        } catch (Exception e1) {
            return -1;
        }
    }

    /**
     * Unlisted codes fall to DEVICES_ERR_UNEXPECTED, the same result as 0x61. The value -1, which
     * getExceptionCode also returns when no code can be read, maps to ERROR_CLOCK_CHIP.
     */
    private EBaseSystemException toBaseException(int exceptionCode) {
        switch (exceptionCode) {
            case -1:
                return EBaseSystemException.ERROR_CLOCK_CHIP;
            case 16:
                return EBaseSystemException.ERROR_WRITE_CSN;
            case 102:
                return EBaseSystemException.ERROR_DISABLED;
            case 1:
                return EBaseSystemException.ERROR_YEAR;
            case 2:
                return EBaseSystemException.ERROR_MONTH;
            case 3:
                return EBaseSystemException.ERROR_DAY;
            case 4:
                return EBaseSystemException.ERROR_HOUR;
            case 5:
                return EBaseSystemException.ERROR_MIN;
            case 6:
                return EBaseSystemException.ERROR_SECOND;
            case 7:
                return EBaseSystemException.ERROR_TIME_LENGTH;
            case 0x61:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
            case 0x62:
                return EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EBaseSystemException.DEVICES_ERR_CONNECT;
            case 100:
                return EBaseSystemException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EBaseSystemException.DEVICES_ERR_NO_PERMISSION;
            default:
                break;
        }

        return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
    }

    @Override
    public void setLedControl(byte led, BaseSystemManager.LedMode ledMode) throws BaseSystemException {
        try {
            // ledMode is reduced to getMode() before the call. A null ledMode throws
            // NullPointerException here, which is caught and mapped like any other failure.
            ledControlMethod.invoke(instance, led, ledMode.getMode());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // Method.invoke wraps the service's own exception in an InvocationTargetException, so
            // the code is read from getCause() and not from e.
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void beep() throws BaseSystemException {
        try {
            beepMethod.invoke(instance);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void beepFrequency(byte volume, int frequency) throws BaseSystemException {
        try {
            beepFMethod.invoke(instance, volume, frequency);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public boolean isBaseReady() throws BaseSystemException {
        try {
            // The boxed result is unboxed to int. Only a status of exactly 1 counts as ready; any
            // other value returns false.
            final int ready = (int) baseStatusMethod.invoke(instance);
            return ready == 1;
        } catch (Exception e) {
            // isBaseReady, getRandom and notifyLight map a failure without logging it first,
            // unlike the three calls above.
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public byte[] getRandom(int maxLength) throws BaseSystemException {
        try {
            return (byte[]) randomMethod.invoke(instance, maxLength);
        } catch (Exception e) {
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void notifyLight(byte light, byte colorIndex) throws BaseSystemException {
        try {
            devNotifyLightMethod.invoke(instance, light, colorIndex);
        } catch (Exception e) {
            throw new BaseSystemException(toBaseException(getExceptionCode(e.getCause())));
        }
    }
}
