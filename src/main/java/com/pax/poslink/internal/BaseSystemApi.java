package com.pax.poslink.internal;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;

/**
 * The device's base system as PiccManager and the Mifare classes use it (implemented by
 * BaseSystemImpl).
 */
public interface BaseSystemApi {
    /**
     * The led byte selects the LED to drive. ledMode comes from BaseSystemManager's LedMode.
     */
    void setLedControl(byte led, BaseSystemManager.LedMode ledMode) throws BaseSystemException;

    void beep() throws BaseSystemException;

    void beepFrequency(byte volume, int frequency) throws BaseSystemException;

    boolean isBaseReady() throws BaseSystemException;

    /**
     * maxLength bounds the number of random bytes requested.
     */
    byte[] getRandom(int maxLength) throws BaseSystemException;

    void notifyLight(byte light, byte colorIndex) throws BaseSystemException;
}
