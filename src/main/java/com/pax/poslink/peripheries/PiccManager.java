/*
 * Wraps a contactless card reader from PiccReaderImpl and a BaseSystemImpl in one process-wide
 * instance. open and close first switch the reader and then call notifyLight with the same first
 * argument, 0x01 on open and 0x00 on close. detect turns the reader's DetectedCard into a public
 * CardInfo.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.BaseSystemApi;
import com.pax.poslink.internal.BaseSystemImpl;
import com.pax.poslink.internal.PiccReader;
import com.pax.poslink.internal.PiccReaderImpl;
import com.pax.poslink.internal.PiccTypes;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.util.LogStaticWrapper;

public class PiccManager {

    private PiccReader piccController;

    private BaseSystemApi powerController;

    private static PiccManager instance;

    public static synchronized PiccManager getInstance(Context context) {
        if (instance == null) {
            instance = new PiccManager(context);
        }
        return instance;
    }

    private PiccManager(Context context) {
        piccController = PiccReaderImpl.obtain(context);
        powerController = new BaseSystemImpl(context);
    }

    /**
     * If activate throws, the PiccException leaves before notifyLight or the log line runs. A
     * BaseSystemException from notifyLight is swallowed, so a light failure never makes open fail;
     * close handles it the same way.
     */
    public void open() throws PiccException {
        piccController.activate();
        try {
            powerController.notifyLight((byte) 0x03, (byte) 0x01);
        } catch (BaseSystemException e) {

        }
        LogStaticWrapper.getLog().v("Picc Open...");
    }

    public void close() throws PiccException {
        piccController.deactivate();
        try {
            powerController.notifyLight((byte) 0x03, (byte) 0x00);
        } catch (BaseSystemException e) {

        }
        LogStaticWrapper.getLog().v("Picc Close...");
    }

    /**
     * Returns null when the reader reports no card; otherwise copies the serial info and the other
     * data into a new CardInfo.
     */
    public CardInfo detect(DetectMode mode) throws PiccException {
        PiccTypes.DetectedCard detected = piccController.getCardInfo(mode.getDetectMode());
        if (detected == null) {
            return null;
        }
        return new CardInfo(detected.getSerialInfo(), detected.getOther());
    }

    /**
     * There is only one mode; its byte is the character 'M', which getCardInfo receives unchanged.
     */
    public enum DetectMode {
        ONLY_M((byte) 'M');

        private byte detectMode;

        DetectMode(byte detectMode) {
            this.detectMode = detectMode;
        }

        public byte getDetectMode() {
            return detectMode;
        }
    }

}
