package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApduRespInfo;
import com.pax.poslink.entity.ApduSendInfo;
import com.pax.poslink.exceptions.PaxIccException;

/**
 * It support Icc card operation.
 */
public class POSLinkIcc {

    /**
     * A single shared instance; every call goes through the one reflective handler.
     */
    private static POSLinkIcc instance;
    private ReflectiveIccManager iccHandler;

    private POSLinkIcc(Context context) {
        this.iccHandler = new ReflectiveIccManager(context);
    }

    /**
     * Get POSLinkIcc instance.
     *
     * @param context app context.
     * @return POSLinkIcc instance.
     */
    public static synchronized POSLinkIcc getInstance(Context context) {
        // The context from the first call is the one the handler keeps. Contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new POSLinkIcc(context);
        }
        return instance;
    }

    /**
     * Initialize Icc card.
     *
     * @param slotType Icc card slot type.
     * @return Contact Card ATR.
     * @throws PaxIccException Pax Icc Exception.
     */
    public byte[] init(byte slotType) throws PaxIccException {
        // Per the method's contract this returns the card's ATR, and failures are raised as
        // PaxIccException.
        return iccHandler.initIcc(slotType);
    }

    /**
     * Close Icc card.
     *
     * @param slotType Icc card slot type.
     * @throws PaxIccException Pax Icc Exception.
     */
    public void close(byte slotType) throws PaxIccException {
        iccHandler.closeIcc(slotType);
    }

    /**
     * Automatic response.
     *
     * @param slotType Icc card slot type.
     * @param autoResp true-Automatic response, false-Non-automatic response.
     * @throws PaxIccException Pax Icc Exception.
     */
    public void autoResp(byte slotType, boolean autoResp) throws PaxIccException {
        iccHandler.setAutoResp(slotType, autoResp);
    }

    /**
     * Detect Icc card.
     *
     * @param slotType Icc card slot type.
     * @return true-card insert, false-card no insert.
     * @throws PaxIccException Pax Icc Exception.
     */
    public boolean detect(byte slotType) throws PaxIccException {
        return iccHandler.detectCard(slotType);
    }

    /**
     * Set Icc light.
     *
     * @param open true-open light, false-close light.
     * @throws PaxIccException Pax Icc Exception.
     */
    public void light(boolean open) throws PaxIccException {
        // The handler expects a byte flag, so true is sent as 1 and false as 0.
        iccHandler.lightIcc(open ? (byte) 1 : (byte) 0);
    }

    /**
     * Send APDU command to Icc card.
     *
     * @param slotType Icc card slot type.
     * @param apduSend APDU data.
     * @return ApduRespInfo.
     * @throws PaxIccException Pax Icc Exception.
     */
    public ApduRespInfo isoCommandByApdu(byte slotType, ApduSendInfo apduSend) throws PaxIccException {
        return iccHandler.isoCommand(slotType, apduSend);
    }

}
