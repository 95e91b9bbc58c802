package com.pax.poslink.internal;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;

/**
 * The device's base system (LED, beeper, cradle, random numbers, notify light), as
 * BaseSystemManager uses it.
 */
public interface BaseSystemDevice {
    /**
     * Same operations as BaseSystemApi, under the names BaseSystemManager uses.
     */
    void setLedControl(byte ledID, BaseSystemManager.LedMode mode) throws BaseSystemException;

    void beep() throws BaseSystemException;

    void beepWithFrequency(byte freq, int duration) throws BaseSystemException;

    boolean isBaseStatusOk() throws BaseSystemException;

    /**
     * sByteSize is the number of random bytes asked for.
     */
    byte[] getRandomBytes(int sByteSize) throws BaseSystemException;

    void notifyLight(byte lightID, byte lightStatu) throws BaseSystemException;
}
