package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.internal.BaseSystemAdapter;
import com.pax.poslink.internal.BaseSystemDevice;

/**
 * The BaseSystemManager is used to control the system peripheral. like LED, Beep
 */
public class BaseSystemManager {
    private BaseSystemDevice device;

    /**
     * Created lazily under the class lock and kept for the life of the process. Only the first
     * caller's context is used; later context arguments are ignored.
     */
    private static BaseSystemManager instance = null;

    /**
     * Get static class instance
     *
     * @param context Application Context
     * @return BaseSystemManager instance
     */
    public synchronized static BaseSystemManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an Activity.
            instance = new BaseSystemManager(context.getApplicationContext());
        }
        return instance;
    }

    private BaseSystemManager(Context context) {
        device = new BaseSystemAdapter(context);
    }

    /**
     * Enum LedMode. BaseSystemManager -- (lightNum, mode);
     */
    public enum LedMode {
        LIGHT_ON((byte) 0x01),
        LIGHT_OFF((byte) 0x00);
        private byte mode;

        private LedMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }

    /**
     * Enum EBeepMode. BaseSystemManager -- (beepFrequencyEnum, time);
     */
    public enum EBeepMode {
        FREQUENCY_LEVEL_0((byte) 0),
        FREQUENCY_LEVEL_1((byte) 1),
        FREQUENCY_LEVEL_2((byte) 2),
        FREQUENCY_LEVEL_3((byte) 3),
        FREQUENCY_LEVEL_4((byte) 4),
        FREQUENCY_LEVEL_5((byte) 5),
        FREQUENCY_LEVEL_6((byte) 6);
        private byte mode;

        private EBeepMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }

    /**
     * Control the LED ON or OFF.
     * @param ledIndex LED index
     * @param ledMode ON/OFF using LedMode.LIGHT_ON/LIGHT_OFF
     * @throws BaseSystemException
     */
    public void ledControl(byte ledIndex, LedMode ledMode) throws BaseSystemException {
        device.setLedControl( ledIndex, ledMode);
    }

    /**
     * Control the PAX BEEP.
     * @throws BaseSystemException
     */
    public void beep() throws BaseSystemException {
        device.beep();
    }

    /**
     * Control the PAX BEEP with frequency control.
     * @param beepFrequency the frequency you want beep
     * @param time   beep time
     * @throws BaseSystemException
     */
    public void beep(EBeepMode beepFrequency, int time) throws BaseSystemException {
        // Only the enum's byte code reaches the device, so a null beepFrequency throws
        // NullPointerException before anything is sent.
        device.beepWithFrequency(beepFrequency.getMode(), time);
    }

    /**
     * get the terminal is on cradle or not.
     * @return true:on cradle ; false:not on cradle.
     */
    public boolean isOnBase() {
        // Any BaseSystemException is reported as false, so "not on cradle" and "status could not
        // be read" look the same to callers.
        try {
            return device.isBaseStatusOk();
        } catch (BaseSystemException ex) {
            return false;
        }
    }
}
