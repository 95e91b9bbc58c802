package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.internal.BaseSystemApi;
import com.pax.poslink.internal.BaseSystemImpl;

/**
 * This class provides access to base system peripherals, e.g, LED and beep.
 */
public class BaseSystemManager {
    /**
     * Process-wide singleton; only the first caller's context is used.
     */
    private static BaseSystemManager instance;

    private BaseSystemApi delegate;

    private BaseSystemManager(Context context) {
        delegate = new BaseSystemImpl(context);
    }

    /**
     * get the instance of BaseSystemManager object. Synchronizing function
     *
     * @param context context whose application context is used
     * @return the shared BaseSystemManager
     */
    public static synchronized BaseSystemManager getInstance(Context context) {
        // Synchronized, so concurrent first calls never create two delegates.
        if (instance == null) {
            // The application context is stored rather than the caller's, so an Activity passed in
            // is not held for the process lifetime.
            instance = new BaseSystemManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Set LED on/off
     *
     * @param ledIndex index of the LED
     * @param ledMode  {@link LedMode}
     * @throws BaseSystemException
     */
    public void ledControl(final byte ledIndex, final LedMode ledMode) throws BaseSystemException {
        delegate.setLedControl(ledIndex, ledMode);
    }

    /**
     * Play once wave tone by default.
     *
     * @throws BaseSystemException
     */
    public void beep() throws BaseSystemException {
        delegate.beep();
    }

    /**
     * Play one or more beeps of a specified tone
     *
     * @param mode    {@link EBeepMode}
     * @param dlyTime Beep off time length
     * @throws BaseSystemException
     */
    public void beep(final EBeepMode mode, final int dlyTime) throws BaseSystemException {
        // Sends the raw byte of the enum; a null mode throws NullPointerException.
        delegate.beepFrequency(mode.getMode(), dlyTime);
    }

    /**
     * @return Whether the device is on the base
     * true: Is on base
     * false: Not on base, or the state could not be read
     */
    public boolean isOnBase() {
        try {
            // A read failure is reported as "not on base" rather than thrown.
            return delegate.isBaseReady();
        } catch (BaseSystemException e) {
            return false;
        }
    }

    /**
     * LED mode
     */
    public enum LedMode {
        /**
         * LED on;
         */
        LIGHT_ON((byte) 0x01),
        /**
         * LED off;
         */
        LIGHT_OFF((byte) 0x00);

        /**
         * Byte sent to the device for this LED state.
         */
        private byte mode;

        LedMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }

    /**
     * beep mode
     */
    public enum EBeepMode {
        /**
         * Level 0 tone
         */
        FREQUENCY_LEVEL_0((byte) 0x00),
        /**
         * Level 1 tone
         */
        FREQUENCY_LEVEL_1((byte) 0x01),
        /**
         * Level 2 tone
         */
        FREQUENCY_LEVEL_2((byte) 0x02),
        /**
         * Level 3 tone
         */
        FREQUENCY_LEVEL_3((byte) 0x03),
        /**
         * Level 4 tone
         */
        FREQUENCY_LEVEL_4((byte) 0x04),
        /**
         * Level 5 tone
         */
        FREQUENCY_LEVEL_5((byte) 0x05),
        /**
         * Level 6 tone
         */
        FREQUENCY_LEVEL_6((byte) 0x06);

        /**
         * Byte sent to the device as the tone level.
         */
        private byte mode;

        EBeepMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }
}
