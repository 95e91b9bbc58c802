package com.pax.poslink.peripheries.tech;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.BaseSystemDevice;
import com.pax.poslink.internal.BaseSystemAdapter;
import com.pax.poslink.internal.ByteUtil;
import com.pax.poslink.internal.Computing;
import com.pax.poslink.internal.ComputingManagerBridge;
import com.pax.poslink.internal.PiccReader;
import com.pax.poslink.internal.PiccReaderImpl;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

/**
 * MifareUltralight card technology class. Support Mifare Ultralight, Ultralight C and Ultralight EV1.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MifareUltralight extends BasicTechnology {
    /** unknown type */
    public static final int TYPE_UNKNOWN = -1;
    /** Mifare Ultralight type */
    public static final int TYPE_ULTRALIGHT = 1;
    /** Mifare Ultralight C type */
    public static final int TYPE_ULTRALIGHT_C = 2;
    /** Mifare Ultralight EV1 type */
    public static final int TYPE_ULTRALIGHT_EV1 = 3;

    /** Default page size for Mifare Ultralight/C/EV1 card types */
    public static final int PAGE_SIZE = 4;
    // Set once in the constructor and never changed afterwards.
    private int cardType;
    private PiccReader piccCommand = PiccReaderImpl.obtain(null);

    private Computing cipher = new ComputingManagerBridge(null);

    private BaseSystemDevice randomSource = new BaseSystemAdapter(null);

    /**
     * Get Ultralight card
     * @param card card info object.
     * @return Mifare Ultralight card technology object.
     */
    public static MifareUltralight get(CardInfo card) {
        // Returns null instead of throwing when the card lacks this technology or no PICC device
        // can be created, so callers must null-check the result.
        if (!card.hasTech(9) || PiccReaderImpl.obtain(null) == null) {
            LogStaticWrapper.getLog().v("The card is not a MifareUltralight");
            return null;
        }
        return new MifareUltralight(card);
    }

    // Probes the card in a fixed order: EV1 first, then C, then plain Ultralight. A probe that
    // ends in PiccException falls through to the next, so construction always ends with a type
    // set.
    private MifareUltralight(CardInfo card) {
        byte[] ev1Command = new byte[]{(byte)0x60}; //ULTRALIGHT EV1 request,if command check pass... card type is ULTRALIGHT EV1
        try {
            transceive(ev1Command);
            cardType = TYPE_ULTRALIGHT_EV1;
            LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight EV1");
        } catch (PiccException e) {
            //not UltralightEV1, continue Ultralight C check
            byte[] ultraCCmd = new byte[]{0x1A, 0x00};//ULTRALIGHT C authentication request,if command check pass... card type is ULTRALIGHT C
            try {
                piccCommand.getCardInfo((byte) 77);
                transceive(ultraCCmd);
                cardType = TYPE_ULTRALIGHT_C;
                // The C probe started an authentication exchange and did not finish it; the
                // activate/deactivate cycle follows that unfinished exchange.
                piccCommand.activate();
                piccCommand.deactivate();
                piccCommand.getCardInfo((byte) 77);
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight C");
            } catch (PiccException e1) {
                //not Ultralight C ,continue Ultralight check
                try {
                    // A failure here is ignored so that an unreachable state change cannot stop
                    // the fallback to plain Ultralight.
                    piccCommand.getCardInfo((byte) 77);
                } catch (PiccException ex) {
                    // ignore
                }
                cardType = TYPE_ULTRALIGHT; //card type is Ultralight
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight");
            }
        }
    }

    // Formats each byte as two lowercase hex digits with a trailing comma, e.g. {0x0A, 0xFF} gives
    // "0x0a,0xff,". Returns null for null or empty input.
    private String bytesToHex(byte[] data){
        StringBuilder sb = new StringBuilder("");

        if(data == null || data.length <=0){
            return null;
        }

        for(int i = 0 ; i < data.length; i++){

            sb.append("0x");
            String hex = Integer.toHexString(0xFF & data[i]);
            if(hex.length()<2){
                sb.append(0);
            }
            sb.append(hex+",");

        }

        return sb.toString();
    }

    /**
     * Authentication for ULTRALIGHT_C and ULTRALIGHT_EV1
     *
     * ULTRALIGHT_C:
     * when support ULTRALIGHT_C, key must be 16bytes.
     *
     * @param key the key
     * @return true-authentication success; otherwise, authentication failure.
     * @throws PiccException PICC-related exception
     */
    public boolean authentication(byte[] key) throws PiccException {

        // A wrong key length on a C card throws PARAMETER_ERROR, but an exchange failure during
        // authentication only logs and returns false. Plain Ultralight and unknown types always
        // throw DEVICES_ERR_NO_SUPPORT.
        if(cardType == TYPE_ULTRALIGHT_C)
        {
            if(key.length != 16){
                throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# Key must be 16-bytes"));
            }
            try {
                return authenticateUltralightC(key);
            } catch (PiccException ex) {
                LogStaticWrapper.getLog().v("authentication failure! Error: "+ex.getErrMsg());
            }
            return false;
        }
        else if(cardType == TYPE_ULTRALIGHT_EV1)
        {

            try {
                return authenticateEv1(key);
            } catch (PiccException ex) {
                LogStaticWrapper.getLog().v("authentication failure! Error: "+ex.getErrMsg());
            }
            return false;

        }
        else
        {
            LogStaticWrapper.getLog().v("Authentication only Support ULTRALIGHT_C and ULTRALIGHT_EV1");
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
    }

    private boolean authenticateEv1(byte[] key)throws PiccException {

        // The key length is not checked here; the frame is always one byte longer than the key,
        // e.g. a 4-byte key gives a 5-byte frame.
        byte[] buf = new byte[1 + key.length];
        buf[0] = 0x1B;// ULTRALIGHTEV1 authentication command
        ByteUtil.copy(buf, 1, key, key.length);

        byte[] ret = transceive(buf);

        // Only the reply length is checked, not its content.
        if(ret.length != 2)// a successful authentication answers with 2 bytes
        {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 failure! Error Code: "+bytesToHex(ret));
            return false;
        }
        LogStaticWrapper.getLog().v("authentication UltralightEV1 success!");
        return true;

    }

    // Three-pass handshake: fetch the card's encrypted challenge, send the encrypted rndA followed
    // by the rotated rndB, then check that the card returns rndA rotated. Any mismatch returns
    // false.
    private boolean authenticateUltralightC(byte[] key) throws PiccException {
        // The same iv array is passed to every cipher call below. cbcDecrypt, and cbcEncrypt with
        // a 16-byte key, leave the last ciphertext block in it, so chaining carries across the
        // three steps.
        byte[] iv = new byte[8]; //iv is all zero
        byte[] buf = new byte[30];
        byte[] rndA = new byte[10];
        byte[] rndB = new byte[16]; //rndA + rotated rndB

        Arrays.fill(iv, (byte) 0);
        Arrays.fill(buf, (byte) 0);

        buf[0] = 0x1A;// authentication command
        buf[1] = 0;

        byte[] authRequest = new byte[2];
        ByteUtil.copy(authRequest, buf, authRequest.length); //authRequest is 0x1A 0x00

        // The handshake calls piccCommand.transceive directly with a 200 timeout instead of going
        // through this class's transceive, so the mode has to be set here.
        setCommMode((byte) 3);

        byte[] authResp = piccCommand.transceive(authRequest, 200);//card return challenge data(rndB)
        // A valid challenge is exactly 9 bytes: status 0xAF followed by 8 encrypted rndB bytes.
        if(authResp.length != 9 || authResp[0] != (byte)0xAF )
        {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: "+bytesToHex(authResp));
            return false;
        }


        byte[] rndBL = new byte[8];
        ByteUtil.copy(rndBL,authResp,1,8);
        byte[] realRndB = cbcDecrypt(iv, key, rndBL); //realRndB is decrypted from rndBL

        try {
            rndA = randomSource.getRandomBytes(8);
        } catch (BaseSystemException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Random generation failed");
            return false;
        }
        // The host nonce must have at least 8 bytes; only the first 8 are used.
        if (rndA == null || rndA.length < 8) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Random generation failed");
            return false;
        }
        ByteUtil.copy(rndB,rndA,8);
        // These two steps rotate rndB left by one byte, e.g. 01 02 03 04 05 06 07 08 becomes 02 03
        // 04 05 06 07 08 01.
        ByteUtil.copyRange(rndB, 8, realRndB, 1, 7);//cutting the realRndB,rndB is rndA+rotated rndB
        rndB[15] = realRndB[0];

        //second authentication command step, add encrypted rndA + rotated rndB to authentication command buffer buf[]
        buf[0] = (byte)0xAF;
        byte[] encrndB = cbcEncrypt(iv, key, rndB);
        ByteUtil.copy(buf, 1, encrndB, encrndB.length);

        // 17 bytes: status 0xAF plus the 16 encrypted bytes of rndA and the rotated rndB.
        authRequest = new byte[17];
        ByteUtil.copy(authRequest, buf, authRequest.length);
        authResp = piccCommand.transceive(authRequest, 200);
        // Success is status 0x00 followed by 8 encrypted bytes.
        if(authResp.length != 9 || authResp[0] != 0)
        {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: "+bytesToHex(authResp));
            return false;
        }

        byte[] encRndAL = new byte[8];
        ByteUtil.copy(encRndAL, authResp, 1, 8);
        byte[] realRndAL = cbcDecrypt(iv, key, encRndAL);//realRndAL decrypted from card returned data

        // Together with the next check, this requires the card to have returned rndA rotated left
        // by one byte, with realRndAL[7] equal to rndA[0].
        if(ByteUtil.compareBytes(rndA, 1, realRndAL, 7) != 0)//judge whether rndA is equal to realRndAL
        {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }

        if(rndA[0] != realRndAL[7])
        {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }
        LogStaticWrapper.getLog().v("authentication UltralightC success!");
        return true;
    }

    // The key length selects the cipher: 8 bytes gives single DES, 16 bytes gives two-key
    // encrypt-decrypt-encrypt (keyA, keyB, keyA), and 24 bytes gives three keys. Any other length
    // returns all zeros. Only whole 8-byte blocks are processed, and a trailing partial block
    // stays zero in the output.
    private byte[] cbcEncrypt(byte[] iv, byte[] key, byte[] src)
    {
        int keyLength = key.length;
        int length = src.length;
        byte[] realIv = new byte[length];

        if(keyLength == 8)
        {
            for(int i = 0; i < length/8; i++)
            {
                for(int j = 0; j < 8; j++)
                {
                    iv[j] ^= src[i*8+j];
                }

                iv = encryptBlock(key,iv);
                ByteUtil.copy(realIv,i*8,iv,8);
            }
        }
        else if(keyLength == 16)
        {
            byte[] keyA = new byte[8];
            byte[] keyB = new byte[8];
            byte[] tmpIv = new byte[iv.length];
            ByteUtil.copy(tmpIv,iv,8);

            ByteUtil.copy(keyA, key, 0, 8);
            ByteUtil.copy(keyB, key, 8, 8);

            for(int i = 0; i < length/8; i++)
            {
                for(int j = 0; j < 8; j++)
                {
                    tmpIv[j] ^= src[i*8+j];
                }

                byte[] tmp1 = encryptBlock(keyA,tmpIv);
                byte[] tmp2 = decryptBlock(keyB,tmp1);
                tmpIv = encryptBlock(keyA,tmp2);

                ByteUtil.copy(realIv,i*8,tmpIv,8);
                ByteUtil.copy(iv,tmpIv,tmpIv.length);
            }
        }
        else if(keyLength == 24)
        {
            byte[] keyA = new byte[8];
            byte[] keyB = new byte[8];
            byte[] keyC = new byte[8];

            ByteUtil.copy(keyA,key,0,8);
            ByteUtil.copy(keyB,key,8,8);
            ByteUtil.copy(keyC,key,16,8);//key is 24bytes so keyC include 8 bytes from key[16]

            for(int i = 0; i < length/8; i++)
            {
                for(int j = 0; j < 8; j++)
                {
                    iv[j] ^= src[i*8+j];
                }

                byte[] tmp1 = encryptBlock(keyA,iv);
                byte[] tmp2 = decryptBlock(keyB,tmp1);
                iv = encryptBlock(keyC, tmp2);

                ByteUtil.copy(realIv,i*8,iv,8);
            }
        }

        return realIv;
    }

    private byte[] cbcDecrypt(byte[] iv, byte[] key, byte[] src)
    {
        int keyLength = key.length;
        int length = src.length;
        // The output is fixed at 16 bytes, so at most two blocks fit; an 8-byte input leaves the
        // upper half zero.
        byte[] dest = new byte[16];
        byte[] srcTmp = new byte[8];   //use one block 8bytes data temporarily
        byte[] destTmp = new byte[8];  //use one block 8bytes data temporarily

        if(keyLength == 8)
        {
            for(int i = 0; i < length/8; i++)
            {
                ByteUtil.copy(srcTmp, src, i*8,8);
                ByteUtil.copy(dest, i*8, decryptBlock(key,srcTmp),8); //decrypt 8 bytes

                for(int j = 0; j < 8; j++)
                {
                    dest[i*8+j] ^= iv[j];
                }

                // Keeps the ciphertext block just consumed as the next iv, which is also what the
                // caller sees after the call.
                ByteUtil.copy(iv, src, i*8, 8);

            }
        }
        else if(keyLength == 16)
        {
            byte[] keyA = new byte[8];
            byte[] keyB = new byte[8];

            ByteUtil.copy(keyA,key,0,8);
            ByteUtil.copy(keyB,key,8,8);

            for(int i = 0; i < length/8; i++)
            {
                ByteUtil.copy(srcTmp, src, i*8, 8);
                byte[] dest3des = decryptBlock(key,encryptBlock(keyB, decryptBlock(key,srcTmp)));
                ByteUtil.copy(dest, i*8,dest3des,8);

                for(int j = 0; j < 8; j++)
                {
                    dest[i*8+j] ^= iv[j];
                }

                ByteUtil.copy(iv,src,i*8,8);
            }
        }
        else if(keyLength == 24)
        {
            byte[] keyA = new byte[8];
            byte[] keyB = new byte[8];
            byte[] keyC = new byte[8];

            ByteUtil.copy(keyA,key,0,8);
            ByteUtil.copy(keyB,key,8,8);
            ByteUtil.copy(keyC,key,16,8);

            for(int i = 0; i < length/8; i++)
            {
                ByteUtil.copy(srcTmp, src, i*8, 8);
                byte[] dest3des = decryptBlock(key,encryptBlock(keyB, decryptBlock(keyC,srcTmp)));
                ByteUtil.copy(dest, i*8, dest3des, 8);

                for(int j = 0; j < 8; j++)
                {
                    dest[i*8+j] ^= iv[j];
                }

                ByteUtil.copy(iv,src,i*8,8);
            }
        }

        return dest;
    }

    private byte[] encryptBlock(byte[] key, byte[] src){
        // Mode byte 1 encrypts and 0 decrypts, matching decryptBlock below.
        return cipher.des(src, key, (byte) 1);
    }
    private byte[] decryptBlock(byte[] key, byte[] src){
        return cipher.des(src, key, (byte) 0);
    }
    /**
     * Return card type.
     * @return card type
     */
    public int getType() {
        // TYPE_UNKNOWN is reported only when no PICC device could be created.
        if (piccCommand == null)
            return TYPE_UNKNOWN;
        return cardType;
    }

    /**
     * Reads pages starting from the given page offset.
     * @param pageOffset the page offset to read
     * @return byte string content
     * @throws PiccException PICC-related exception
     */
    public byte[] readPages(int pageOffset) throws PiccException {
        // The offset travels as one byte, hence the 0..255 range check.
        checkPageOffset(pageOffset);

        // The reply length is whatever the card returns for command 0x30.
        return transceive(new byte[]{0x30, (byte) pageOffset});
    }

    /**
     * Writeout information to the give page offset.
     * @param pageOffset the page offset to write
     * @param info the information
     * @throws PiccException PICC-related exception
     */
    public void writePage(int pageOffset, byte[] info) throws PiccException {
        checkPageOffset(pageOffset);
        byte[] buffer = new byte[2 + info.length];
        buffer[0] = (byte) 0xA2;
        buffer[1] = (byte) pageOffset;

        System.arraycopy(info, 0, buffer, 2, info.length);

        // Writes use comm mode 1, while plain transceive uses mode 3.
        transceive(buffer, (byte) 1);
    }

    /**
     * Sends information to the Mifare Ultralight card and get reply from it.
     * @param info the information to send
     * @return the reply bytes. Exception occurs if no reply.
     * @throws PiccException PICC-related exception
     */
    public byte[] transceive(byte[] info) throws PiccException {
        return transceive(info, (byte) 3);
    }

    /**
     * Sends information to the Mifare Ultralight card and get reply from it
     * with proper communication mode.
     * @param info the information to send
     * @param commMode the communication mode
     * @return the reply bytes. Exception occurs if no reply.
     * @throws PiccException PICC-related exception
     */
    public byte[] transceive(byte[] info, byte commMode) throws PiccException {
        // The mode is set before every exchange because the C handshake switches it independently.
        setCommMode(commMode);
        return piccCommand.transceive(info, 20);
    }

    // A failed mode change is swallowed, and the following exchange then runs in whatever mode was
    // set before.
    private void setCommMode(byte commMode) {
        PiccReaderImpl.PiccCmdParam params = new PiccReaderImpl.PiccCmdParam();
        params.setCmdW((byte) 1);
        params.setCmdVal(commMode);
        try {
            piccCommand.registerListener((byte) 87, params);
        } catch (PiccException ex) {
            // ignore
        }
    }

    private static void checkPageOffset(int pageOffset) throws PiccException {
        if (pageOffset < 0 || pageOffset >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# page out of bounds: " + pageOffset));
        }
    }
}
