// Stand-in for the maker's contact IC card reader (com.pax.api.IccManager). A test inserts a card
// (insertCard): its ATR and the applications it holds (AID -> FCI data). The card answers SELECT by name
// (00 A4 04 00) with the FCI and 90 00, an unknown AID with 6A 82 and other instructions with 6D 00.
package com.pax.api;

import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IccManager {
    private static IccManager instance;

    private final Map<Byte, Card> cards = new HashMap<>();

    private static class Card {
        final byte[] atr;
        final Map<String, byte[]> applications;
        boolean powered;

        Card(byte[] atr, Map<String, byte[]> applications) {
            this.atr = atr;
            this.applications = applications;
        }
    }

    public static synchronized IccManager getInstance() {
        if (instance == null) {
            instance = new IccManager();
        }
        return instance;
    }

    /** Puts a card in the slot; applications maps an AID (hex) to its FCI. */
    public synchronized void insertCard(byte slot, byte[] atr, Map<String, byte[]> applications) {
        cards.put(slot, new Card(atr, applications));
    }

    public synchronized void removeCard(byte slot) {
        cards.remove(slot);
    }

    private Card card(byte slot) throws DeviceException {
        Card card = cards.get(slot);
        if (card == null) {
            throw new DeviceException(-2, "no card in slot " + slot);
        }
        return card;
    }

    public synchronized byte[] iccInit(byte slot) throws DeviceException {
        Card card = card(slot);
        card.powered = true;
        return card.atr;
    }

    public synchronized void iccClose(byte slot) throws DeviceException {
        card(slot).powered = false;
    }

    public synchronized boolean iccDetect(byte slot) {
        return cards.containsKey(slot);
    }

    public void iccLight(byte on) {
    }

    public synchronized void iccAutoResp(byte slot, byte auto) throws DeviceException {
        card(slot);
    }

    public synchronized APDU_RESP iccIsoCommand(byte slot, APDU_SEND send) throws DeviceException {
        Card card = card(slot);
        if (!card.powered) {
            throw new DeviceException(7, "card not reset");
        }
        APDU_RESP resp = new APDU_RESP();
        byte[] fci = null;
        if (send.Command[1] == (byte) 0xA4 && send.Command[2] == 0x04) {
            byte[] aid = Arrays.copyOf(send.DataIn, send.Lc);
            fci = card.applications.get(hex(aid));
            resp.SWA = (byte) (fci == null ? 0x6A : 0x90);
            resp.SWB = (byte) (fci == null ? 0x82 : 0x00);
        } else {
            resp.SWA = 0x6D;
        }
        if (fci != null) {
            resp.DataOut = fci;
            resp.LenOut = (short) fci.length;
        }
        return resp;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
