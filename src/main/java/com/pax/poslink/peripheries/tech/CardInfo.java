/*
 * Works out which card technology a card supports from its serial number and the extra bytes read
 * with it. The constructor takes one to three tag bytes from extraInfo according to the serial
 * length and treats the last of them as the SAK. It records tech 9 or tech 8, and hasTech checks
 * for it. MifareClassic reads the same tag bytes to set the card's size and type.
 */
package com.pax.poslink.peripheries.tech;

import java.util.ArrayList;
import java.util.List;

public class CardInfo {
    /**
     * SAK values accepted as MIFARE Classic; each one has a matching case in MifareClassic's
     * constructor.
     */
    private final static byte[] SAK_VALUES = {1, 8, 9, 16, 17, 24, 40, 56, -120, -104, -72};
    private final byte[] serialInfo;
    private byte[] extraInfo;
    private byte[] tagInfo;
    private List<Integer> techList;

    public CardInfo(byte[] serialInfo, byte[] extraInfo) {
        this.serialInfo = serialInfo;
        this.extraInfo = extraInfo;
        initTechnologies();
    }

    private void initTechnologies() {
        // A 4-byte serial takes extraInfo[5], a 7-byte serial takes [5..6], and any other length
        // takes [5..7], so extraInfo must be at least 6, 7 or 8 bytes long.
        if (serialInfo.length == 4) {
            tagInfo = new byte[1];
            tagInfo[0] = extraInfo[5];
        }
        else if (serialInfo.length == 7) {
            tagInfo = new byte[2];
            tagInfo[0] = extraInfo[5];
            tagInfo[1] = extraInfo[6];
        }
        else {
            tagInfo = new byte[3];
            tagInfo[0] = extraInfo[5];
            tagInfo[1] = extraInfo[6];
            tagInfo[2] = extraInfo[7];
        }

        techList = new ArrayList<>();

        List<String> techListStr = new ArrayList<>();
        // The Ultralight test runs first, so a card with SAK 0 and a serial starting 0x04 is never
        // also tagged as Classic.
        if (tagInfo[tagInfo.length - 1] == 0x0 && serialInfo[0] == 0x04) {
            techListStr.add(MifareUltralight.class.getName());
            techList.add(9);
        }
        else if (isMifareClassic()) {
            techListStr.add(MifareClassic.class.getName());
            techList.add(8);
        }

    }

    private boolean isMifareClassic() {
        for (byte tmp : SAK_VALUES) {
            if (tmp == tagInfo[tagInfo.length - 1])
                return true;
        }
        return false;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    byte[] getTagInfo() {
        return tagInfo;
    }

    public boolean hasTech(int techType) {
        return techList.contains(techType);
    }
}
