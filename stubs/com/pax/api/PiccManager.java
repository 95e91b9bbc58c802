// Stand-in for the maker's contactless reader (com.pax.api.PiccManager). A test puts one card in the field
// (putClassicCard / putUltralightCard): a Mifare Classic 1K (64 blocks of 16 bytes, transport keys FF..FF)
// or a Mifare Ultralight (16 pages of 4 bytes, READ 0x30 / WRITE 0xA2). The reader keeps the card's data:
// Classic blocks are read and written after the sector is authenticated with the key in its trailer.
package com.pax.api;

import com.pax.api.model.PICC_PARA;
import com.pax.api.model.PiccCardInfo;

import java.util.Arrays;

public class PiccManager {
    private static PiccManager instance;

    public boolean open;
    public byte[] uid;
    public boolean ultralight;
    public byte[][] blocks;
    private int authSector = -1;

    public static synchronized PiccManager getInstance() {
        if (instance == null) {
            instance = new PiccManager();
        }
        return instance;
    }

    public synchronized void putClassicCard(byte[] uid) {
        this.uid = uid;
        ultralight = false;
        blocks = new byte[64][16];
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            trailer[6] = (byte) 0xFF;
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
        authSector = -1;
    }

    public synchronized void putUltralightCard(byte[] uid) {
        this.uid = uid;
        ultralight = true;
        blocks = new byte[16][4];
        authSector = -1;
    }

    public synchronized void removeCard() {
        uid = null;
        blocks = null;
    }

    public void piccOpen() {
        open = true;
    }

    public void piccClose() {
        open = false;
    }

    public synchronized PiccCardInfo piccDetect(byte mode) throws DeviceException {
        checkCard();
        PiccCardInfo info = new PiccCardInfo();
        info.SerialInfo = uid;
        info.Other = new byte[]{0, 0x44, 0, 0, 0, (byte) (ultralight ? 0x00 : 0x08), 0, 0};
        info.CardType = 'M';
        return info;
    }

    private void checkCard() throws DeviceException {
        if (!open) {
            throw new DeviceException(2, "RF module closed");
        }
        if (uid == null) {
            throw new DeviceException(3, "no card");
        }
    }

    public void piccSetup(byte mode, PICC_PARA para) {
    }

    public synchronized byte[] piccCmdExchange(byte[] cmd, int expected) throws DeviceException {
        checkCard();
        if (ultralight && cmd[0] == 0x30) {
            byte[] out = new byte[16];
            for (int i = 0; i < 4; i++) {
                System.arraycopy(blocks[(cmd[1] + i) % 16], 0, out, i * 4, 4);
            }
            return out;
        }
        if (ultralight && cmd[0] == (byte) 0xA2 && cmd.length == 6 && cmd[1] >= 4 && cmd[1] < 16) {
            System.arraycopy(cmd, 2, blocks[cmd[1]], 0, 4);
            return new byte[]{0x0A};
        }
        throw new DeviceException(21, "no response");
    }

    public synchronized void m1Authority(byte keyType, byte block, byte[] key, byte[] serial) throws DeviceException {
        checkCard();
        byte[] trailer = blocks[(block & 0xFF) / 4 * 4 + 3];
        int from = keyType == 'A' ? 0 : 10;
        if (!Arrays.equals(Arrays.copyOfRange(trailer, from, from + 6), key)) {
            authSector = -1;
            throw new DeviceException(24, "authentication failure");
        }
        authSector = (block & 0xFF) / 4;
    }

    private byte[] block(byte block) throws DeviceException {
        checkCard();
        if ((block & 0xFF) >= 64 || (block & 0xFF) / 4 != authSector) {
            throw new DeviceException(25, "sector not authenticated");
        }
        return blocks[block & 0xFF];
    }

    /**
     * Reading a sector trailer here returns key A as stored, whereas a real Mifare Classic card
     * always reads key A back as zeros.
     */
    public synchronized byte[] m1ReadBlock(byte block) throws DeviceException {
        return block(block).clone();
    }

    public synchronized void m1WriteBlock(byte block, byte[] data) throws DeviceException {
        System.arraycopy(data, 0, block(block), 0, 16);
    }

    /** '+' / '-' add to / take from the value block and store it in updateBlock; '>' copies it. */
    public synchronized void m1Operate(byte type, byte block, byte[] value, byte updateBlock) throws DeviceException {
        byte[] src = block(block);
        int v = (src[0] & 0xFF) | (src[1] & 0xFF) << 8 | (src[2] & 0xFF) << 16 | (src[3] & 0xFF) << 24;
        int d = (value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16 | (value[2] & 0xFF) << 8 | (value[3] & 0xFF);
        v = type == '+' ? v + d : type == '-' ? v - d : v;
        byte[] out = block(updateBlock);
        for (int i = 0; i < 4; i++) {
            out[i] = out[i + 8] = (byte) (v >> (8 * i));
            out[i + 4] = (byte) ~out[i];
        }
        System.arraycopy(src, 12, out, 12, 4);
    }
}
