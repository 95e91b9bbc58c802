/*
 * Wraps a base system manager class loaded at run time, exposing LED, beeper, status, random-byte,
 * notify-light and serial-number calls. The constructor fetches the manager singleton and looks up
 * each Method once. Every public call then invokes its cached Method on that instance. When a call
 * fails, extractExceptionCode reads the cause's public exceptionCode field, and mapErrorCode turns
 * it into an EBaseSystemException wrapped in a BaseSystemException. Construction swallows
 * failures, so the reflector must be built successfully before its calls can reach the device.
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

/**
 * Reflection-based access to the device's BaseSystemManager.
 */
public class BaseSystemReflector {

    /**
     * Singleton returned by the loaded class's static getInstance; every cached Method below is
     * invoked against it.
     */
    private Object manager;
    private Method ledControlMethod;
    private Method beepMethod;
    private Method beepFrequencyMethod;
    private Method getBaseStatusMethod;
    private Method pciGetRandomMethod;
    private Method devNotifyLightMethod;
    private Method readSnMethod;

    public BaseSystemReflector(Context ctx) {
        try {
            // The class is named by string and resolved through the loader returned by
            // NeptuneBase.loadDex, so every member of it must be reached by reflection.
            Class<?> managerClass = NeptuneBase.loadDex(ctx).loadClass("com.pax.api.BaseSystemManager");

            this.manager = loadManagerInstance(managerClass);

            // getMethod finds only public methods whose name and exact parameter types match;
            // byte.class and int.class mean primitive parameters, so invoke unboxes the boxed
            // arguments passed later.
            this.ledControlMethod = managerClass.getMethod("ledControl", byte.class, byte.class);
            this.beepMethod = managerClass.getMethod("beep");
            this.beepFrequencyMethod = managerClass.getMethod("beepF", byte.class, int.class);
            this.getBaseStatusMethod = managerClass.getMethod("getBaseStatus");
            this.pciGetRandomMethod = managerClass.getMethod("pciGetRandom", int.class);
            this.devNotifyLightMethod = managerClass.getMethod("devNotifyLight", byte.class, byte.class);

            this.readSnMethod = managerClass.getMethod("readSN");
        } catch (Exception e) {
            // Any failure is only logged; fields after the failing lookup stay null and the
            // reflector is still handed to the caller.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object loadManagerInstance(Class<?> managerClass)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null receiver is accepted here because getInstance is invoked as a static method.
        Method getInstanceMethod = managerClass.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    /**
     * Reads the public int field exceptionCode from the thrown device exception; getField also
     * finds it when it is declared on a superclass. Any failure in the lookup or the read,
     * including a null throwable, yields -1.
     */
    private static int extractExceptionCode(Throwable t) {
        try {
            Field exceptionCodeField = t.getClass().getField("exceptionCode");
            return exceptionCodeField.getInt(t);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Translates a device error code into the library enum. For example, 16 gives ERROR_WRITE_CSN
     * and -1 gives ERROR_CLOCK_CHIP, while a code with no case, such as 8, falls to
     * DEVICES_ERR_UNEXPECTED, the same value as 97.
     */
    private EBaseSystemException mapErrorCode(int errorCode) {
        switch (errorCode) {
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
            case 16:
                return EBaseSystemException.ERROR_WRITE_CSN;
            case 97:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
            case 98:
                return EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EBaseSystemException.DEVICES_ERR_CONNECT;
            case 100:
                return EBaseSystemException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EBaseSystemException.DEVICES_ERR_NO_PERMISSION;
            case 102:
                return EBaseSystemException.ERROR_DISABLED;
            case -1:
                return EBaseSystemException.ERROR_CLOCK_CHIP;
            default:
                return EBaseSystemException.DEVICES_ERR_UNEXPECTED;
        }
    }

    public void controlLed(byte ledIndex, BaseSystemManager.LedMode mode) throws BaseSystemException {
        try {
            ledControlMethod.invoke(manager, ledIndex, mode.getMode());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // invoke wraps an exception thrown by the device method in InvocationTargetException,
            // so the code is read from its cause rather than from e.
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public void beep() throws BaseSystemException {
        try {
            beepMethod.invoke(manager);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public void beepFrequency(byte frequency, int duration) throws BaseSystemException {
        try {
            beepFrequencyMethod.invoke(manager, frequency, duration);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public boolean getBaseStatus() throws BaseSystemException {
        try {
            // The boxed Integer result is unboxed; only 1 counts as true, so 0 or any other value
            // gives false.
            int result = (Integer) getBaseStatusMethod.invoke(manager);
            return result == 1;
        } catch (Exception e) {
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public byte[] getRandomBytes(int byteCount) throws BaseSystemException {
        try {
            return (byte[]) pciGetRandomMethod.invoke(manager, byteCount);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public void devNotifyLight(byte lightId, byte status) throws BaseSystemException {
        try {
            devNotifyLightMethod.invoke(manager, lightId, status);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }

    public String readSn() throws BaseSystemException {
        try {
            return (String) readSnMethod.invoke(manager);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            throw new BaseSystemException(mapErrorCode(extractExceptionCode(cause)));
        }
    }
}
