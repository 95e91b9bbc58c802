package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.BaseSystemAdapter;
import com.pax.poslink.internal.BaseSystemDevice;
import com.pax.poslink.internal.CardDetector;
import com.pax.poslink.internal.PiccDevice;
import com.pax.poslink.internal.PiccDeviceFactory;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * The PiccManager is used to control the Contactless reader.
 */
public class PiccManager {

    private PiccDevice piccDevice;
    private BaseSystemDevice baseSystem;
    private static PiccManager instance = null;
    /**
     * Get static class instance
     *
     * @param context Application Context
     * @return PiccManager instance
     */
    public synchronized static PiccManager getInstance(Context context) {
        if (instance == null) {
            instance = new PiccManager(context);
        }
        return instance;
    }

    private PiccManager(Context context) {
        piccDevice = PiccDeviceFactory.create(context);
        baseSystem = new BaseSystemAdapter(context);
    }

    /**
     * open Picc.
     * @throws PiccException PaxPiccException
     */
    public void open() throws PiccException {
        // The light is set only if open did not throw. A light failure is ignored and does not
        // fail the open.
        piccDevice.open();
        try {
            // turn on indicator light 3
            baseSystem.notifyLight((byte) 3, (byte) 1);
        } catch (BaseSystemException ex) {
        }

        LogStaticWrapper.getLog().v("Picc Open...");
    }

    /**
     * close Picc.
     * @throws PiccException PaxPiccException
     */
    public void close() throws PiccException {
        // If close throws, the light is left on.
        piccDevice.close();
        try {
            // turn off indicator light 3
            baseSystem.notifyLight((byte) 3, (byte) 0);
        } catch (BaseSystemException ex) {
        }
        LogStaticWrapper.getLog().v("Picc Close...");
    }

    /**
     * Detects a card
     * @param mode detect mode
     *
     * @return  {@linkplain CardInfo}  or null
     * @throws PiccException  PaxPiccException
     */
    public CardInfo detect(DetectMode mode) throws  PiccException{
        CardDetector.DetectResult res = piccDevice.detect(mode.getDetectMode());
        // null means no card was detected, and it is passed on to the caller as null.
        if (res == null) {
            return null;
        }

        return new CardInfo(res.getUid(), res.getData());
    }

    /**
     * Enum DetectMode.
     */
    public enum DetectMode {
        /**
         * The byte is forwarded unchanged to the device's detect call.
         */
        ONLY_M((byte) 77);

        private byte mode;

        private DetectMode(byte detectMode) {
            this.mode = detectMode;
        }

        public byte getDetectMode() {
            return mode;
        }
    }

}
