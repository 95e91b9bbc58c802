/*
 * Wraps a contactless reader to drive Mifare Ultralight family cards: page reads and writes, raw
 * exchanges, and key authentication. The factory method checks the card info and reader before
 * constructing, and the constructor probes the card once to settle `cardType`. `authentication`
 * branches on `cardType`: EV1 sends the key directly, while Ultralight C runs a two-round
 * challenge exchange built on the local CBC helpers over `cipher`'s single-block DES. Every
 * exchange goes through `sendWithMode`, which registers a mode with the reader before
 * `picc.transceive` runs.
 */
package com.pax.poslink.peripheries.tech;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.BaseSystemApi;
import com.pax.poslink.internal.BaseSystemImpl;
import com.pax.poslink.internal.ByteUtil;
import com.pax.poslink.internal.CryptoApi;
import com.pax.poslink.internal.DesCipherImpl;
import com.pax.poslink.internal.PiccReader;
import com.pax.poslink.internal.PiccReaderImpl;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareUltralight extends BasicTechnology {

    /**
     * Set only by the constructor probes, to EV1, C or plain Ultralight; `TYPE_UNKNOWN` is never
     * stored here.
     */
    private int cardType;
    /**
     * Shared by every exchange, the probes and the Ultralight C handshake; it is obtained again
     * here even though `get` already checked that one exists.
     */
    private PiccReader picc;
    private CryptoApi cipher;
    /**
     * Supplies the 8 reader-side random bytes for the Ultralight C handshake.
     */
    private BaseSystemApi randomSource;

    /**
     * 卡片类型: Mifare Ultralight
     */
    public static final int TYPE_ULTRALIGHT = 1;

    /**
     * 卡片类型: Mifare Ultralight C
     */
    public static final int TYPE_ULTRALIGHT_C = 2;

    /**
     * 卡片类型: Mifare Ultralight EV1
     */
    public static final int TYPE_ULTRALIGHT_EV1 = 3;

    /**
     * 未知卡类
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * 卡片中储存区域分成很多页
     */
    public static final int PAGE_SIZE = 4;

    /**
     * 获取Misafe Ultralight卡片类。
     *
     * @param cardInfo 卡片信息
     * @return 可用的卡片对象；如果存在问题则返回null。
     */
    public static MifareUltralight get(CardInfo cardInfo) {
        // Returns null, instead of a half-built object, when the card info lacks tech 9 or no
        // reader can be obtained.
        if (cardInfo.hasTech(9) && PiccReaderImpl.obtain(null) != null) {
            return new MifareUltralight(cardInfo);
        }
        LogStaticWrapper.getLog().v("The card is not a MifareUltralight");
        return null;
    }

    /**
     * MifareUltralight构造函数
     *
     * @param cardInfo 卡片信息
     */
    private MifareUltralight(CardInfo cardInfo) {
        picc = PiccReaderImpl.obtain(null);
        cipher = new DesCipherImpl(null);
        randomSource = new BaseSystemImpl(null);
        // First probe: if this one-byte command gets any reply without a `PiccException`, the card
        // is taken to be EV1 and no further probing is done.
        byte[] data = {(byte)0x60};
        try {
            transceive(data);
            cardType = TYPE_ULTRALIGHT_EV1;
            LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight EV1");
        } catch (PiccException e) {
            // Second probe starts the Ultralight C handshake; a card that answers it without an
            // exception is classed as C.
            byte[] authData = {(byte)0x1a, (byte)0x00};
            try {
                picc.getCardInfo((byte) 77);
                transceive(authData);
                // Assigned before the reactivation below, so if deactivate, activate or
                // `getCardInfo` then throws, the outer catch overwrites this with plain
                // Ultralight.
                cardType = TYPE_ULTRALIGHT_C;
                // The handshake was started but never finished, so the card is deactivated and
                // activated again before any later command is sent.
                picc.deactivate();
                picc.activate();
                picc.getCardInfo((byte) 77);
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight C");
            } catch (PiccException ex) {
                try {
                    // Failures here are ignored; plain Ultralight is the fallback whatever this
                    // call does.
                    picc.getCardInfo((byte) 77);
                } catch (PiccException exc) {}
                cardType = TYPE_ULTRALIGHT;
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight");
            }
        }
    }

    /*
     * bytes转Srting
     */
    private String toHexString(byte[] array) {
        StringBuilder builder = new StringBuilder("");
        // Null or empty input gives null, not an empty string; otherwise each byte becomes two
        // lowercase hex digits with a 0x prefix and a trailing comma, so {0x0A, 0xFF} gives
        // "0x0a,0xff,".
        if (array == null || array.length == 0) {
            return null;
        }
        for (int i = 0; i < array.length; i++) {
            String temp = "0x";
            builder.append(temp);
            String stmp = Integer.toHexString(array[i] & 0xFF);
            if (stmp.length() < 2)
                builder.append(0);
            builder.append(stmp + ",");
        }
        return builder.toString();
    }

    /*
     * 验证Ultralight EV1
     */
    private boolean authenticateUltralightEV1(byte[] key) throws PiccException {
        // The frame is command byte 0x1b followed by the whole key; no key length is enforced on
        // this path.
        byte[] sendBuf = new byte[key.length + 1];
        sendBuf[0] = 0x1b;
        ByteUtil.copyBytesAt(sendBuf, 1, key, key.length);
        byte[] respBuf = transceive(sendBuf);
        // Success is judged only by a reply of exactly two bytes; their contents are not checked.
        if (respBuf.length != 2) {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 failure! Error Code: " + toHexString(respBuf));
            return false;
        } else {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 success!");
        }
        return true;
    }

    /*
     * 验证Ultralight C
     */
    private boolean authenticateUltralightC(byte[] key) throws PiccException {
        // Starts as all zeros, but `cbcDecrypt` and the 16-byte branch of `cbcEncrypt` overwrite
        // it with the last ciphertext block. The one array therefore carries the CBC chain across
        // all three crypto steps, and swapping in fresh arrays would change every result after the
        // first.
        byte[] zeroIV = new byte[8];
        byte[] data = new byte[30];
        byte[] randomB = new byte[10];
        byte[] authBuf = new byte[16];
        Arrays.fill(zeroIV, (byte) 0);
        Arrays.fill(data, (byte) 0);
        data[0] = 0x1a;
        data[1] = 0x00;

        byte[] aaaTransBuf = new byte[2];
        ByteUtil.copyBytes(aaaTransBuf, data, 2);
        // The mode registration holds for both handshake exchanges, which call `picc.transceive`
        // directly with a 200 timeout instead of going through `transceive`.
        sendWithMode((byte)3);
        byte[] rxBuf = picc.transceive(aaaTransBuf, 200);
        // The first reply must be 9 bytes: status 0xaf followed by the card's 8-byte encrypted
        // random.
        if (rxBuf.length != 9 || rxBuf[0] != (byte)0xaf) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + toHexString(rxBuf));
            return false;
        }

        byte[] fTmp = new byte[8];
        ByteUtil.copyBytesOffset(fTmp, rxBuf, 1, 8);
        // `cbcDecrypt` always returns 16 bytes; for this 8-byte input only indexes 0 to 7 hold the
        // card's random.
        byte[] randomA = cbcDecrypt(zeroIV, key, fTmp);
        try {
            randomB = randomSource.getRandom(8);
        } catch (BaseSystemException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Random generation failed");
            return false;
        }
        if (randomB == null || randomB.length < 8) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Random generation failed");
            return false;
        }

        // own random followed by the card's random rotated left by one byte
        ByteUtil.copyBytes(authBuf, randomB, 8);
        // For a card random of 01 02 03 04 05 06 07 08, bytes 8 to 15 become 02 03 04 05 06 07 08
        // 01.
        ByteUtil.copyRange(authBuf, 8, randomA, 1, 7);
        authBuf[15] = randomA[0];
        data[0] = (byte) 0xaf;
        fTmp = cbcEncrypt(zeroIV, key, authBuf);
        ByteUtil.copyBytesAt(data, 1, fTmp, fTmp.length);

        // Second frame: 0xaf plus the 16 encrypted bytes, 17 bytes in all, taken from the front of
        // the 30-byte work buffer.
        byte[] bbbTransBuf = new byte[17];
        ByteUtil.copyBytes(bbbTransBuf, data, 17);
        rxBuf = picc.transceive(bbbTransBuf, 200);
        // The card must answer with status 0x00 and 8 encrypted bytes, or the handshake fails.
        if (rxBuf.length != 9 || rxBuf[0] != (byte)0x00) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + toHexString(rxBuf));
            return false;
        }

        fTmp = new byte[8];
        ByteUtil.copyBytesOffset(fTmp, rxBuf, 1, 8);
        byte[] leftRightA = cbcDecrypt(zeroIV, key, fTmp);
        // Checks that the card returned the reader's own random rotated left by one byte; the next
        // check requires its last byte to equal `randomB[0]`.
        if (ByteUtil.compareBytesAt(randomB, 1, leftRightA, 7) != 0) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }

        if (randomB[0] != leftRightA[7]) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }

        LogStaticWrapper.getLog().v("authentication UltralightC success!");
        return true;
    }

    /**
     * CBC encryption over whole 8-byte blocks, with the output as long as the input. Key lengths
     * 8, 16 and 24 select single DES, two-key EDE and three-key EDE. A trailing partial block, or
     * any other key length, leaves zeros in the output.
     */
    private byte[] cbcEncrypt(byte[] iv, byte[] key, byte[] data) {
        int keyLen = key.length;
        int code = data.length;
        byte[] output = new byte[code];

        if (keyLen == 8) {
            for (int i = 0; i < code / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    iv[j] ^= data[i * 8 + j];
                }

                iv = encryptBlock(key, iv);
                ByteUtil.copyBytesAt(output, 8 * i, iv, 8);
            }
            return output;
        }

        // Two-key EDE encrypts with the first half, decrypts with the second, then encrypts with
        // the first half again.
        if (keyLen == 16) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] preIV = new byte[iv.length];
            ByteUtil.copyBytes(preIV, iv, 8);

            ByteUtil.copyBytesOffset(key1, key, 0, 8);
            ByteUtil.copyBytesOffset(key2, key, 8, 8);

            for (int i = 0; i < code / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    preIV[j] = (byte) (preIV[j] ^ data[i * 8 + j]);
                }

                byte[] temp = encryptBlock(key1, preIV);
                temp = decryptBlock(key2, temp);
                temp = encryptBlock(key1, temp);
                preIV = temp;
                ByteUtil.copyBytesAt(output, 8 * i, temp, 8);
                // Writes each ciphertext block back into the caller's `iv`, so after the call it
                // holds the last block and the chain continues in the next call.
                ByteUtil.copyBytes(iv, temp, temp.length);
            }
            return output;
        }

        if (keyLen == 24) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] key3 = new byte[8];
            ByteUtil.copyBytesOffset(key1, key, 0, 8);
            ByteUtil.copyBytesOffset(key2, key, 8, 8);
            ByteUtil.copyBytesOffset(key3, key, 16, 8);

            for (int i = 0; i < code / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    iv[j] = (byte) (iv[j] ^ data[i * 8 + j]);
                }

                byte[] temp = encryptBlock(key1, iv);
                temp = decryptBlock(key2, temp);
                temp = encryptBlock(key3, temp);
                iv = temp;
                ByteUtil.copyBytesAt(output, 8 * i, iv, 8);
            }
        }
        return output;
    }

    /**
     * Each block is decrypted and XORed with the previous ciphertext, and the caller's `iv` is
     * updated so it ends holding the last input block.
     */
    private byte[] cbcDecrypt(byte[] iv, byte[] key, byte[] data) {
        byte[] temp = new byte[8];
        int keyLen = key.length;
        int code = data.length;
        // Fixed 16-byte result whatever the input length; unused bytes stay zero, and an unmatched
        // key length returns 16 zeros.
        byte[] output = new byte[16];

        if (keyLen == 8) {
            for (int i = 0; i < code / 8; i++) {
                ByteUtil.copyBytesOffset(temp, data, 8 * i, 8);
                ByteUtil.copyBytesAt(output, 8 * i, decryptBlock(key, temp), 8);

                for (int j = 0; j < 8; j++) {
                    output[8 * i + j] = (byte) (output[8 * i + j] ^ iv[j]);
                }
                ByteUtil.copyBytesOffset(iv, data, 8 * i, 8);
            }
        } else if (keyLen == 16) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            ByteUtil.copyBytesOffset(key1, key, 0, 8);
            ByteUtil.copyBytesOffset(key2, key, 8, 8);

            for (int i = 0; i < code / 8; i++) {
                ByteUtil.copyBytesOffset(temp, data, 8 * i, 8);
                byte[] block = decryptBlock(key, temp);
                block = encryptBlock(key2, block);
                block = decryptBlock(key, block);
                ByteUtil.copyBytesAt(output, 8 * i, block, 8);

                for (int j = 0; j < 8; j++) {
                    output[i * 8 + j] = (byte) (output[i * 8 + j] ^ iv[j]);
                }
                ByteUtil.copyBytesOffset(iv, data, 8 * i, 8);
            }
        } else if (keyLen == 24) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] key3 = new byte[8];
            ByteUtil.copyBytesOffset(key1, key, 0, 8);
            ByteUtil.copyBytesOffset(key2, key, 8, 8);
            ByteUtil.copyBytesOffset(key3, key, 16, 8);

            for (int i = 0; i < code / 8; i++) {
                ByteUtil.copyBytesOffset(temp, data, 8 * i, 8);
                byte[] block = decryptBlock(key3, temp);
                block = encryptBlock(key2, block);
                block = decryptBlock(key, block);
                ByteUtil.copyBytesAt(output, 8 * i, block, 8);

                for (int j = 0; j < 8; j++) {
                    output[i * 8 + j] = (byte) (output[i * 8 + j] ^ iv[j]);
                }
                ByteUtil.copyBytesOffset(iv, data, 8 * i, 8);
            }
        }
        return output;
    }

    private byte[] encryptBlock(byte[] key, byte[] plain) {
        return cipher.desCrypt(plain, key, (byte) 1);
    }

    private byte[] decryptBlock(byte[] key, byte[] secret) {
        return cipher.desCrypt(secret, key, (byte) 0);
    }

    /**
     * Registers the given mode with the reader. A `PiccException` from registration is swallowed,
     * so the exchange that follows runs even if registration did not take.
     */
    private void sendWithMode(byte mode) {
        PiccReaderImpl.PiccCmdParam param = new PiccReaderImpl.PiccCmdParam();
        param.setCmdW((byte) 1);
        param.setCmdVal(mode);
        try {
            picc.registerListener((byte)'W', param);
        } catch (PiccException e) {
        }
    }

    /**
     * The page travels as a single byte of the command frame, so 0 to 255 is the whole range; 256
     * would otherwise be truncated to page 0.
     */
    private static void checkPageOffset(int page) throws PiccException {
        if (page < 0 || page >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# page out of bounds: " + page));
        }
    }

   /**
     * 卡验证
     *
     * @param key
     * 密钥
     * @return boolean
     * false - 验证失败，密钥错误 <br>
     * true - 验证成功，密钥正确
     */
    public boolean authentication(final byte[] key) throws PiccException {
        // A wrong key length for Ultralight C, or an unsupported card type, throws. Exchange
        // failures during either handshake are logged and turned into false.
        if (cardType == TYPE_ULTRALIGHT_C) {
            if (key.length != 16) {
                throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# Key must be 16-bytes"));
            }
            try {
                return authenticateUltralightC(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
                return false;
            }
        } else if (cardType == TYPE_ULTRALIGHT_EV1) {
            try {
                return authenticateUltralightEV1(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
                return false;
            }
        } else {
            LogStaticWrapper.getLog().v("Authentication only Support ULTRALIGHT_C and ULTRALIGHT_EV1");
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
    }

    /**
     * 获取卡类型
     *
     * @return int <br>
     *         -1 -NFC Reader is invalid <br>
     *         1 - Mifare Ultralight <br>
     *         2 - Mifare Ultralight C <br>
     *         3 - Mifare Ultralight EV1 <br>
     *
     */
    public int getType() {
        // Only a reader that could not be obtained gives `TYPE_UNKNOWN`; otherwise the type is the
        // one fixed by the constructor probe.
        if (picc == null) {
            return TYPE_UNKNOWN;
        }
        return cardType;
    }

    /**
     * @param pageOffset
     *            偏移量
     * @return 读取的数据
     * @throws PiccException
     */
    public byte[] readPages(int pageOffset) throws PiccException {
        checkPageOffset(pageOffset);

        byte[] tansBuf = new byte[2];
        tansBuf[0] = (byte) 0x30;
        // The frame is read command 0x30 plus the page byte; the reply is returned unchanged, with
        // no length check.
        tansBuf[1] = (byte) pageOffset;
        return transceive(tansBuf);
    }

    /***
     * 写数据到指定位置
     *
     * @param pageOffset
     *            偏移量
     * @param data
     *            写入的数据
     * @throws PiccException
     */
    public void writePage(int pageOffset, byte[] data) throws PiccException {
        checkPageOffset(pageOffset);

        // The frame is write command 0xa2, the page byte, then all of `data`. Its length is not
        // checked, and the card's reply is discarded.
        byte[] tansBuf = new byte[data.length + 2];
        tansBuf[0] = (byte) 0xa2;
        tansBuf[1] = (byte) pageOffset;
        System.arraycopy(data, 0, tansBuf, 2, data.length);
        transceive(tansBuf, (byte)1);
    }

    /**
     * 传输交易指令
     *
     * @param data
     *            要传输的发送数据
     * @return 返回数据
     * @throws PiccException
     */
    public byte[] transceive(byte[] data) throws PiccException {
        // Default exchange: mode 3 and timeout 20.
        return transceive(data, (byte)3);
    }

    /**
     * Every call registers the mode again before the exchange, so the mode always matches this
     * call rather than an earlier one.
     */
    public byte[] transceive(byte[] data, byte mode) throws PiccException {
        sendWithMode(mode);
        return picc.transceive(data,20);
    }
}
