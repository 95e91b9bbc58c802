/*
 * Reads, writes and runs value operations on MIFARE Classic blocks in one of two modes, chosen by
 * the factory used. get(CardInfo) builds a local instance that holds a PiccReader and derives type
 * and size from the card's SAK. get(Context, RemoteParam) builds a remote instance with no reader,
 * whose block calls go as MIFARECARD manage requests through PosLink, using the timeout, password
 * and comm setting held in RemoteParam. Every operation branches on whether device is null. Block
 * and sector helpers map between the 4-block sectors below block 128 and the 16-block sectors
 * above it.
 */
package com.pax.poslink.peripheries.tech;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.ByteUtil;
import com.pax.poslink.internal.PiccReader;
import com.pax.poslink.internal.PiccReaderImpl;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

/**
 * Provides access to MIFARE Classic operations.
 */
public class MifareClassic extends BasicTechnology {

    /**
     * Six 0xFF bytes that callers can pass as the key to either authenticate method.
     */
    public static final byte[] KEY_DEFAULT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CLASSIC = 0;
    public static final int TYPE_PLUS = 1;
    public static final int TYPE_PRO = 2;
    public static final int SIZE_1K = 1024;
    public static final int SIZE_2K = 2048;
    public static final int SIZE_4K = 4096;
    public static final int SIZE_MINI = 320;
    /**
     * Bytes per block; writeBlock accepts exactly this many, and getBlockCount divides size by it.
     */
    public static final int BLOCK_SIZE = 16;
    /**
     * type and size are set only by the CardInfo constructor and are reported only while a local
     * reader is present.
     */
    private int type;
    private int size;
    /**
     * Null in remote mode; every operation tests this to choose between the local reader and a
     * PosLink request.
     */
    private PiccReader device;
    private CardInfo cardInfo;

    /**
     * posLink is set only by the remote constructor, and remoteParam must be set before any remote
     * block call, since each request reads its fields.
     */
    private PosLink posLink;
    private RemoteParam remoteParam;

    /**
     * Returns null, after logging, when the card lacks tech 8 or no local reader can be obtained;
     * the constructor then obtains the reader again.
     */
    public static MifareClassic get(CardInfo cardInfo) {
        if (cardInfo.hasTech(8)) {
            if (PiccReaderImpl.obtain(null) != null) {
                return new MifareClassic(cardInfo);
            }
        }
        LogStaticWrapper.getLog().v("The card is not a MifareClassic");
        return null;
    }

    /**
     * Always returns a new instance; it has no reader, so type, size and counts report nothing and
     * transceive is unsupported.
     */
    public static MifareClassic get(Context context, RemoteParam remoteParam) {
        return new MifareClassic(context, remoteParam);
    }

    private MifareClassic(Context context, RemoteParam remoteParam) {
        posLink = new PosLink(context);
        this.remoteParam = remoteParam;
    }

    private MifareClassic(CardInfo cardInfo) {
        device = PiccReaderImpl.obtain(null);
        this.cardInfo = cardInfo;
        // The SAK is the last tag byte, as in CardInfo; for example SAK 0x18 gives SIZE_4K with
        // TYPE_CLASSIC, and 0x09 gives SIZE_MINI.
        byte sak = cardInfo.getTagInfo()[cardInfo.getTagInfo().length - 1];

        switch (sak) {
            case 0x01:
            case 0x08:
                size = SIZE_1K;
                type = TYPE_CLASSIC;
                break;
            case 0x09:
                size = SIZE_MINI;
                type = TYPE_CLASSIC;
                break;
            case 0x10:
                size = SIZE_2K;
                type = TYPE_PLUS;
                break;
            case 0x11:
                size = SIZE_4K;
                type = TYPE_PLUS;
                break;
            case 0x18:
                size = SIZE_4K;
                type = TYPE_CLASSIC;
                break;
            case 0x28:
                size = SIZE_1K;
                type = TYPE_CLASSIC;
                break;
            case 0x38:
                size = SIZE_4K;
                type = TYPE_CLASSIC;
                break;
            case (byte) 0x88:
                size = SIZE_1K;
                type = TYPE_CLASSIC;
                break;
            case (byte) 0x98:
            case (byte) 0xB8:
                size = SIZE_4K;
                type = TYPE_PRO;
                break;
            // Not reached through get(CardInfo), since every SAK that CardInfo accepts as tech 8
            // has a case above.
            default:
                throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " +
                        cardInfo.getTagInfo());
        }
    }

    /**
     * Send Mifare access command
     *
     * @param cmd access command byte
     */
    private void sendAccessCommand(byte cmd) {
        // Registers cmd with the reader as a write-type command; transceive calls this before each
        // raw exchange.
        PiccReaderImpl.PiccCmdParam cmdParam = new PiccReaderImpl.PiccCmdParam();
        cmdParam.setCmdW((byte) 0x01);
        cmdParam.setCmdVal(cmd);
        try {
            device.registerListener((byte) 'W', cmdParam);
        } catch (PiccException e) {
        }
    }

    private String bytesToHex(byte[] bArr) {
        StringBuilder ret = new StringBuilder("");

        // Null or empty input gives null, not an empty string; for example {0x0A, 0xFF} gives
        // "0aff".
        if (bArr == null || (bArr.length == 0)) {
            return null;
        }

        for (int i = 0; i < bArr.length; i++) {
            // Masking with 0xFF keeps negative bytes from becoming eight hex digits.
            String hex = Integer.toHexString(bArr[i] & 0xFF);
            if (hex.length() < 2) {
                ret.append(0);
            }
            ret.append(hex);
        }
        return ret.toString();
    }

    private static void checkBlockRange(int block) throws PiccException {
        // 256 blocks is the largest layout, the 4K card (4096 / 16).
        if (block < 0 || block >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn(
                    "PARAMETER ERROR# block out of bounds: " + block));
        }
    }

    private static void checkSectorRange(int sector) throws PiccException {
        // 40 sectors matches the 4K layout: 32 sectors of 4 blocks plus 8 of 16.
        if (sector < 0 || sector >= 40) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn(
                    "PARAMETER ERROR# sector out of bounds: " + sector));
        }
    }

    private static byte[] hexToBytes(String hexStr) {
        // Null, empty or non-hex input gives an empty array; an odd trailing digit is dropped, so
        // "0A1" gives {0x0A}.
        if (hexStr == null) {
            return new byte[0];
        } else if (hexStr.length() == 0) {
            return new byte[0];
        } else {
            try {
                byte[] byteArray = new byte[hexStr.length() / 2];
                for (int i = 0; i < byteArray.length; i++) {
                    byteArray[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
                }
                return byteArray;
            } catch (Exception e) {
                return new byte[0];
            }
        }
    }

    /**
     * Authenticates the specified sector with key A.
     *
     * @param sectorIndex the index of the sector to authenticate
     * @param key         any of the keys or provide a custom key
     * @return true on success
     */
    public boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
        try {
            checkSectorRange(sectorIndex);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            return false;
        }
        // In remote mode no local authentication is done, and the call reports success.
        if (device == null) {
            return true;
        }
        try {
            // Authenticates against the first block of the sector, so sector 33 uses block 144,
            // and passes the card serial along with the key.
            device.authenticate((byte) 0x41, (byte) sectorToBlock(sectorIndex), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Authenticates the specified sector with key B.
     *
     * @param sectorIndex the index of the sector to authenticate
     * @param key         any of the keys or provide a custom key
     * @return true on success
     */
    public boolean authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
        try {
            checkSectorRange(sectorIndex);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            return false;
        }
        if (device == null) {
            return true;
        }
        try {
            // Same as the key A path except for the key-type byte.
            device.authenticate((byte) 0x42, (byte) sectorToBlock(sectorIndex), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Value Block operation
     *
     * @param blockIndex   Block index to operate on (NOT sector index!)
     * @param value        Operation value
     * @param updateBlock  Update block index
     * @param operation increase/decrease/backup
     * @throws PiccException
     */
    public void operate(int blockIndex,
                        int value,
                        int updateBlock,
                        OperationCommand operation) throws PiccException {

        checkBlockRange(blockIndex);

        // The value is written as 8 hex digits, so it gives 4 bytes, most significant byte first,
        // e.g. 300 gives {0x00, 0x00, 0x01, 0x2C}.
        byte[] operateValue = hexToBytes(String.format("%08x", value));

        // The remote path sends the value as a decimal string with the operation's command string;
        // operateValue is used only by the local path.
        if (device == null) {
            ManageRequest request = new ManageRequest();
            request.TimeOut = remoteParam.getTimeout() + "";
            request.TransType = request.ParseTransType("MIFARECARD");
            request.M1Command = operation.getCommand();
            request.BlockNo = blockIndex + "";
            request.UpdateBlockNo = updateBlock + "";
            request.Password = remoteParam.getPassword();
            request.PasswordType = remoteParam.getPasswordType() + "";

            request.BlockValue = value + "";

            // The comm setting is applied on every call, so a replaced RemoteParam takes effect on
            // the next request.
            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = request;

            ProcessTransResult processTransResult = posLink.ProcessTrans();
            if (processTransResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                ManageResponse response = posLink.ManageResponse;
                // "000000" is the only result code treated as success; any other code is thrown
                // along with the terminal's result text.
                if (!"000000".equals(response.ResultCode)) {
                    throw new PiccException(response.ResultCode, "WriteBlock ERROR: " + response.ResultTxt +
                            "");
                }
            } else {
                // A failure of ProcessTrans itself is reported under the fixed code "100000".
                throw new PiccException("100000", "POSLINK ERROR: " + processTransResult.Msg);
            }
        } else {
            // The local path passes the operation's byte, the target block, the 4-byte value and
            // the block to update.
            device.writeWithKey(operation.getOperateType(), (byte) blockIndex, operateValue, (byte) updateBlock);
        }
    }

    /**
     * Read one block from the tag
     *
     * @param block Block index to read (NOT sector index!)
     * @return byte array of read data
     * @throws PiccException
     */
    public byte[] readBlock(int block) throws PiccException {

        checkBlockRange(block);

        if (device == null) {
            ManageRequest request = new ManageRequest();
            request.TimeOut = remoteParam.getTimeout() + "";
            request.TransType = request.ParseTransType("MIFARECARD");
            // M1Command "0" selects a read; writeBlock sends "1", and operate sends the enum's
            // command strings.
            request.M1Command = "0";
            request.BlockNo = block + "";
            request.Password = remoteParam.getPassword();
            request.PasswordType = remoteParam.getPasswordType() + "";

            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = request;

            ProcessTransResult processTransResult = posLink.ProcessTrans();
            if (processTransResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                ManageResponse response = posLink.ManageResponse;
                if ("000000".equals(response.ResultCode)) {
                    // The block comes back as hex; malformed hex yields an empty array rather than
                    // an exception.
                    return hexToBytes(response.BlockValue);
                } else {
                    throw new PiccException(response.ResultCode, "ReadBlock ERROR: " + response.ResultTxt +
                            "");
                }
            } else {
                throw new PiccException("100000", "POSLINK ERROR: " + processTransResult.Msg);
            }
        } else {
            return device.readBlock((byte) block);
        }
    }

    /**
     * Write one block to the tag
     *
     * @param block Block index to write (NOT sector index!)
     * @param data  16 bytes to be written
     * @throws PiccException
     */
    public void writeBlock(int block, byte[] data) throws PiccException {

        checkBlockRange(block);
        // Exactly 16 bytes are required; shorter or longer data is refused with PARAMETER_ERROR
        // rather than padded or cut.
        if (data.length == BLOCK_SIZE) {
            byte[] writeData = new byte[BLOCK_SIZE];
            Arrays.fill(writeData, (byte) 0);
            ByteUtil.copy(writeData, 0, data, data.length);

            if (device == null) {
                ManageRequest request = new ManageRequest();
                request.TimeOut = remoteParam.getTimeout() + "";
                request.TransType = request.ParseTransType("MIFARECARD");
                request.M1Command = "1";
                request.BlockNo = block + "";
                request.Password = remoteParam.getPassword();
                request.PasswordType = remoteParam.getPasswordType() + "";
                // Remote writes carry the 16 bytes as 32 lowercase hex digits.
                request.BlockValue = bytesToHex(writeData);

                posLink.SetCommSetting(remoteParam.getCommSetting());
                posLink.ManageRequest = request;

                ProcessTransResult processTransResult = posLink.ProcessTrans();
                if (processTransResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    ManageResponse response = posLink.ManageResponse;
                    if (!"000000".equals(response.ResultCode)) {
                        throw new PiccException(response.ResultCode, "WriteBlock ERROR: " + response.ResultTxt +
                                "");
                    }
                } else {
                    throw new PiccException("100000", "POSLINK ERROR: " + processTransResult.Msg);
                }
            } else {
                device.writeBlock((byte) block, writeData);
            }
        } else {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn(
                    "PARAMETER ERROR# must write 16-bytes"));
        }
    }

    /**
     * Replaces the parameters used by later remote calls; the local path never reads them.
     */
    public void setRemoteParam(RemoteParam remoteParam) {
        this.remoteParam = remoteParam;
    }

    public byte[] transceive(byte[] data) throws PiccException {
        // Uses access command 0x03 by default.
        return transceive(data, (byte) 0x03);
    }

    public byte[] transceive(byte[] data, byte accessCmd) throws PiccException {
        // Only the local reader supports raw exchange, and remote mode throws
        // DEVICES_ERR_NO_SUPPORT; the access command is registered first, and then data is sent
        // with a timeout argument of 20.
        if (device != null) {
            sendAccessCommand(accessCmd);
            return device.transceive(data, 20);
        } else {
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
    }

    /**
     * Get block count for a sector
     *
     * @param sectorIndex the sector to get block count
     * @return block count
     */
    public int getBlockCountInSector(int sectorIndex) {
        try {
            checkSectorRange(sectorIndex);
        } catch (PiccException e) {
            return -1;
        }
        // Sectors 0 to 31 hold 4 blocks and sectors 32 to 39 hold 16; an out-of-range sector gives
        // -1.
        if (sectorIndex < 32) {
            return 4;
        } else {
            return 16;
        }
    }

    /**
     * Get MIFARE Classic tag type.
     *
     * @return TYPE_CLASSIC / TYPE_PLUS / TYPE_PRO / TYPE_UNKNOWN
     */
    public int getType() {
        if (device == null) {
            // -1 equals TYPE_UNKNOWN.
            return -1;
        }
        return type;
    }

    /**
     * Get the card size.
     *
     * @return the size of the tag in bytes
     */
    public int getSize() {
        // Remote mode has no SAK, so the size is reported as 0.
        if (device == null) {
            return 0;
        }
        return size;
    }

    /**
     * Get block count
     *
     * @return block count
     */
    public int getBlockCount() {
        // For example SIZE_1K gives 64 blocks, SIZE_MINI gives 20 and SIZE_4K gives 256.
        if (device == null) {
            return 0;
        } else {
            return size / BLOCK_SIZE;
        }
    }

    /**
     * Get sector count
     *
     * @return sector count
     */
    public int getSectorCount() {
        if (device == null) {
            return 0;
        } else {
            // Counts follow the block layout: 1K is 64 blocks in 16 sectors of 4, 2K is 128 blocks
            // in 32 sectors, 4K is 256 blocks as 32 sectors of 4 plus 8 of 16, and Mini is 20
            // blocks in 5 sectors.
            switch (size) {
                case SIZE_1K:
                    return 16;
                case SIZE_2K:
                    return 32;
                case SIZE_4K:
                    return 40;
                case SIZE_MINI:
                    return 5;
                default:
                    return 0;
            }
        }
    }

    /**
     * Get the corresponding sector from the block index.
     *
     * @param blockIndex the block to get corresponding sector
     * @return the sector index of the given block
     */
    public int blockToSector(int blockIndex) {
        // An out-of-range block gives -1.
        try {
            checkBlockRange(blockIndex);
        } catch (PiccException e) {
            return -1;
        }
        // For example block 127 gives 31, and block 130 gives (130 - 128) / 16 + 32 = 32.
        if (blockIndex < 128) {
            // Less than 128, this is the easy case, just divide by 4
            return blockIndex / 4;
        } else {
            // More than 128, we're in the big blocks now
            return (blockIndex - 128) / 16 + 32;
        }
    }

    /**
     * Get the corresponding block from the sector index.
     * The address returned is then usually followed by the number of blocks in this sector to
     * iterate over all blocks in that sector.
     *
     * @param sectorIndex the sector to get the corresponding block
     * @return the block index of the given sector
     */
    public int sectorToBlock(int sectorIndex) {
        // No range check is done here; sector 5 gives 20 and sector 33 gives 144.
        if (sectorIndex < 32) {
            return sectorIndex * 4;
        } else {
            return 128 + (sectorIndex - 32) * 16;
        }
    }

    /**
     * Operation types
     */
    public enum OperationCommand {

        /**
         * Each operation carries a byte for the local reader and a command string for remote
         * requests.
         */
        OPERATION_INCREASE((byte) 0x2B, "2"),
        OPERATION_DECREASE((byte) 0x2D, "3"),
        OPERATION_BACKUP((byte) 0x3E, "4");

        private byte operateType;
        private String command;

        OperationCommand(byte type, String cmd) {
            operateType = type;
            command = cmd;
        }

        public byte getOperateType() {
            return operateType;
        }

        public String getCommand() {
            return command;
        }
    }

    /**
     * param for remote process
     */
    public static class RemoteParam {
        /**
         * These four values are copied into every remote request; the no-argument constructor
         * leaves them at 0 or null until the setters are called.
         */
        private int timeout;
        private String password;
        private int passwordType;
        private CommSetting commSetting;

        public RemoteParam(int timeout, String password, int passwordType, CommSetting commSetting) {
            this.timeout = timeout;
            this.password = password;
            this.passwordType = passwordType;
            this.commSetting = commSetting;
        }

        public RemoteParam() {
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getPasswordType() {
            return passwordType;
        }

        public void setPasswordType(int passwordType) {
            this.passwordType = passwordType;
        }

        public CommSetting getCommSetting() {
            return commSetting;
        }

        public void setCommSetting(CommSetting commSetting) {
            this.commSetting = commSetting;
        }
    }
}
