/*
 * Implements BaseSystemDevice by calling a terminal SDK class through reflection. The constructor
 * loads com.pax.api.BaseSystemManager through the class loader from NeptuneBase.loadDex, takes its
 * singleton and looks up one Method per operation; each interface method then invokes its Method
 * on that singleton. SDK failures become a BaseSystemException carrying an EBaseSystemException
 * chosen from the cause's exceptionCode field.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EBaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseSystemAdapter implements BaseSystemDevice {

    /**
     * These stay null if the constructor's lookup fails; invoking then throws inside the callers'
     * try blocks and surfaces as a BaseSystemException.
     */
    private Object instance;
    private Method ledControlMethod;
    private Method beepMethod;
    private Method beepFMethod;
    private Method baseStatusMethod;
    private Method pciGetRandomMethod;
    private Method devNotifyLightMethod;

    /**
     * Any failure is only logged, and the lookups run in order, so a missing method leaves it and
     * every Method after it null while the earlier ones stay usable.
     */
    public BaseSystemAdapter(Context context) {
        try {
            ClassLoader loader = NeptuneBase.loadDex(context);
            Class<?> base = loader.loadClass("com.pax.api.BaseSystemManager");
            instance = getSingletonInstance(base);
            ledControlMethod = base.getMethod("ledControl", byte.class, byte.class);
            beepMethod = base.getMethod("beep");
            beepFMethod = base.getMethod("beepF", byte.class, int.class);
            baseStatusMethod =  base.getMethod("getBaseStatus");
            pciGetRandomMethod = base.getMethod("pciGetRandom", int.class);
            devNotifyLightMethod = base.getMethod("devNotifyLight", byte.class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Calls the class's static getInstance with no arguments; invoke ignores the null target for a
     * static method.
     */
    private static Object getSingletonInstance(Class<?> cls) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getInstanceMethod = cls.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    @Override
    public void setLedControl(byte ledID, BaseSystemManager.LedMode mode) throws BaseSystemException {
        try {
            ledControlMethod.invoke(instance, ledID, mode.getMode());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // The SDK's own exception arrives as the cause of the InvocationTargetException, and
            // its code picks the EBaseSystemException, e.g. a code of 0x63 becomes
            // DEVICES_ERR_CONNECT.
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void beep() throws BaseSystemException {
        try {
            beepMethod.invoke(instance);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void beepWithFrequency(byte freq, int duration) throws BaseSystemException {
        try {
            beepFMethod.invoke(instance, freq, duration);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public boolean isBaseStatusOk() throws BaseSystemException {
        try {
            // The reflected int comes back boxed and is unboxed by the cast; only a status of 1
            // counts as ok, and unlike the void calls, failures here are not logged.
            int fTermStatus = (int) baseStatusMethod.invoke(instance);
            return fTermStatus == 1;
        } catch (Exception e) {
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public byte[] getRandomBytes(int sByteSize) throws BaseSystemException {
        try {
            return (byte[]) pciGetRandomMethod.invoke(instance, sByteSize);
        } catch (Exception e) {
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void notifyLight(byte lightID, byte lightStatu) throws BaseSystemException {
        try {
            devNotifyLightMethod.invoke(instance, lightID, lightStatu);
        } catch (Exception e) {
            throw new BaseSystemException(mapErrorCode(getExceptionCode(e.getCause())));
        }
    }

    /**
     * Reads a public int field named exceptionCode from the throwable; a null cause, a missing
     * field or any other failure gives -1.
     */
    private static int getExceptionCode(Throwable e) {
        try {
            return e.getClass().getField("exceptionCode").getInt(e);
        } catch (Exception ignored) { }
        return -1;
    }

    /**
     * Maps SDK codes 1 to 7, 0x10 and 0x61 to 0x66 to their EBaseSystemException values; -1
     * becomes ERROR_CLOCK_CHIP and any other code DEVICES_ERR_UNEXPECTED.
     */
    private EBaseSystemException mapErrorCode(int exceptionCode) {
        switch (exceptionCode) {
            case -1:
                return EBaseSystemException.ERROR_CLOCK_CHIP;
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
            case 0x10:
                return EBaseSystemException.ERROR_WRITE_CSN;
            case 0x61:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
            case 0x62:
                return EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT;
            case 0x63:
                return EBaseSystemException.DEVICES_ERR_CONNECT;
            case 0x64:
                return EBaseSystemException.DEVICES_ERR_NO_SUPPORT;
            case 0x65:
                return EBaseSystemException.DEVICES_ERR_NO_PERMISSION;
            case 0x66:
                return EBaseSystemException.ERROR_DISABLED;
            default:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
        }
    }
}
