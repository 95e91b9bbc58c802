/*
 * Turns a ManageRequest into the string packets sent for a manage-type command. pack and
 * packWithProtocol look up the command code with getManageCommand, then packItems or
 * packWithProtocolItems build the body. For most commands, pacEachType joins the request fields
 * with FS (0x1C) after "<code><FS>1.62", and pack wraps each item in STX, ETX and a
 * POSLinkCommon.lrc check character. For the A18 file command they instead emit one
 * comma-separated descriptor per file chunk. The static m_packSize is the shared chunk size: the
 * packing calls overwrite it, and chunk counting, readImageToArray and packageUpdateResource read
 * it, so offsets match only when framing follows the packing call for the same transfer.
 */
package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.message.Request;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.util.PoslinkGson;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members, so every call shares the chunk-size state below; the class is
 * package-private.
 */
class ManagePacker {

    /**
     * Raw bytes per file chunk, shared by every call. packItems resets it from the current link
     * name (1000, 2000 or 3000), and packWithProtocolItems resets it from the protocol packet
     * size. Chunk counting divides by it and packageUpdateResource multiplies by it, so it must
     * not change between packing a transfer and framing that transfer's chunks.
     */
    private static int m_packSize = 3 * 1000;

    /**
     * Fixed three-character field written right after "PJ" in every frame built by packPjFrame.
     */
    private static String PJ_HEADER_LENGTH = "015";


    /******************************************************************************
     * <p>Name:        pack</p>
     * <p>Description:</p>
     *****************************************************************************/
    public static int pack(ManageRequest request, ArrayList<String> packsBuf) {
        // Builds the items first and returns any negative code from packItems unchanged, leaving
        // packsBuf untouched. On success it appends to packsBuf without clearing it, so a reused
        // list keeps earlier packets, and it returns 0.
        String items = "";
        ArrayList<String> SItem = new ArrayList<>();
        int iRet = packItems(SItem, request);
        if (iRet < 0) {
            return iRet;
        }

        // The command code is looked up again here because A18 items are chunk descriptors, not
        // wire messages, and must skip the framing below.
        String cmd = getManageCommand(request.TransType);
        if (!"A18".equals(cmd)) {
            for (int i = 0; i < SItem.size(); i++) {
                // Each item is framed on its own; items is reassigned, not accumulated. ETX is
                // appended before the check character is computed, so the lrc covers body plus
                // ETX, while the leading STX is added afterwards and is not covered. The packet is
                // STX, body, ETX, check character.
                items = SItem.get(i) + (char) 0x03;
                char cl = POSLinkCommon.lrc(items);
                String temp = (char) 0x02 + items + cl;
                packsBuf.add(temp);
            }
        } else {

            // A18 descriptors are copied as they are, one per chunk, with no STX, ETX or check
            // character.
            packsBuf.addAll(SItem);

        }
        return 0;
    }

    /******************************************************************************
     * <p>Name:      packItems</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static int packItems(ArrayList<String> items, ManageRequest request) {
        //clear the string first
        String tmp = "";
        // Fills items with one entry per outgoing packet and returns 0 on success. It returns -998
        // for a null request, -1000 when TransType is not above zero and -1004 when the type has
        // no command code. It returns -995 when the A18 file is missing and -996 when no entries
        // were built, for example for an empty A18 file. Entries are appended to the caller's
        // list, which is not cleared.
        ArrayList<String> eachTypes = new ArrayList<String>();
        String scommand = "";
        String packBuf = "";
        //set the pack length
        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            m_packSize = 1 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            m_packSize = 3 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("SSL") == 0) {
            m_packSize = 3 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            m_packSize = 2 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
            m_packSize = 3 * 1000;
        } else {
            m_packSize = 3 * 1000;
        }

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        //if trans type not set, return error
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        //get the command string for the trans type
        tmp = getManageCommand(request.TransType);
        // getManageCommand returns an empty string when ManageMap has no row for the type; that is
        // the only way this check fails.
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        scommand = tmp;
        // packBuf becomes the common prefix "<code><FS>1.62". The pacEachType output, which starts
        // with its own FS, is appended to it per item.
        packBuf = tmp;

        //add the separated FS
        packBuf += (char) 0x1C;
        //command version
        packBuf += "1.62";

        //pack each type for every field
        eachTypes = packEachTypeAsArray(scommand, request);
        // null comes only from the A18 path when the file does not exist. An existing empty file
        // instead yields an empty list and the -996 below.
        if (eachTypes == null) {
            LogStaticWrapper.getLog().e("path error");
            return -995;
        }
        if (eachTypes.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }

        //push every item to items
        for (int i = 0; i < eachTypes.size(); i++) {
            // For non-A18 commands the list holds a single pacEachType string, so exactly one
            // prefixed item is added. A18 descriptors already start with "A18," and are stored
            // without the prefix.
            if (!"A18".equals(scommand)) {
                String temp = packBuf;
                temp += eachTypes.get(i);
                items.add(temp);
            } else {
                items.add(eachTypes.get(i));

            }
        }
        return 0;
    }


    /**
     * Variant driven by an explicit ProtocolConfig. The items are appended to packsBuf with no
     * STX/ETX framing or check character, and on a negative code packsBuf is left unchanged.
     */
    public static int packWithProtocol(ManageRequest request, List<String> packsBuf, ProtocolConfig protocolConfig) {
        ArrayList<String> SItem = new ArrayList<>();
        int iRet = packWithProtocolItems(SItem, request, protocolConfig);
        if (iRet < 0) {
            return iRet;
        }
        packsBuf.addAll(SItem);
        return 0;
    }


    /******************************************************************************
     * <p>Name:      packWithProtocolItems</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static int packWithProtocolItems(ArrayList<String> items, ManageRequest request, ProtocolConfig protocolConfig) {
        // The chunk size is three quarters of the configured packet size, dividing first. For
        // example, "4096" gives 4096 / 4 = 1024, times 3 = 3072 raw bytes, which base64 encodes to
        // exactly 4096 characters. A size not divisible by 4 rounds down: "1001" gives 250 * 3 =
        // 750.
        int packSize = PaxStringUtil.parseInt(protocolConfig.packetSize) / 4 * 3;
        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        //if trans type not set, return error
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        //get the command string for the trans type
        String tmp = getManageCommand(request.TransType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        // The shared size is overwritten after the request checks but before the command check. A
        // non-A18 request that fails with -1000 below therefore still changes it.
        m_packSize = packSize;

        // Only the A18 file command is accepted here. Every other code is rejected with -1000 and
        // the same log text used for an unset trans type.
        if ("A18".equals(tmp)) {
            ArrayList<String> eachTypes = packEachTypeAsArrayPj(tmp, request);
            if (eachTypes == null) {
                LogStaticWrapper.getLog().e("path error");
                return -995;
            }
            if (eachTypes.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }
            for (int i = 0; i < eachTypes.size(); i++) {
                items.add(eachTypes.get(i));
            }
            return 0;
        }
        else {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }
    }

    /******************************************************************************
     * <p>Name:      encodeFileStr</p>
     * <p>Description:get file string</p>
     *****************************************************************************/
    public static String encodeFileStr(InputStream in, int packageSize) throws IOException {
        // Reads the next chunk of at most packageSize bytes from the caller's stream with a single
        // read call. Only the bytes actually returned are base64-encoded, so successive calls on
        // one stream yield successive chunks and the last is shorter. The stream is neither opened
        // nor closed here, and read errors propagate as IOException.
        byte[] tempbytes = new byte[packageSize];
        Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0x00);
        String encodeStr = null;
            int readLen = in.read(tempbytes, 0, packageSize);
            encodeStr = BASE64Encoder.encode(tempbytes, 0, readLen);
        return encodeStr;
    }

    /**
     * Builds the JSON form of one upload chunk: a Request with version "1.62" holding a single
     * "UploadResourceFile" command. Its properties carry the chunk data, offset, flag and package
     * type, and an empty targetDevice is sent as "0". Any exception during building or
     * serialization is logged and the method returns "", so callers must treat an empty result as
     * failure.
     */
    public static String packUpdateResourceJson(String packageType, String offset, String flag, String data, String targetDevice) {
        String json = "";
        try {
            Gson gson = PoslinkGson.getGson();
            Request updateResourceJsonEntity = new Request();
            updateResourceJsonEntity.setVersion("1.62");

            Request.RequestCommand request = new Request.RequestCommand();
            request.setCommand("UploadResourceFile");

            Request.RequestProperties properties = new Request.RequestProperties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(flag);
            properties.setPackageType(packageType);
            properties.setTargetDevice(PaxStringUtil.isEmpty(targetDevice) ? "0" : targetDevice);

            request.setProperties(properties);

            List<Request.RequestCommand> list = new ArrayList<>();
            list.add(request);
            updateResourceJsonEntity.setRequest(list);
            // The whole Request, with its one-element command list, is serialized by the Gson
            // instance PoslinkGson supplies.
            json = gson.toJson(updateResourceJsonEntity);
        }catch (Exception e){
            Log.exceptionLog(e);
        }
        return json;
    }


    /**
     * Builds a PJ frame: "PJ", the fixed header field, the data length as six digits, the package
     * number modulo 1000 as three digits, the flag, then the data. For data "QUJD", packageNum
     * 1234 and flag "1", the body is "PJ015" + "000004" + "234" + "1" + "QUJD". With needLrc the
     * body is sent as STX, body, check character, with no ETX, and the check character covers the
     * body alone.
     */
    public static String packPjFrame(String data, int packageNum, String flag, boolean needLrc) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        // package header
        temp.append("PJ");
        // length
        temp.append(PJ_HEADER_LENGTH);
        // content length
        DecimalFormat df = new DecimalFormat("000000");  //不足6位补0
        // The length counts the chars of data. Data longer than 999999 chars produces more than
        // six digits and shifts every later field.
        temp.append(df.format(data.length()));
        // data index
        df = new DecimalFormat("000");
        // The modulo keeps the index at three digits, so package 1000 is numbered 000 again and
        // the counter wraps.
        temp.append(df.format(packageNum % 1000));
        // data status
        temp.append(flag);
        // data
        temp.append(data);
        if (needLrc) {
            char cl = POSLinkCommon.lrc(temp.toString());
            sb.append((char) 0x02);
            sb.append(temp);
            sb.append(cl);
        } else {
            sb.append(temp);
        }
        return sb.toString();
    }

    /******************************************************************************
     * <p>Name:        getManageCommand</p>
     * <p>Description: make the trans command to apart string</p>
     *****************************************************************************/
    static private String getManageCommand(int type)
    {
        // Linear search of POSLinkCommon.ManageMap. Each row pairs a decimal type string in column
        // 0 with a command code in column 1, and the int is compared as text, so type 7 matches a
        // row "7" but not "07". The first matching row wins. With no match the result is "", which
        // both item builders turn into -1004.
        String trend = "";
        for (int i = 0; i < POSLinkCommon.ManageMap.length; i++) {
            if (Integer.toString(type).compareTo(POSLinkCommon.ManageMap[i][0]) == 0) {
                trend = POSLinkCommon.ManageMap[i][1];
                break;
            }
        }
        return trend;
    }

    /******************************************************************************
     * <p>Name:        readImageToArray</p>.
     * <p>Description: read a local file into base64 encoded packs</p>
     *****************************************************************************/

    private static int readImageToArray(String imagePath, ArrayList<String> packs) {

        // Splits a local file into base64 chunks of m_packSize raw bytes and appends them to
        // packs. It returns -1 for a null or empty path or a missing file. Otherwise it returns 0
        // even if reading fails part way, because exceptions are only logged and packs then holds
        // only the chunks read so far.
        if (imagePath == null || "".equals(imagePath)) {
            return -1;
        } else {
            File file = new File(imagePath);
            if (!file.exists()) {
                return -1;
            }
            long allbyte = file.length();
            int pack = m_packSize;
            String encodeStr = null;
            InputStream in = null;
            try {
                byte[] tempbytes = new byte[pack];
                Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0x00);
                in = new FileInputStream(file);

                long count = 0;
                // Ceiling division: 7000 bytes at 3000 per chunk gives 2 full chunks plus 1 for
                // the remaining 1000, so 3. 6000 bytes gives exactly 2, and an empty file gives 0
                // and adds nothing.
                if (allbyte % pack == 0) {
                    count = (allbyte / pack);
                } else {
                    count = (allbyte / pack + 1);
                }
                for (int i = 0; i < count; i++) {
                    int readLen = in.read(tempbytes, 0, pack);
                    encodeStr = BASE64Encoder.encode(tempbytes, 0, readLen);
                    packs.add(encodeStr);
                    // The buffer is cleared after each chunk. encode is given readLen, so only the
                    // bytes read are encoded either way.
                    Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0x00);
                }
                LogStaticWrapper.getLog().v("readImageToArray: total=" + allbyte + " packs count=" + packs.size());
            } catch (Exception e) {
                Log.exceptionLog(e);
            } finally {
                // Closed in finally, so the file handle is released whether or not reading threw.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.exceptionLog(e);
                    }
                }
            }
            return 0;
        }
    }

    /*******************************************************************************
     * <p>Description: split a string into size pieces of the given length</p>
     *****************************************************************************/
    public static List<String> getStrList(String inputString, int length,
                                   int size) {
        // Cuts inputString into size pieces of length characters using the clamped substring
        // below. For "abcdefg", length 3 and size 3, the pieces are "abc", "def" and "g". Asking
        // for size 4 adds a null fourth piece because its start, 9, is past the end; a start
        // exactly at the end gives "" instead.
        List<String> list = new ArrayList<String>();
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length,
                    (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    /**
     * Clamped substring. An end past the string is cut to the string's end, a start past the end
     * gives null, and a start equal to the length gives "". A negative f, or f greater than t,
     * goes to String.substring and throws.
     */
    public static String substring(String str, int f, int t) {
        if (f > str.length())
            return null;
        if (t > str.length()) {
            return str.substring(f);
        } else {
            return str.substring(f, t);
        }
    }

    /******************************************************************************
     * <p>Name:        packEachTypeAsArrayPj</p>
     * <p>Description:pack all the type string with FS separate  </p>
     *****************************************************************************/
    private static ArrayList<String> packEachTypeAsArrayPj(String type, ManageRequest request) {

        // Same as packEachTypeAsArray, except that A18 descriptors carry no trailing chunk size.
        // KillNullUtil.killNull is applied to the request first; if it throws, the trace is
        // printed and packing continues with the request as it is.
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> temp = new ArrayList<String>();

        if ("A18".equals(type)) {

            // A non-empty ImagePath takes priority; FilePath is used only when ImagePath is empty.
            String path = (PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath);

            //check the file exists locally
            int ret = 0;


            File file = new File(path);
            // A missing file returns null, which the caller reports as -995. An existing file of
            // zero bytes yields an empty list, reported as -996.
            if (!file.exists()) {
                ret = -1;
            }
            if (ret == -1) {
                return null;
            }
            long allbyte = file.length();
            long count = 0;
            if (allbyte % m_packSize == 0) {
                count = (allbyte / m_packSize);
            } else {
                count = (allbyte / m_packSize + 1);
            }

            // Every descriptor is identical, "A18,<path>,<FileType>,<TargetDevice or 0>"; only
            // their number, one per m_packSize chunk, varies with the file.
            for (int index = 0; index < count; index++) {
                temp.add("A18," +
                        path +
                        "," + request.FileType + "," +
                        (PaxStringUtil.isEmpty(request.TargetDevice) ? "0" : request.TargetDevice));
            }

            return temp;

        }


        // Non-A18 commands produce exactly one entry, the FS-led field string from pacEachType.
        String tempStr = pacEachType(type, request);
        temp.add(tempStr);

        return temp;
    }

    /******************************************************************************
     * <p>Name:        packEachTypeAsArray</p>
     * <p>Description:pack all the type string with FS separate  </p>
     *****************************************************************************/
    private static ArrayList<String> packEachTypeAsArray(String type, ManageRequest request) {

        // Returns the body entries packItems needs: for A18, one comma-separated descriptor per
        // file chunk; otherwise a single pacEachType string. It reads m_packSize, so the size must
        // be set before the call, which packItems does. killNull failures are printed and ignored,
        // as in the Pj variant.
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> temp = new ArrayList<String>();

        if ("A18".equals(type)) {
            ArrayList<String> packs = new ArrayList<String>();
            String path = (PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath);

            //check the file exists locally
            int ret = 0;


            File file = new File(path);
            if (!file.exists()) {
                ret = -1;
            }
            if (ret == -1) {
                return null;
            }
            long allbyte = file.length();
            long count = 0;
            // With m_packSize at 3000, a 7000-byte file gives 3 descriptors and a 6000-byte file
            // gives 2.
            if (allbyte % m_packSize == 0) {
                count = (allbyte / m_packSize);
            } else {
                count = (allbyte / m_packSize + 1);
            }

            for (int index = 0; index < count; index++) {
                // Each descriptor ends with the chunk size in use. For example,
                // "A18,img.png,1,0,3000" results for FileType 1, an empty TargetDevice and a
                // 3000-byte chunk.
                temp.add("A18," +
                        path +
                        "," + request.FileType + "," +
                        (PaxStringUtil.isEmpty(request.TargetDevice) ? "0" : request.TargetDevice) + "," +
                        m_packSize);
            }

            return temp;

        }


        String tempStr = pacEachType(type, request);
        temp.add(tempStr);

        return temp;
    }


    /**
     * Frames one A18 data chunk in the FS-separated format: "A18", "1.62", byte offset, data,
     * flag, fileType and target device ("0" when empty), each separated by FS, then ETX. The check
     * character is computed over all of that, and STX is prepended. The offset is packageNum times
     * the current m_packSize, so package 2 at 3000 bytes per chunk gives offset 6000; the size
     * must be the one used to cut the data.
     */
    public static String packageUpdateResource(int packageNum, String data, String flag, String fileType, String targetDevice) {
        String packBuf = "";
        packBuf += "A18";
        packBuf += (char) 0x1C;
        packBuf += "1.62";
        // packageNum * m_packSize is int arithmetic, so an offset beyond Integer.MAX_VALUE wraps
        // to a negative number.
        String tempStr = "" + (char) 0x1C + packageNum * m_packSize +
                (char) 0x1C + data +
                (char) 0x1C;
        tempStr += flag;
        tempStr += (char) 0x1C;
        tempStr += fileType;
        tempStr += (char) 0x1C;
        tempStr += PaxStringUtil.isEmpty(targetDevice) ? "0" : targetDevice;
        packBuf += tempStr;

        packBuf += (char) 0x03;
        char cl = POSLinkCommon.lrc(packBuf);
        return (char) 0x02 + packBuf + cl;
    }

    /**
     * Turns each literal "[US]" token into the 0x1F unit separator, so "a[US]b" becomes "a<US>b".
     * Null or empty input gives "", so no "null" text reaches the packet.
     */
    private static String ReplaceUS(String str) {
        if(str == null || str.isEmpty()){
            return "";
        }
        char us = 0x1F;
        return str.replace("[US]", String.valueOf(us));
    }

    /**
     * Builds the additional-data field. The BasePacker.makeAdditional output for MultiMerchant
     * comes first, then KEY=value pairs, each followed by US. A key is added only when its value
     * is non-empty and "KEY=" is not already in the buffer, so keys already produced by
     * makeAdditional are not written twice. Trailing US separators are stripped at the end.
     */
    private static String makeAdds(ManageRequest request) {
        StringBuilder retBuf = new StringBuilder("");
        char us = 0x1F;

        String tmp = "";

        retBuf.append(BasePacker.makeAdditional(request.MultiMerchant));

        // An explicit AcceptedCardType wins, and the CardTypeBitmap entry in ExtData is the
        // fallback. AmountLine below follows the same rule.
        tmp = PaxStringUtil.isEmpty(request.AcceptedCardType) ? POSLinkCommon.readFromExt(request.ExtData, "CardTypeBitmap") : request.AcceptedCardType;
        if (!tmp.isEmpty() && !retBuf.toString().contains("CARDTYPEBITMAP=")) {
            retBuf.append("CARDTYPEBITMAP").append("=").append(tmp);
            retBuf.append(us);
        }

        tmp = PaxStringUtil.isEmpty(request.AmountLine) ? POSLinkCommon.readFromExt(request.ExtData, "AmountLine") : request.AmountLine;
        if (!tmp.isEmpty() && !retBuf.toString().contains("AMOUNTLINE=")) {
            retBuf.append("AMOUNTLINE").append("=").append(tmp);
            retBuf.append(us);
        }

        // MM_ID, MM_Name and ReportStatus come only from ExtData. The ExtData key names differ in
        // case from the upper-case keys written into the packet.
        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!tmp.isEmpty() && !retBuf.toString().contains("MM_ID=")) {
            retBuf.append("MM_ID").append("=").append(tmp);
            retBuf.append(us);
        }

        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!tmp.isEmpty() && !retBuf.toString().contains("MM_NAME=")) {
            retBuf.append("MM_NAME").append("=").append(tmp);
            retBuf.append(us);
        }

        tmp = POSLinkCommon.readFromExt(request.ExtData, "ReportStatus");
        if (!tmp.isEmpty() && !retBuf.toString().contains("REPORTSTATUS=")) {
            retBuf.append("REPORTSTATUS").append("=").append(tmp);
            retBuf.append(us);
        }

        // ReceiptPrint is appended without the "already present" check the other keys get.
        if (!PaxStringUtil.isEmpty(request.ReceiptPrint)) {
            retBuf.append("RECEIPTPRINT").append("=").append(request.ReceiptPrint);
            retBuf.append(us);
        }

        // If makeAdditional adds nothing and CARDTYPEBITMAP "01" is the only entry, the buffer is
        // "CARDTYPEBITMAP=01<US>" and the trim leaves "CARDTYPEBITMAP=01".
        if (!"".equals(retBuf.toString())) {
            retBuf = new StringBuilder(removeUnuseUS(retBuf.toString()));
        }

        return retBuf.toString();

    }

    /******************************************************************************
     * <p>Name:      makeVASSpecialData</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeVASSpecialData(ManageRequest request) {
        // Builds the program-specific VAS sub-fields joined by US. VASProgram "1" gives three
        // positions (MerchantID, UrlMode, Url), "2" gives ten positions from GoogleSmartTapData,
        // and any other value gives "". When the data object is null the separators are still
        // written, two US for program "1" and nine for "2", so field positions stay fixed.
        String retBuf = "";
        char us = 0x1F;

        if ("1".equals(request.VASProgram)) {
            ManageRequest.ApplePayVAS specialData = request.ApplePayVASData;
            if (specialData != null) {
                retBuf += specialData.MerchantID;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.UrlMode;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.Url;
            }
        } else if ("2".equals(request.VASProgram)) {
            ManageRequest.GoogleSmartTap specialData = request.GoogleSmartTapData;
            if (specialData != null) {
                retBuf += specialData.GoogleSmartTapCap;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.CollectID;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.StoreLocalID;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.TerminalID;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.MerchantName;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.MerchantCategory;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.ServiceType;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.Security;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.EndTap;
            }
            retBuf += us;
            if (specialData != null) {
                retBuf += specialData.OseToPpse;
            }
        }
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeSmartTapData</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeSmartTapData(ManageRequest request) {
        // Builds seven US-separated positions: Security, GoogleSmartTapCap, CollectID, the usage,
        // update and new-service lists, and EndTap. A null push-service object gives six bare US
        // separators, which is the same layout with every position empty.
        ManageRequest.GoogleSmartTapPushService smartTapData = request.GoogleSmartTapPushServiceData;
        String retBuf = "";
        char us = 0x1F;
        if (smartTapData == null) {
            retBuf += us;
            retBuf += us;
            retBuf += us;
            retBuf += us;
            retBuf += us;
            retBuf += us;
        } else {
            retBuf += smartTapData.Security;
            retBuf += us;
            retBuf += smartTapData.GoogleSmartTapCap;
            retBuf += us;
            retBuf += smartTapData.CollectID;
            retBuf += us;
            // Three separator levels nest here: US between positions, GS between list entries, and
            // RS between the fields of one entry.
            retBuf += makeServiceUsage(smartTapData.ServiceUsages);
            retBuf += us;
            retBuf += makeServiceUpdate(smartTapData.ServiceUpdates);
            retBuf += us;
            retBuf += makeNewService(smartTapData.NewServices);
            retBuf += us;
            retBuf += smartTapData.EndTap;
        }
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeServiceUsage</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeServiceUsage(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages) {
        // Joins the usages with GS and no trailing separator. Two usages give "<u1><GS><u2>", one
        // gives "<u1>", and an empty list gives "". The list itself must not be null, since size()
        // is called on it.
        String retBuf = "";
        char gs = 0x1D;
        if (serviceUsages.size() < 1) {
            return retBuf;
        }
        for (int i = 0; i < serviceUsages.size(); i++) {
            //pack to a private string
            retBuf += packServiceUsage(serviceUsages.get(i));
            if (i != serviceUsages.size() - 1) {
                retBuf += gs;
            }
        }
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      packServiceUsage</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String packServiceUsage(ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage) {
        // Four fields, UsageID, State, Title and Describe, joined by RS, for example
        // "1<RS>0<RS>Title<RS>Text".
        String retBuf = "";
        char rs = 0x1E;
        retBuf += serviceUsage.UsageID;
        retBuf += rs;
        retBuf += serviceUsage.State;
        retBuf += rs;
        retBuf += serviceUsage.Title;
        retBuf += rs;
        retBuf += serviceUsage.Describe;
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeServiceUpdate</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeServiceUpdate(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates) {
        // Same GS joining as makeServiceUsage, applied to update entries; an empty list gives "".
        String retBuf = "";
        char gs = 0x1D;
        if (serviceUpdates.size() < 1) {
            return retBuf;
        }
        for (int i = 0; i < serviceUpdates.size(); i++) {
            //pack to a private string
            retBuf += packServiceUpdate(serviceUpdates.get(i));
            if (i != serviceUpdates.size() - 1) {
                retBuf += gs;
            }
        }
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      packServiceUpdate</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String packServiceUpdate(ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate) {
        // Three fields, UpdateID, UpdateOperation and UpdatePayload, joined by RS.
        String retBuf = "";
        char rs = 0x1E;
        retBuf += serviceUpdate.UpdateID;
        retBuf += rs;
        retBuf += serviceUpdate.UpdateOperation;
        retBuf += rs;
        retBuf += serviceUpdate.UpdatePayload;
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeNewService</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeNewService(List<ManageRequest.GoogleSmartTapPushService.NewService> newServices) {
        // Same GS joining for new-service entries; an empty list gives "".
        String retBuf = "";
        char gs = 0x1D;
        if (newServices.size() < 1) {
            return retBuf;
        }
        for (int i = 0; i < newServices.size(); i++) {
            //pack to a private string
            retBuf += packNewService(newServices.get(i));
            if (i != newServices.size() - 1) {
                retBuf += gs;
            }
        }
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      packNewService</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String packNewService(ManageRequest.GoogleSmartTapPushService.NewService newService) {
        // Three fields, Type, Title and Uri, joined by RS.
        String retBuf = "";
        char rs = 0x1E;
        retBuf += newService.Type;
        retBuf += rs;
        retBuf += newService.Title;
        retBuf += rs;
        retBuf += newService.Uri;
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeAmount</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeAmount(ManageRequest request) {
        // Writes Amount, TipAmt, CashBackAmt, SurchargeAmt and TaxAmt, each followed by US, then
        // strips the trailing separators. Leading gaps keep their positions: only Amount "100"
        // gives "100", only TipAmt "200" gives "<US>200", and all empty gives "".
        String retBuf = "";
        char us = 0x1F;

        retBuf += request.Amount;
        retBuf += us;
        retBuf += request.TipAmt;
        retBuf += us;
        retBuf += request.CashBackAmt;
        retBuf += us;
        retBuf += request.SurchargeAmt;
        retBuf += us;
        retBuf += request.TaxAmt;
        retBuf += us;
        retBuf = removeUnuseUS(retBuf);

        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeAdditionalPrompt</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeAdditionalPrompt(ManageRequest request) {
        // Three prompt flags, each followed by US. Unlike makeAmount, the trailing separators are
        // kept, so the result ends with US: only ExpiryDatePrompt "1" gives "1<US><US><US>".
        String retBuf = "";
        char us = 0x1F;

        retBuf += request.ExpiryDatePrompt;
        retBuf += us;
        retBuf += request.CVVPrompt;
        retBuf += us;
        retBuf += request.ZipCodePrompt;
        retBuf += us;
        return retBuf;
    }

    /******************************************************************************
     * <p>Name:      makeTerminalConfig</p>
     * <p>Description:</p>
     *****************************************************************************/
    private static String makeTerminalConfig(ManageRequest request) {
        // Eight EMV terminal settings joined by seven US separators, with none trailing. Empty
        // fields leave adjacent separators in place, so positions do not shift.
        String retBuf = "";
        char us = 0x1F;

        retBuf += request.EmvKernelConfigurationSelection;
        retBuf += us;
        retBuf += request.TransactionDate;
        retBuf += us;
        retBuf += request.TransactionTime;
        retBuf += us;
        retBuf += request.CurrencyCode;
        retBuf += us;
        retBuf += request.CurrencyExponent;
        retBuf += us;
        retBuf += request.MerchantCategoryCode;
        retBuf += us;
        retBuf += request.TransactionSequenceNumber;
        retBuf += us;
        retBuf += request.TransactionCVMLimit;

        return retBuf;
    }

    /**
     * Builds the field part of a non-file manage command, chosen by command code. Every field is
     * preceded by FS, so the result starts with FS and appends directly after "<code><FS>1.62".
     * Fields sit at fixed positions, and empty values still produce their separator. Codes with
     * empty branches, and codes not listed, return "", so their message is just code and version.
     */
    static private String pacEachType(String type, ManageRequest request) {
        String retBuf = "";
        char fs = 0x1C;

        //pack each type one by one
        if ("A00".equals(type)) {    //SetACR
        } else if ("A02".equals(type)) {     //update table

            // Sends the EDC type and five variable names with no values, then the additional-data
            // field from makeAdds.
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += request.VarName;
            retBuf += fs;
            retBuf += request.VarName1;
            retBuf += fs;
            retBuf += request.VarName2;
            retBuf += fs;
            retBuf += request.VarName3;
            retBuf += fs;
            retBuf += request.VarName4;
            retBuf += fs;
            retBuf += makeAdds(request);

        } else if ("A04".equals(type)) {    //updateEx
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += request.VarName;
            retBuf += fs;
            // Values pass through ReplaceUS, so "[US]" inside a value becomes a unit separator,
            // and a null value becomes "".
            retBuf += ReplaceUS(request.VarValue);
            retBuf += fs;
            retBuf += request.VarName1;
            retBuf += fs;
            retBuf += ReplaceUS(request.VarValue1);
            retBuf += fs;
            retBuf += request.VarName2;
            retBuf += fs;
            retBuf += ReplaceUS(request.VarValue2);
            retBuf += fs;
            retBuf += request.VarName3;
            retBuf += fs;
            retBuf += ReplaceUS(request.VarValue3);
            retBuf += fs;
            retBuf += request.VarName4;
            retBuf += fs;
            retBuf += ReplaceUS(request.VarValue4);
            retBuf += fs;
            retBuf += makeAdds(request);

        } else if ("A06".equals(type)) {    //ShowMessage
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.Button1;
            retBuf += fs;
            retBuf += request.Button2;
            retBuf += fs;
            retBuf += request.Button3;
            retBuf += fs;
            retBuf += request.Button4;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            // ContinuousScreen defaults to "0" when empty, here and in several other commands;
            // A40, A42 and A50 send it as is.
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A08".equals(type)) {     //deviceInfo
            retBuf += fs;
            // This command sends two constant values rather than request fields.
            retBuf += "0";
            retBuf += fs;
            retBuf += "90000";
        } else if ("A10".equals(type)) { //ShowLineItem
            retBuf += fs;
            retBuf += request.DisplayMessage;
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.DisplayMessage2;
            retBuf += fs;
            retBuf += request.TopDown;
            retBuf += fs;
            retBuf += request.TaxLine;
            retBuf += fs;
            retBuf += request.TotalLine;
            retBuf += fs;
            retBuf += request.ImageName;
            retBuf += fs;
            retBuf += request.ImageDescription;
            retBuf += fs;
            retBuf += request.LineItemAction;
            retBuf += fs;
            retBuf += request.ItemIndex;
        } else if ("A12".equals(type) || "A16".equals(type)) //software download
        {

            //Move to A18
        } else if ("A18".equals(type)) {    //file download
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.TargetDevice) ? "0" : request.TargetDevice;

        } else if ("A20".equals(type)) //barCode
        {
            retBuf += fs;
            retBuf += request.Upload;
            retBuf += fs;
            retBuf += request.HRefNum;
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A22".equals(type)) //displayImage
        {
            retBuf += fs;
            retBuf += request.ImageName;
        } else if ("A24".equals(type)) //ThankYou
        {
            retBuf += fs;
            retBuf += request.ThankYouTitle;
            retBuf += fs;
            retBuf += request.ThankYouMessage1;
            retBuf += fs;
            retBuf += request.ThankYouMessage2;
            retBuf += fs;
            retBuf += request.ThankYouTimeOut;
            retBuf += fs;
            retBuf += request.PinpadType;
            retBuf += fs;
            retBuf += request.IconName;
        } else if ("A26".equals(type)) //getCheckFrontSignature
        {
        } else if ("A28".equals(type)) //GetManualPin
        {
            retBuf += fs;
            retBuf += request.AccountNumber;
            retBuf += fs;
            // An empty EncryptionType is sent as "1", and an empty NullPin falls back to
            // NullPinFlag two fields later.
            retBuf += request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            retBuf += fs;
            retBuf += request.KeySlot;
            retBuf += fs;
            retBuf += request.PinMinLength;
            retBuf += fs;
            retBuf += request.PinMaxLength;
            retBuf += fs;
            retBuf += request.NullPin.isEmpty() ? request.NullPinFlag : request.NullPin;
            retBuf += fs;
            retBuf += request.PinAlgorithm;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            // The payment type field is the string POSLinkCommon.getPayType returns for
            // request.Trans.
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.PinpadType;
            retBuf += fs;
            retBuf += request.KSNFlag;

        } else if ("A30".equals(type)) //gatManualEntry
        {
            retBuf += fs;
            retBuf += request.MagneticSwipeEntryFlag;
            retBuf += fs;
            retBuf += request.ManualEntryFlag;
            retBuf += fs;
            retBuf += request.ContactlessEntryFlag;
            retBuf += fs;
            retBuf += request.ScannerEntryFlag;
            retBuf += fs;
            retBuf += request.ExpiryDatePrompt;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += request.EncryptionFlag;
            retBuf += fs;
            retBuf += request.KeySlot;
            retBuf += fs;
            retBuf += request.MINAccountLength;
            retBuf += fs;
            retBuf += request.MAXAccountLength;
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += fs;
            retBuf += makeAdds(request);
            retBuf += fs;
            // The additional-data group from makeAdds sits before ContinuousScreen, so both keep
            // their fixed positions even when makeAdds returns "".
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;

        } else if ("A32".equals(type)) //QueryCard
        {
        } else if ("A36".equals(type)) //getInput
        {
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.InputType;
            retBuf += fs;
            retBuf += request.MINLength;
            retBuf += fs;
            retBuf += request.MAXLength;
            retBuf += fs;
            retBuf += request.DefaultValue;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;

        } else if ("A38".equals(type)) //OpenDlcc
        {
            retBuf += fs;
            retBuf += request.FileName;
        } else if ("A40".equals(type)) //updatePrompt
        {
            retBuf += fs;
            // The amounts come from makeAmount, already trimmed of trailing US, and occupy a
            // single FS field.
            retBuf += makeAmount(request);
            retBuf += fs;
            retBuf += request.MerchantDecision;
            retBuf += fs;
            retBuf += request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            retBuf += fs;
            retBuf += request.KeySlot;
            retBuf += fs;
            retBuf += request.PinMinLength;
            retBuf += fs;
            retBuf += request.PinMaxLength;
            retBuf += fs;
            // PINBypass takes priority, and NullPinFlag is the fallback when it is empty.
            retBuf += request.PINBypass.isEmpty() ? request.NullPinFlag : request.PINBypass;
            retBuf += fs;
            retBuf += request.PinAlgorithm;
            retBuf += fs;
            // The terminal configuration is a US-joined group inside one FS field; TagList follows
            // in the next.
            retBuf += makeTerminalConfig(request);
            retBuf += fs;
            retBuf += request.TagList;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += makeAdds(request);
            retBuf += fs;
            retBuf += request.ContinuousScreen;
            retBuf += fs;
            retBuf += request.PinpadType;
            retBuf += fs;
            retBuf += request.KSNFlag;

        } else if ("A42".equals(type)) //UpdateNotify
        {
            retBuf += fs;
            retBuf += request.OnlineAuthorizationResult;
            retBuf += fs;
            retBuf += request.ResponseCode;
            retBuf += fs;
            retBuf += request.AuthorizationCode;
            retBuf += fs;
            retBuf += request.IssuerAuthenticationData;
            retBuf += fs;
            retBuf += request.IssuerScript1;
            retBuf += fs;
            retBuf += request.IssuerScript2;
            retBuf += fs;
            retBuf += request.TagList;
            retBuf += fs;
            retBuf += makeAdds(request);
            retBuf += fs;
            retBuf += request.ContinuousScreen;
        } else if ("A44".equals(type)) //saf

        {
            retBuf += fs;
            retBuf += request.Message1;
            retBuf += fs;
            retBuf += request.Message2;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            retBuf += fs;
            retBuf += request.PinpadType;
        } else if ("A46".equals(type)) //emvGetTLV
        {
            retBuf += fs;
            retBuf += request.TLVType;
            retBuf += fs;
            retBuf += request.TagList;
            retBuf += fs;
            retBuf += makeAdds(request);
        } else if ("A48".equals(type)) //emvUpdateTLV
        {
            retBuf += fs;
            retBuf += request.TLVType;
            retBuf += fs;
            retBuf += request.EMVData;
            retBuf += fs;
            retBuf += makeAdds(request);
        } else if ("A50".equals(type)) //ProcessEMV  50
        {
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += fs;
            retBuf += makeAmount(request);
            retBuf += fs;
            retBuf += request.MagneticSwipeEntryFlag;
            retBuf += fs;
            retBuf += request.ManualEntryFlag;
            retBuf += fs;
            retBuf += request.ContactlessEntryFlag;
            retBuf += fs;
            retBuf += request.ContactEMVEntryFlag;
            retBuf += fs;
            retBuf += request.FallbackSwipeEntryFlag;
            retBuf += fs;
            retBuf += request.ScannerEntryFlag;
            retBuf += fs;
            retBuf += request.FrontCameraFlag;
            retBuf += fs;
            retBuf += request.RearCameraFlag;
            retBuf += fs;
            // The prompt flags keep their trailing US inside this FS field, unlike the amounts
            // above.
            retBuf += makeAdditionalPrompt(request);
            retBuf += fs;
            retBuf += request.EncryptionFlag;
            retBuf += fs;
            retBuf += request.KeySlot;
            retBuf += fs;
            retBuf += request.PaddingChar;
            retBuf += fs;
            retBuf += request.TrackDataSentinel;
            retBuf += fs;
            retBuf += request.MINAccountLength;
            retBuf += fs;
            retBuf += request.MAXAccountLength;
            retBuf += fs;
            retBuf += makeTerminalConfig(request);
            retBuf += fs;
            retBuf += request.TagList;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += makeAdds(request);
            retBuf += fs;
            retBuf += request.ContinuousScreen;
            retBuf += fs;
            retBuf += request.FallbackInsertEntryFlag;
            retBuf += fs;
            retBuf += request.KSNFlag;
            retBuf += fs;
            // This position is always sent empty; its separators keep the custom data and later
            // fields at their positions.
            retBuf += "";
            retBuf += fs;
            // Custom data items are joined with '|' in one FS field; the custom MAC information
            // follows as a US-joined group in the last field.
            retBuf += getCustomData(request);
            retBuf += fs;
            retBuf += request.FallbackToManualEntryFlag;
            retBuf += fs;
            retBuf += getCustomMACInformation(request);

        } else if ("A52".equals(type)) //emvCompleteOnlineEmv:52
        {
            retBuf += fs;
            retBuf += request.IssuerAuthenticationData;
            retBuf += fs;
            retBuf += request.IssuerScript1;
            retBuf += fs;
            retBuf += request.IssuerScript2;
            retBuf += fs;
            retBuf += makeAdds(request);
        } else if ("A54".equals(type)) //updateStoreForwardMode:54
        {
            retBuf += fs;
            retBuf += request.SAFMode;
            retBuf += fs;
            retBuf += request.StartDateTime;
            retBuf += fs;
            retBuf += request.EndDateTime;
            retBuf += fs;
            retBuf += request.DurationInDays;
            retBuf += fs;
            retBuf += request.MaxNumber;
            retBuf += fs;
            retBuf += request.TotalCeilingAmount;
            retBuf += fs;
            retBuf += request.CeilingAmountPerCardType;
            retBuf += fs;
            retBuf += request.HALOPerCardType;
            retBuf += fs;
            retBuf += request.SAFUploadMode;
            retBuf += fs;
            retBuf += request.AutoUploadIntervalTime;
            retBuf += fs;
            retBuf += request.DeleteSAFConfirmation;
        } else if ("A56".equals(type)) //displayCustomMessage:56
        {
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.Text;
            retBuf += fs;
            retBuf += request.Button1;
            retBuf += fs;
            retBuf += request.ButtonColor1;
            retBuf += fs;
            retBuf += request.Button2;
            retBuf += fs;
            retBuf += request.ButtonColor2;
            retBuf += fs;
            retBuf += request.Button3;
            retBuf += fs;
            retBuf += request.ButtonColor3;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += request.ButtonKey1;
            retBuf += fs;
            retBuf += request.ButtonKey2;
            retBuf += fs;
            retBuf += request.ButtonKey3;
            retBuf += fs;
            retBuf += request.EnableHardKey;
            retBuf += fs;
            retBuf += request.HardKeyList;
            retBuf += fs;
            retBuf += request.SignatureBox;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            retBuf += fs;
            retBuf += request.BarcodeType;
            retBuf += fs;
            retBuf += request.BarcodeData;
            retBuf += fs;
            retBuf += request.InputTextTitle;
            retBuf += fs;
            retBuf += request.InputText;
            retBuf += fs;
            retBuf += request.InputType;
            retBuf += fs;
            retBuf += request.MINLength;
            retBuf += fs;
            retBuf += request.MAXLength;
        }
        else if ("A58".equals(type)) {//verifyBatch
            // The batch check sends receipt, EDC type, reference numbers and authorization code,
            // then the additional-data field.
            retBuf += fs;
            retBuf += request.LastReceipt;
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += request.RefNum;
            retBuf += fs;
            retBuf += request.AuthorizationCode;
            retBuf += fs;
            retBuf += request.ECRRefNum;
            retBuf += fs;
            retBuf += makeAdds(request);

        }
        else if ("A60".equals(type)) {//print
            retBuf += fs;
            retBuf += request.PrintCopy;
            retBuf += fs;
            retBuf += request.PrintData;
        }


        else if ("A62".equals(type)) //displayLineItem:62
        {
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.TopDown;
            retBuf += fs;
            retBuf += request.TaxLine;
            retBuf += fs;
            retBuf += request.TotalLine;
            retBuf += fs;
            retBuf += request.ItemData;
            retBuf += fs;
            retBuf += request.LineItemAction;
            retBuf += fs;
            retBuf += request.ItemIndex;
        }
        else if ("A64".equals(type)) //subTotal:64
        {
            retBuf += fs;
            // This command sends only the additional-data field from makeAdds.
            retBuf += makeAdds(request);
        }
        else if ("A66".equals(type)) //Token:66
        {
            retBuf += fs;
            retBuf += getEDCType(request);
            retBuf += fs;
            retBuf += request.TokenCommand;
            retBuf += fs;
            retBuf += request.Token;
            retBuf += fs;
            retBuf += request.TokenSN;
            retBuf += fs;
            retBuf += request.ExpiryDate;
        }
        else if ("A68".equals(type)) //custom button:68
        {
            retBuf += fs;
            retBuf += request.Title;
            retBuf += fs;
            retBuf += request.Label1;
            retBuf += fs;
            retBuf += request.Label1Property;
            retBuf += fs;
            retBuf += request.Label2;
            retBuf += fs;
            retBuf += request.Label2Property;
            retBuf += fs;
            retBuf += request.Label3;
            retBuf += fs;
            retBuf += request.Label3Property;
            retBuf += fs;
            retBuf += request.Label4;
            retBuf += fs;
            retBuf += request.Label4Property;
            retBuf += fs;
            retBuf += request.ButtonType;
            retBuf += fs;
            retBuf += request.TimeOut;
            retBuf += fs;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        }
        else if ("A70".equals(type)) //barCode:70
        {
            retBuf += fs;
            retBuf += request.CameraScanReader;
            retBuf += fs;
            retBuf += request.TimeOut;
        }
        else if ("A72".equals(type)) //VAS start:72
        {
            retBuf += fs;
            retBuf += request.VASProgram;
            retBuf += fs;
            retBuf += request.VASMode;
            retBuf += fs;
            // The sub-fields depend on VASProgram: three for "1", ten for "2", none otherwise.
            retBuf += makeVASSpecialData(request);
        }
        else if ("A74".equals(type)) //Google Smart Tap push service:74
        {
            retBuf += fs;
            // The program number is fixed at "2" here, independent of request.VASProgram, and the
            // smart-tap push data follows.
            retBuf += "2";
            retBuf += fs;
            retBuf += request.VASMode;
            retBuf += fs;
            retBuf += makeSmartTapData(request);
        }
        else if ("A76".equals(type)) //Execute M1 Command:76
        {
            retBuf += fs;
            retBuf += request.M1Command;
            retBuf += fs;
            retBuf += request.BlockNo;
            retBuf += fs;
            retBuf += request.Password;
            retBuf += fs;
            retBuf += request.PasswordType;
            retBuf += fs;
            retBuf += request.BlockValue;
            retBuf += fs;
            retBuf += request.UpdateBlockNo;
            retBuf += fs;
            retBuf += request.TimeOut;
        }
        else if ("A78".equals(type)) //no fields:78
        {
        }
        else if ("A80".equals(type)) //no fields:80
        {
        }
        else if ("A82".equals(type)) //verifyMac:82
        {
            retBuf += fs;
            retBuf += request.SourceKeyType;
            retBuf += fs;
            retBuf += request.SourceKeyIndex;
            retBuf += fs;
            retBuf += request.DestinationKeyType;
            retBuf += fs;
            retBuf += request.DestinationKeyIndex;
            retBuf += fs;
            retBuf += request.DestinationKeyValue;
            retBuf += fs;
            retBuf += request.CheckMode;
            retBuf += fs;
            retBuf += request.CheckBuffer;
        }
        else if ("A84".equals(type)) //MAC:84
        {
            retBuf += fs;
            retBuf += request.InputData;
            retBuf += fs;
            retBuf += request.EncryptionBitmap;
            retBuf += fs;
            retBuf += request.MACKeySlot;
            retBuf += fs;
            retBuf += request.MACWorkMode;
            retBuf += fs;
            retBuf += request.EncryptionKeySlot;
            retBuf += fs;
            retBuf += request.PaddingChar;
            retBuf += fs;
            retBuf += request.MACKeyType;
            retBuf += fs;
            retBuf += request.KSNFlag;
        }
        else if ("A86".equals(type)) //download ABA:86
        {
            retBuf += fs;
            retBuf += request.KeyType;
            retBuf += fs;
            retBuf += request.KeySlot;
        }
        else if ("A88".equals(type)) //CC-CTR:88
        {
            // Same two key fields, in the same order, as the A86 branch above.
            retBuf += fs;
            retBuf += request.KeyType;
            retBuf += fs;
            retBuf += request.KeySlot;
        }

        return retBuf;
    }

    /**************************************************************************
     * <p>Name:        getCustomData </p>
     * <p>Description: join the custom data with '|'</p>
     *************************************************************************/
    private static String getCustomData(ManageRequest request) {
        // Joins CustomData with '|' and no trailing bar, so ["a","b","c"] gives "a|b|c". Null or
        // empty gives "".
        List<String> data = request.CustomData;
        if (data == null || data.isEmpty()) {
            return "";
        }
        int size = data.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(data.get(i));
            if (i != size - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    /**************************************************************************
     * <p>Name:        getEDCType</p>
     * <p>Description: </p>
     *
     * @param request
     *************************************************************************/
    private static String getEDCType(ManageRequest request) {
        // Maps EDCType to its wire string by indexing POSLinkCommon.slEDCpax2tgate_X. A negative
        // or too-large value gives "" instead of throwing, leaving the EDC field empty.
        if (request.EDCType < 0 || request.EDCType >= POSLinkCommon.slEDCpax2tgate_X.length) {
            return "";
        } else {
            return POSLinkCommon.slEDCpax2tgate_X[request.EDCType];
        }
    }

    /**************************************************************************
     * <p>Name:        getCustomMACInformation </p>
     * <p>Description: </p>
     *************************************************************************/
    private static String getCustomMACInformation(ManageRequest request) {
        // Four US-joined positions: KeyType, WorkMode, KeySlot and Data. A null object gives three
        // bare US separators, keeping the same four-position layout.
        char us = 0x1F;
        ManageRequest.CustomMACInformation customMACInformation = request.CustomMACInformation;
        String retBuf = "";
        if (customMACInformation == null) {
            retBuf += us;
            retBuf += us;
            retBuf += us;
        } else {
            retBuf += customMACInformation.KeyType;
            retBuf += us;
            retBuf += customMACInformation.WorkMode;
            retBuf += us;
            retBuf += customMACInformation.KeySlot;
            retBuf += us;
            retBuf += customMACInformation.Data;
        }
        return retBuf;

    }

    /**
     * Removes only trailing US (0x1F) characters, counting them from the end. "1.00<US><US>" gives
     * "1.00", "<US>2<US>" gives "<US>2" with the leading empty position kept, and a string of only
     * US gives "".
     */
    private static String removeUnuseUS(String src) {
        String des = "";

        int i = 0;
        // count trailing US separators
        while (i < src.length() && src.charAt(src.length() - 1 - i) == 0x1F) {
            i++;
        }

        des = src.substring(0, src.length() - i);
        return des;
    }


}
