/*
 * Wraps a MIFARE card behind one API that works in two modes. Built from a CardInfo, it drives a
 * local PiccDevice; built from a Context and RemoteParam, it sends each block request as a
 * MIFARECARD ManageRequest through PosLink. Each block method first checks the index, then
 * branches on whether piccHandler is null, so that field alone selects the mode. Type and size
 * come only from the card's SAK in the local constructor, and the sector and block maths follow a
 * layout of 32 four-block sectors, then 16-block sectors. Remote calls read remoteParam each time,
 * so it must be set before the first one.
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
import com.pax.poslink.internal.PiccDevice;
import com.pax.poslink.internal.PiccDeviceFactory;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareClassic extends BasicTechnology {
    /**
     * Each operation carries two codes: the byte passed to the local device's operate, and the
     * M1Command string sent in a remote request; read and write use "0" and "1" in their own
     * methods.
     */
    public enum OperationCommand{
        OPERATION_INCREASE((byte)'+',"2"),
        OPERATION_DECREASE((byte)'-',"3"),
        OPERATION_BACKUP((byte)'>',"4");


        private byte operateType;
        private String command;
        OperationCommand(byte operateType,String command){
            this.operateType=operateType;
            this.command=command;
        }

        public byte getOperateType() {
            return operateType;
        }

        public String getCommand() {
            return command;
        }
    }
    /**
     * Returns null instead of throwing when the tag lacks tech 8 or no local PICC device exists,
     * so callers must check for null; the constructor then fetches the same device again.
     */
    public static MifareClassic get(CardInfo tag) {
        if (!tag.hasTech(8) || PiccDeviceFactory.getPiccDevice(null) == null) {
            LogStaticWrapper.getLog().v("The card is not a MifareClassic");
            return null;
        }
        return new MifareClassic(tag);
    }
    
    /**
     * Builds a remote instance with no piccHandler, so every block call goes over PosLink using
     * param, and type and size stay at 0.
     */
    public static MifareClassic get(Context context, RemoteParam param) {
        return new MifareClassic(context, param);
    }

    /**
     * A six-byte key value that callers can pass to the authenticate methods.
     */
    public  static final byte[] KEY_DEFAULT          ={(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    public  static final int     TYPE_UNKNOWN        = -1;
    public  static final int     TYPE_CLASSIC        = 0;
    public  static final int     TYPE_PLUS           = 1;
    public  static final int     TYPE_PRO            = 2;
    public  static final int     SIZE_1K             = 1024;
    public  static final int     SIZE_2K             = 2048;
    public  static final int     SIZE_4K             = 4096;
    public  static final int     SIZE_MINI           = 320;
    public  static final int     BLOCK_SIZE          = 16;

    /**
     * Null for remote instances; every public method tests it to choose the local or remote path.
     */
    private PiccDevice piccHandler;
    private CardInfo cardInfo;
    private int type;
    private int size;


    /**
     * Set only by the remote constructor; the local path never touches posLink or remoteParam.
     */
    private PosLink posLink;
    private RemoteParam remoteParam;
    private MifareClassic(CardInfo tag) {
        piccHandler = PiccDeviceFactory.getPiccDevice(null);
        this.cardInfo = tag;
        // Only the last SAK byte is used: for example 0x18 gives TYPE_CLASSIC with SIZE_4K, and
        // any unlisted value throws, so construction fails. An empty SAK array makes the index -1
        // and throws ArrayIndexOutOfBoundsException.
        byte[] sakBytes = tag.getSak();
        byte sak = sakBytes[sakBytes.length - 1];
        switch (sak) {
                case (byte) 0x01:
                case (byte) 0x08: {
                    type = TYPE_CLASSIC;
                    size = SIZE_1K;
                    break;
                }
                case (byte) 0x09: {
                    type = TYPE_CLASSIC;
                    size = SIZE_MINI;
                    break;
                }
                case (byte) 0x18: {
                    type = TYPE_CLASSIC;
                    size = SIZE_4K;
                    break;
                }
                case (byte) 0x28: {
                    type = TYPE_CLASSIC;
                    size = SIZE_1K;
                    break;
                }
                case (byte) 0x38: {
                    type = TYPE_CLASSIC;
                    size = SIZE_4K;
                    break;
                }
                case (byte) 0x88: {
                    type = TYPE_CLASSIC;
                    size = SIZE_1K;
                    break;
                }
                case (byte) 0x10: {
                    type = TYPE_PLUS;
                    size = SIZE_2K;
                    break;
                }
                case (byte) 0x11: {
                    type = TYPE_PLUS;
                    size = SIZE_4K;
                    break;
                }
                case (byte) 0x98: case (byte) 0xB8: {
                    type = TYPE_PRO;
                    size = SIZE_4K;
                    break;
                }
                default: {
                    throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " + tag.getSak());
                }
            }
    }
    private MifareClassic(Context context, RemoteParam param) {
        posLink = new PosLink(context);
        remoteParam=param;
    }




    /**
     * Validates the sector, then authenticates its first block with key A via sectorToBlock. A
     * remote instance returns true without any exchange, and failures are logged and reported as
     * false rather than thrown.
     */
    public boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
        try {
            checkSectorIndex(sectorIndex);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            return false;
        }
        if (piccHandler == null){
            return true;
        }
        try {
            piccHandler.authenticate((byte)0x41, (byte) sectorToBlock(sectorIndex), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as the key A method, differing only in the key selector byte passed to
     * authenticate.
     */
    public boolean authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
        try {
            checkSectorIndex(sectorIndex);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            return false;
        }
        if (piccHandler == null){
            return true;
        }
        try {
            piccHandler.authenticate((byte)0x42, (byte) sectorToBlock(sectorIndex), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }
    /*
     * m1OperationCommand: the operation ('+', '-', '>'); value: the value to apply; updateBlockNo: the block to store the result in
     */
    public void operate(int blockIndex, int value, int updateBlockNo, OperationCommand m1OperationCommand)
            throws PiccException {
        // Only blockIndex is range-checked; updateBlockNo is passed on as given.
        checkBlockIndex(blockIndex);
        // Example: value 4660 gives "00001234", then {0x00, 0x00, 0x12, 0x34}, copied into the
        // 4-byte buffer below. Every value gives eight hex digits and so four bytes.
        String strValue = String.format("%08x", value);
        byte[] ivzbyte = hexToBytes(strValue);
        byte[] ivbyte = new byte[4];
        Arrays.fill(ivbyte, (byte) 0);
        ByteUtil.copy(ivbyte, 0, ivzbyte, ivzbyte.length);
        // The remote path sends value as a decimal string, the enum's command string and
        // updateBlockNo as the destination; the 4-byte buffer is used only by the local path.
        if (piccHandler == null){

            ManageRequest req = new ManageRequest();
            req.TimeOut=remoteParam.getTimeout()+"";
            req.TransType = req.ParseTransType("MIFARECARD");
            req.M1Command = m1OperationCommand.getCommand();
            req.BlockNo = blockIndex +"";
            req.UpdateBlockNo = updateBlockNo+"";
            req.Password = remoteParam.getPassword();
            req.PasswordType = remoteParam.getPasswordType()+"";
            req.BlockValue =value+"";
            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = req;
            ProcessTransResult transResult = posLink.ProcessTrans();

            // There are two failure levels: a transport result other than OK throws with code
            // 100000, and a terminal ResultCode other than 000000 throws with that code and text.
            if (transResult.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + transResult.Msg);
            }

            ManageResponse rsp = posLink.ManageResponse;

            if (!"000000".equals(rsp.ResultCode)) {
                throw new PiccException(rsp.ResultCode, "WriteBlock ERROR: " + rsp.ResultTxt);
            }

        }else {
            // Block numbers are narrowed to bytes, so values above 127 are passed as their low
            // eight bits.
            piccHandler.operate(m1OperationCommand.getOperateType(),(byte)blockIndex,ivbyte,(byte)updateBlockNo);

        }
    }

    /**
     * Returns the block bytes from the device, or on the remote path decodes the BlockValue hex
     * string; a null or empty BlockValue gives an empty array rather than an error.
     */
    public byte[] readBlock(int blockIndex) throws PiccException {
        checkBlockIndex(blockIndex);
        if (piccHandler == null){
            ManageRequest req = new ManageRequest();
            req.TimeOut=remoteParam.getTimeout()+"";
            req.TransType = req.ParseTransType("MIFARECARD");
            // M1Command 0 selects a read, alongside 1 for a write and 2 to 4 for the enum
            // operations.
            req.M1Command = "0";
            req.BlockNo = blockIndex +"";
            req.Password = remoteParam.getPassword();
            req.PasswordType = remoteParam.getPasswordType()+"";
            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = req;
            ProcessTransResult transResult = posLink.ProcessTrans();

            if (transResult.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + transResult.Msg);
            }

            ManageResponse rsp = posLink.ManageResponse;

            if ("000000".equals(rsp.ResultCode)) {
                return hexToBytes(rsp.BlockValue);
            } else {
                throw new PiccException(rsp.ResultCode, "ReadBlock ERROR: " + rsp.ResultTxt);
            }

        }else {
            return  piccHandler.readBlock((byte) blockIndex);

        }
    }

    public void writeBlock(int blockIndex, byte[] data) throws PiccException {
        checkBlockIndex(blockIndex);
        // Only exact 16-byte blocks are accepted, so the caller must pad partial data.
        if (data.length != BLOCK_SIZE) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# must write " + BLOCK_SIZE + "-bytes"));
        }
        byte[] ivbyte = new byte[16];
        Arrays.fill(ivbyte, (byte) 0);
        ByteUtil.copy(ivbyte, 0, data, data.length);
        if (piccHandler == null){

            ManageRequest req = new ManageRequest();
            req.TimeOut=remoteParam.getTimeout()+"";
            req.TransType = req.ParseTransType("MIFARECARD");
            req.M1Command = "1";
            req.BlockNo = blockIndex +"";
            req.Password = remoteParam.getPassword();
            req.PasswordType = remoteParam.getPasswordType()+"";
            // The block travels as 32 lowercase hex digits, two per byte, built by bytesToHex.
            req.BlockValue =bytesToHex(ivbyte);
            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = req;
            ProcessTransResult transResult = posLink.ProcessTrans();

            if (transResult.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + transResult.Msg);
            }

            ManageResponse rsp = posLink.ManageResponse;

            if (!"000000".equals(rsp.ResultCode)) {
                throw new PiccException(rsp.ResultCode, "WriteBlock ERROR: " + rsp.ResultTxt);
            }

        }else {
            piccHandler.writeBlock((byte) blockIndex, ivbyte);

        }
    }

    /**
     * Replaces the parameters read on each remote call; it has no effect on the local path.
     */
    public void setRemoteParam(RemoteParam remoteParam) {
        this.remoteParam = remoteParam;
    }

    /**
     * Holds the timeout, password, password type and comm settings copied into each remote
     * ManageRequest; the no-argument constructor leaves the objects null and the ints zero.
     */
    public static class RemoteParam{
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
    
    /**
     * 透传指令
     * @param data 指令数据
     * @return 返回响应数据
     * @throws PiccException
     */
    public byte[] transceive(byte[] data) throws PiccException {
    	return transceive(data, (byte)0x03);
    }
    
    /**
     * 透传指令
     * @param data 指令数据
     * @return 返回响应数据
     * @throws PiccException
     */
    public byte[] transceive(byte[] data, byte mode) throws PiccException {
    	// Raw exchange needs the local device, so remote instances always throw
    	// DEVICES_ERR_NO_SUPPORT; the mode is set before each exchange, and 20 is passed along
    	// with the data.
    	if (piccHandler == null){
    		throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
    	}
    	sendMode(mode);
    	return piccHandler.exchange(data, 20);
    }
    
    /**
     * Applies the exchange mode through setParam; a PiccException there is dropped, so exchange
     * still runs even if the mode was not applied.
     */
    private void sendMode(byte mode){
    	PiccDeviceFactory.ModeParam param = new PiccDeviceFactory.ModeParam();
    	param.setType((byte) 0x01);
    	param.setMode(mode);
        try {
			piccHandler.setParam((byte)0x57, param);
		} catch (PiccException e) {
		}
    }
    
    /**
     * Builds two lowercase hex digits per byte: negative bytes are shifted by 256, and values
     * under 16 get a leading zero. So 0x0A gives "0a", and (byte)0xFF, read as -1, gives "ff";
     * null or empty input returns null.
     */
    private String bytesToHex(byte[] bytes) {   
        StringBuilder md5str = new StringBuilder("");   
        if ((null == bytes) || (bytes.length == 0)) {  
            return null;  
        }  
        int digital;   
        for (int i = 0; i < bytes.length; i++) {   
            digital = bytes[i];  
            if (digital < 0) {   
                digital += 256;  
            }  
            if (digital < 16) {   
                md5str.append("0");  
            }  
            md5str.append(Integer.toHexString(digital));  
        }  
        return md5str.toString();  
    }   
    
    /**
     * @param sectorIndex
     * @return the number of blocks in sectorIndex, or -1 on error
     */
    public int getBlockCountInSector(int sectorIndex) {
        try {
            checkSectorIndex(sectorIndex);
        } catch (PiccException e) {
            return -1;
        }

        if (sectorIndex < 32) {
            return 4;
        } else {
            return 16;
        }
    }

    /**
     * Type, size and the derived counts are set only by the local constructor, so remote instances
     * report -1 or 0 here.
     */
    public int getType() {
        if (piccHandler == null) {
            return -1;
        }
        return type;
    }

    public int getSize() {
        if (piccHandler == null) {
            return 0;
        }
        return size;
    }

    public int getBlockCount() {
        if (piccHandler == null) {
            return 0;
        }
        // For example SIZE_4K gives 4096 / 16 = 256 blocks.
        return size / BLOCK_SIZE;
    }

    public int getSectorCount() {
        if (piccHandler == null) {
            return 0;
        }
        // Counts follow the mixed layout: 4K has 32 sectors of 4 blocks plus 8 of 16, which is 128
        // + 128 = 256 blocks in 40 sectors, while 1K's 64 blocks make 16 four-block sectors.
        switch (size) {
            case SIZE_1K: {
                return 16;
            }
            case SIZE_2K: {
                return 32;
            }
            case SIZE_4K: {
                return 40;
            }
            case SIZE_MINI: {
                return 5;
            }
            default: {
                // Should not happen. Unknown size.
                return 0;
            }
        }
    }

    /**
     * Map a block to a sector.
     * @param blockIndex
     * @return the sector of block, or -1 on error.
     */
    public int blockToSector(int blockIndex) {
        try {
            checkBlockIndex(blockIndex);
        } catch (PiccException e) {
            return -1;
        }

        if (blockIndex < 128) {
            return blockIndex / 4;
        } else {
            return 32 + (blockIndex - 128) / 16;
        }
    }

    /**
     * Map a sector to a block.
     * @param sectorIndex
     * @return the first block of sectorIndex.
     */
    public int sectorToBlock(int sectorIndex) {
        if (sectorIndex < 32) {
            return sectorIndex * 4;
        } else {
            return 128 + (sectorIndex - 32) * 16;
        }
    }

    /**
     * Bounds are fixed at 0 to 255, the largest layout, and do not depend on the card's actual
     * size.
     */
    private static void checkBlockIndex(int blockIndex) throws PiccException {
        if (blockIndex < 0 || blockIndex >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# block out of bounds: " + blockIndex));
        }
    }

    /**
     * Accepts 0 to 39, the sector count of a 4K card, regardless of the card's size.
     */
    private static void checkSectorIndex(int sectorIndex) throws PiccException {
        if (sectorIndex < 0 || sectorIndex >= 40) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# sector out of bounds: " + sectorIndex));
        }
    }

    /**
     * Parses two characters per byte, so "1234" gives {0x12, 0x34}; an odd-length string drops its
     * last digit, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hexStr) {
        if (hexStr == null) {
            return new byte[0];
        }

        if (hexStr.length() == 0) {
            return new byte[0];
        }

        byte[] byteBuf = new byte[hexStr.length() / 2];
        for (int i = 0; i < byteBuf.length; i++) {
            byteBuf[i] = (byte) (Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16));
        }
        return byteBuf;
    }
}
