/*
 * Builds the outgoing request strings for manage commands. `pack` validates the request and maps
 * `TransType` to a command code through `POSLinkCommon.ManageMap`. It then builds each command's
 * field string and frames every item as STX + body + ETX + LRC. A18 file uploads are the
 * exception: the packers emit one unframed descriptor per file chunk, and the caller later turns
 * each chunk into a frame with `packageUpdateResource`, `packUpdateResourceJson` or `packPjFrame`.
 * The chunk size lives in the shared static `m_packSize`. `packItems` and `packWithProtocolItems`
 * overwrite it, and the chunk counting, file reading and offset code read it, so the pack call
 * must come before the per-chunk calls.
 */
package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.model.UpdateResourceJsonEntity;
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

class ManagePacker {

    /**
     * Chunk size in bytes for A18 file transfers, shared by every caller of this class.
     * `packItems` sets it from the connection type and `packWithProtocolItems` sets it from the
     * protocol config. Chunk counts, `readImageToArray` and the offsets in `packageUpdateResource`
     * all read whatever value the last pack call left here. The initial 3000 applies only until
     * the first pack.
     */
    private static int m_packSize = 3000;
    /**
     * Written verbatim right after "PJ" in every frame built by `packPjFrame`.
     */
    private static String PJ_HEADER_LENGTH = "015";

    /**
     * Returns 0 on success or the negative code from `packItems`, and on failure adds nothing to
     * `packsBuf`. For a file of N chunks the A18 path adds N descriptors. Every other command adds
     * exactly one framed string.
     */
    public static int pack(ManageRequest request, ArrayList<String> packsBuf) {
        String items = "";
        ArrayList<String> SItem = new ArrayList<String>();
        int iRet = packItems(SItem, request);
        if (iRet < 0) {
            return iRet;
        }

        // `packItems` has already rejected a null request, a non-positive `TransType` and an
        // unmapped type, so `cmd` here is the same non-empty code it used.
        String cmd = getManageCommand(request.TransType);
        // A18 items are chunk descriptors, not protocol messages, so they go out unframed. Every
        // other item is wrapped here.
        if (!"A18".equals(cmd)) {
            for (int i = 0; i < SItem.size(); i++) {
                // ETX is appended before the LRC is taken, so the check character covers body plus
                // ETX but not the STX added on the next line.
                items = SItem.get(i) + (char) HeadCode.ETX;
                char cl = POSLinkCommon.lrc(items);
                String temp = (char) HeadCode.STX + items + cl;
                packsBuf.add(temp);
            }
        } else {
            packsBuf.addAll(SItem);
        }

        return 0;
    }

    /**
     * Fills `items` with one entry per message and returns 0, or returns a negative code without
     * touching `items`. The codes are -998 for a null request, -1000 for an unset `TransType`,
     * -1004 for a type absent from `ManageMap`, -995 for a missing A18 file and -996 for an empty
     * result. A non-A18 command always yields one entry. So -996 arises only from a zero-byte A18
     * file, since 0 bytes gives a chunk count of 0.
     */
    private static int packItems(ArrayList<String> items, ManageRequest request) {
        String tmp = "";
        ArrayList<String> eachTypes = new ArrayList<>();

        String scommand = "";
        String packBuf = "";

        // Chunk size depends on the current connection type
        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            m_packSize = 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            m_packSize = 3000;
        } else if (PosLink.getCurrentCom().compareTo("SSL") == 0) {
            m_packSize = 3000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            m_packSize = 2000;
        } else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
            m_packSize = 3000;
        } else {
            // Any other connection name, including an unknown one, gets 3000.
            m_packSize = 3000;
        }

        // The chunk size was already updated above, so a request rejected here still changes
        // `m_packSize` for later callers.
        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        } else if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        tmp = getManageCommand(request.TransType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        scommand = tmp;
        packBuf = tmp;
        packBuf += (char) HeadCode.FS;
        // Header shared by all non-A18 items: command code, FS, then the literal "1.54", the same
        // value `packUpdateResourceJson` sets as its version.
        packBuf += "1.54";
        eachTypes = packEachTypeAsArray(scommand, request);
        // `packEachTypeAsArray` returns null only when the A18 file does not exist.
        if (eachTypes == null) {
            LogStaticWrapper.getLog().e("path error");
            return -995;
        } else if (eachTypes.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }
        for(int i=0;i<eachTypes.size();i++){
            // A18 descriptors are stored without the command header, because
            // `packageUpdateResource` builds its own header for each chunk.
            if("A18".equals(scommand)){
                items.add(eachTypes.get(i));
            }else {
                // The field string already starts with FS. For A08 the result is "A08", FS,
                // "1.54", FS, "0", FS, "90000".
                String temp = packBuf;
                temp += eachTypes.get(i);
                items.add(temp);
            }

        }

        return 0;
    }

    /**
     * Appends the raw PJ chunk descriptors to packsBuf. Framing is left to packPjFrame.
     */
    public static int packWithProtocol(ManageRequest request, List<String> packsBuf, ProtocolConfig protocolConfig) {
        ArrayList<String> SItem = new ArrayList<>();
        int iRet = packWithProtocolItems(SItem, request, protocolConfig);
        if (iRet < 0) {
            return iRet;
        }

        // Reached only when `packWithProtocolItems` returned 0, so a failed call leaves `packsBuf`
        // unchanged.
        packsBuf.addAll(SItem);

        return 0;
    }

    /**
     * A18-only variant of `packItems` that takes the chunk size from `protocolConfig` instead of
     * the connection type. It returns the same error codes and, for any command other than A18,
     * returns -1000.
     */
    private static int packWithProtocolItems(ArrayList<String> items,
                                             ManageRequest request,
                                             ProtocolConfig protocolConfig) {
        // Integer division comes first. A `packageSize` of 4096 gives 1024 * 3 = 3072 and 1001
        // gives 250 * 3 = 750. Because Base64 turns every 3 bytes into 4 characters, a chunk of
        // this size encodes to no more than `packageSize` characters.
        int packSize = PaxStringUtil.parseInt(protocolConfig.packageSize) / 4 * 3;

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        } else if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        String tmp = getManageCommand(request.TransType);
        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        // Unlike `packItems`, the shared size is set only after validation passes.
        // `packEachTypeAsArrayPj` reads it on the next line to count chunks.
        m_packSize = packSize;
        // Only A18 is packed on this path. Any other mapped command is rejected with the same code
        // and message as an unset transaction type.
        if ("A18".equals(tmp)) {
            ArrayList<String> eachTypes = packEachTypeAsArrayPj(tmp, request);
            if (eachTypes == null) {
                LogStaticWrapper.getLog().e("path error");
                return -995;
            } else if (eachTypes.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }
            for (int i = 0; i < eachTypes.size(); i++) {
                items.add(eachTypes.get(i));
            }

            return 0;
        } else {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }
    }

    /**
     * Performs a single `read` of up to `packageSize` bytes and Base64-encodes only the `readLen`
     * bytes it returned. A short read therefore yields a shorter string, and the caller must
     * invoke it once per chunk on the same stream.
     */
    public static String encodeFileStr(InputStream in, int packageSize) throws IOException {
        byte tempbytes[] = new byte[packageSize];
        Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0);
        String encodeStr = null;
        // `readLen` bounds the encoded range, so the zero-filled tail of the buffer never reaches
        // the output.
        int readLen = in.read(tempbytes, 0, packageSize);
        encodeStr = BASE64Encoder.encode(tempbytes, 0, readLen);
        return encodeStr;
    }

    // Json格式打包
    public static String packUpdateResourceJson(String packageType, String offset, String flag, String data) {
        try {
            Gson gson = PoslinkGson.getGson();
            UpdateResourceJsonEntity updateResourceJsonEntity = new UpdateResourceJsonEntity();
            updateResourceJsonEntity.setVersion("1.54");
            UpdateResourceJsonEntity.Request request = new UpdateResourceJsonEntity.Request();
            request.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties properties = new UpdateResourceJsonEntity.Properties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(flag);
            properties.setPackageType(packageType);
            request.setProperties(properties);
            List<UpdateResourceJsonEntity.Request> list = new ArrayList<>();
            list.add(request);
            updateResourceJsonEntity.setRequest(list);
            String jsonStr = gson.toJson(updateResourceJsonEntity);
            return jsonStr;
        } catch (Exception e) {
            // Any failure during building or serialization is logged and turned into an empty
            // string, so callers must treat "" as failure.
            Log.exceptionLog(e);
            return "";
        }
    }

    /**
     * Frame layout is "PJ", `PJ_HEADER_LENGTH`, the data length in six digits, the package number
     * in three digits, the flag, then the data. With data of 12 characters, package 1005 and flag
     * "1", the prefix reads "PJ015000012005" then "1". `DecimalFormat` sets a minimum width, not a
     * maximum, so data longer than 999999 characters writes seven or more length digits.
     */
    public static String packPjFrame(String data, int packageNum, String flag, boolean needLrc) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        temp.append("PJ");
        temp.append(PJ_HEADER_LENGTH);
        DecimalFormat df = new DecimalFormat("000000");
        temp.append(df.format(data.length()));
        df = new DecimalFormat("000");
        // The package number wraps modulo 1000, so package 1000 is written as "000" and package
        // 1234 as "234".
        temp.append(df.format(packageNum % 1000));
        temp.append(flag);
        temp.append(data);
        if (needLrc) {
            // The LRC covers the whole unframed text. Unlike `pack`, no ETX is added, and the
            // frame is STX + text + LRC only when `needLrc` is set.
            char cl = POSLinkCommon.lrc(temp.toString());
            sb.append((char) HeadCode.STX);
            sb.append(temp);
            sb.append(cl);
        } else {
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * Linear search of `ManageMap` comparing the decimal text of `type` with column 0. It returns
     * column 1 of the first matching row, or "" when none match, which the callers turn into
     * -1004.
     */
    private static String getManageCommand(int type) {
        String trend = "";
        for (int i = 0; i < POSLinkCommon.ManageMap.length; i++) {
            if (Integer.toString(type).compareTo(POSLinkCommon.ManageMap[i][0]) == 0) {
                trend = POSLinkCommon.ManageMap[i][1];
                break;
            }
        }

        return trend;
    }

    /**
     * Builds the field list for one non-file message. Each field is preceded by FS, so the result
     * starts with FS and is appended straight after the "1.54" header. Codes with no fields here
     * (A00, A12, A16, A26, A32, A78, A80) and codes matched by no branch return "". Field order
     * inside each branch is the wire order, so inserting or reordering a line shifts every later
     * field.
     */
    private static String pacEachType(String type, ManageRequest request) {
        String retBuf = "";
        if("A00".equals(type)){

        }else if("A02".equals(type)){
            // A02 sends the EDC type, five variable names and the additional-data block, always
            // with the FS before that block even when it is empty.
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName;
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName4;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
        }else if("A04".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName;
            retBuf += (char) HeadCode.FS;
            // A04 values pass through `ReplaceUS`, so a literal "[US]" in a value becomes the
            // character 31, and a null value becomes "".
            retBuf += ReplaceUS(request.VarValue);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName1;
            retBuf += (char) HeadCode.FS;
            retBuf += ReplaceUS(request.VarValue1);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName2;
            retBuf += (char) HeadCode.FS;
            retBuf += ReplaceUS(request.VarValue2);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName3;
            retBuf += (char) HeadCode.FS;
            retBuf += ReplaceUS(request.VarValue3);
            retBuf += (char) HeadCode.FS;
            retBuf += request.VarName4;
            retBuf += (char) HeadCode.FS;
            retBuf += ReplaceUS(request.VarValue4);
            // For A04 a trailing FS is always written. The additional-data block after it is added
            // when it holds any field.
            retBuf += (char) HeadCode.FS;

            if(!makeAdds(request).isEmpty()) {
                retBuf += makeAdds(request);
            }
        }else if("A06".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button4;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            // When `ContinuousScreen` is empty this branch sends "0". A40, A42 and A50 send the
            // raw value instead.
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;

        }else if("A08".equals(type)){
            retBuf += (char) HeadCode.FS;
            // A08 carries two fixed values and reads nothing from the request.
            retBuf += "0";
            retBuf += (char) HeadCode.FS;
            retBuf += "90000";
        }else if("A10".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.DisplayMessage;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DisplayMessage2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TopDown;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TaxLine;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TotalLine;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ImageName;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ImageDescription;
            retBuf += (char) HeadCode.FS;
            retBuf += request.LineItemAction;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ItemIndex;
        }else if("A12".equals(type)||"A16".equals(type)){
        }else if("A18".equals(type)){
            retBuf += (char) HeadCode.FS;
            // `ImagePath` wins when non-empty, otherwise `FilePath` is sent. Both file packers
            // below make the same choice.
            retBuf += PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;
        }else if("A20".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Upload;
            retBuf += (char) HeadCode.FS;
            retBuf += request.HRefNum;
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char)HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        }else if("A22".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.ImageName;
        }else if("A24".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.ThankYouTitle;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ThankYouMessage1;
            retBuf += (char)HeadCode.FS;
            retBuf += request.ThankYouMessage2;
            retBuf += (char)HeadCode.FS;
            retBuf += request.ThankYouTimeOut;
            retBuf += (char)HeadCode.FS;
            retBuf += request.PinpadType;
        }else if("A26".equals(type)){

        }else if("A28".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.AccountNumber;
            retBuf += (char) HeadCode.FS;
            // An empty `EncryptionType` is sent as "1".
            retBuf += request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinMinLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinMaxLength;
            retBuf += (char) HeadCode.FS;
            // `NullPin` is sent when non-empty, otherwise `NullPinFlag`.
            retBuf += request.NullPin.isEmpty() ? request.NullPinFlag : request.NullPin;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinAlgorithm;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            // The payment type comes from `request.Trans` through `POSLinkCommon.getPayType`.
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinpadType;
        }else if("A30".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.MagneticSwipeEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ManualEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContactlessEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ScannerEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ExpiryDatePrompt;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EncryptionFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MINAccountLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MAXAccountLength;
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
            retBuf += (char) HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        }else if("A32".equals(type)){

        }else if("A36".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.InputType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MINLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MAXLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DefaultValue;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        }else if("A38".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.FileName;
        }else if("A40".equals(type)){
            retBuf += (char) HeadCode.FS;
            // `makeAmount` joins the five amounts with US and drops trailing separators.
            retBuf += makeAmount(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.MerchantDecision;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinMinLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinMaxLength;
            retBuf += (char) HeadCode.FS;
            // `PINBypass` is sent when non-empty, otherwise `NullPinFlag`.
            retBuf += request.PINBypass.isEmpty() ? request.NullPinFlag : request.PINBypass;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinAlgorithm;
            retBuf += (char) HeadCode.FS;
            retBuf += makeTerminalConfig(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.TagList;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContinuousScreen;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinpadType;
        }else if("A42".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.OnlineAuthorizationResult;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ResponseCode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.AuthorizationCode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerAuthenticationData;
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerScript1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerScript2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TagList;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContinuousScreen;
        }else if("A44".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Message1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Message2;
            retBuf += (char) HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PinpadType;
        }else if("A46".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.TLVType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TagList;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
        }else if("A48".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.TLVType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EMVData;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
        }else if("A50".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += POSLinkCommon.getPayType(request.Trans);
            retBuf += (char) HeadCode.FS;
            retBuf += makeAmount(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.MagneticSwipeEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ManualEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContactlessEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContactEMVEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.FallbackSwipeEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ScannerEntryFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.FrontCameraFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.RearCameraFlag;
            retBuf += (char) HeadCode.FS;
            // Unlike `makeAmount`, `makeAdditionalPrompt` keeps its trailing US after each of its
            // three prompts.
            retBuf += makeAdditionalPrompt(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.EncryptionFlag;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PaddingChar;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TrackDataSentinel;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MINAccountLength;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MAXAccountLength;
            retBuf += (char) HeadCode.FS;
            retBuf += makeTerminalConfig(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.TagList;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.ContinuousScreen;
            retBuf += (char) HeadCode.FS;
            retBuf += request.FallbackInsertEntryFlag;
        }else if("A52".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerAuthenticationData;
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerScript1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.IssuerScript2;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
        }else if("A54".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.SAFMode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.StartDateTime;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EndDateTime;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DurationInDays;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MaxNumber;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TotalCeilingAmount;
            retBuf += (char) HeadCode.FS;
            retBuf += request.CeilingAmountPerCardType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.HALOPerCardType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.SAFUploadMode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.AutoUploadIntervalTime;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DeleteSAFConfirmation;
        }else if("A56".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Text;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonColor1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonColor2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Button3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonColor3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonKey1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonKey2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonKey3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EnableHardKey;
            retBuf += (char) HeadCode.FS;
            retBuf += request.HardKeyList;
            retBuf += (char) HeadCode.FS;
            retBuf += request.SignatureBox;
            retBuf += (char) HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            retBuf += (char) HeadCode.FS;
            retBuf += request.BarcodeType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.BarcodeData;
        }else if("A58".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.LastReceipt;
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.RefNum;
            retBuf += (char) HeadCode.FS;
            retBuf += request.AuthorizationCode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ECRRefNum;
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);

        }else if("A60".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.PrintCopy;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PrintData;
        }else if("A62".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TopDown;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TaxLine;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TotalLine;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ItemData;
            retBuf += (char) HeadCode.FS;
            retBuf += request.LineItemAction;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ItemIndex;
        }else if("A64".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += makeAdds(request);
        }else if("A66".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += getEDCType(request);
            retBuf += (char) HeadCode.FS;
            retBuf += request.TokenCommand;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Token;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TokenSN;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;

        }else if("A68".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.Title;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label1;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label1Property;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label2;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label2Property;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label3;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label3Property;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label4;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Label4Property;
            retBuf += (char) HeadCode.FS;
            retBuf += request.ButtonType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
            retBuf += (char) HeadCode.FS;
            retBuf += PaxStringUtil.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        }else if("A70".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.CameraScanReader;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
        }else if("A72".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.VASProgram;
            retBuf += (char) HeadCode.FS;
            retBuf += request.VASMode;
            retBuf += (char) HeadCode.FS;
            retBuf += makeVASSpecialData(request);
        }else if("A74".equals(type)){
            retBuf += (char) HeadCode.FS;
            // A74 writes the fixed value "2" in the position where A72 writes
            // `request.VASProgram`, followed by the push-service data from `makeSmartTapData`.
            retBuf += "2";
            retBuf += (char) HeadCode.FS;
            retBuf += request.VASMode;
            retBuf += (char) HeadCode.FS;
            retBuf += makeSmartTapData(request);
        }else if("A76".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.M1Command;
            retBuf += (char) HeadCode.FS;
            retBuf += request.BlockNo;
            retBuf += (char) HeadCode.FS;
            retBuf += request.Password;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PasswordType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.BlockValue;
            retBuf += (char) HeadCode.FS;
            retBuf += request.UpdateBlockNo;
            retBuf += (char) HeadCode.FS;
            retBuf += request.TimeOut;
        }else if("A78".equals(type)){
        }else if("A80".equals(type)){
        }else if("A82".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.SourceKeyType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.SourceKeyIndex;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DestinationKeyType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DestinationKeyIndex;
            retBuf += (char) HeadCode.FS;
            retBuf += request.DestinationKeyValue;
            retBuf += (char) HeadCode.FS;
            retBuf += request.CheckMode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.CheckBuffer;

        }else if("A84".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.InputData;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EncryptionBitmap;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MACKeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MACWorkMode;
            retBuf += (char) HeadCode.FS;
            retBuf += request.EncryptionKeySlot;
            retBuf += (char) HeadCode.FS;
            retBuf += request.PaddingChar;
            retBuf += (char) HeadCode.FS;
            retBuf += request.MACKeyType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KSNFlag;

        }else if("A86".equals(type)){
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeyType;
            retBuf += (char) HeadCode.FS;
            retBuf += request.KeySlot;
        }

        return retBuf;
    }

    /**
     * Maps the numeric `EDCType` to its text through `slEDCpax2tgate_X`. A negative index or one
     * at or past the table length yields "".
     */
    private static String getEDCType(ManageRequest request) {
        String EDCType = "";
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.slEDCpax2tgate_X.length)
            EDCType = POSLinkCommon.slEDCpax2tgate_X[request.EDCType];
        return EDCType;
    }

    /**
     * Returns -1 for a null or empty path or a missing file, otherwise 0, and appends one Base64
     * string per chunk of `m_packSize` bytes to `packs`. A 7000-byte file with a size of 3000
     * gives three chunks of 3000, 3000 and 1000 bytes.
     */
    private static int readImageToArray(String imagePath, ArrayList<String> packs) {
        if (imagePath == null || "".equals(imagePath))
            return -1;
        File file = new File(imagePath);
        if (!file.exists()) {
            return -1;
        }

        long allbyte = file.length();
        long count = 0;
        String encodeStr = null;
        InputStream in = null;
        try {
            byte tempbytes[] = new byte[m_packSize];
            Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0);
            in = new FileInputStream(file);
            // Ceiling division. An exact multiple needs no extra chunk, anything else needs one
            // more, and a zero-byte file gives 0 chunks.
            if (allbyte % m_packSize == 0)
                count = allbyte / m_packSize;
            else
                count = allbyte / m_packSize + 1;

            for (int i = 0; i < count; i++) {
                int readLen = in.read(tempbytes, 0, m_packSize);
                encodeStr = BASE64Encoder.encode(tempbytes, 0, readLen);
                packs.add(encodeStr);
                // The buffer is cleared between chunks. Encoding is already bounded by `readLen`,
                // so the last, shorter chunk never carries bytes from the previous one.
                Arrays.fill(tempbytes, 0, tempbytes.length, (byte) 0);
            }
            LogStaticWrapper.getLog().v("readImageToArray: total=" + allbyte + " packs count=" + packs.size());
        } catch (Exception e) {
            Log.exceptionLog(e);
            // An exception is logged and also yields 0, and `packs` keeps whatever chunks were
            // added before it.
            return 0;
        } finally {
            // The stream is closed in `finally` so it is released on both the success and the
            // exception path. A failing close is only logged.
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

    /**
     * Cuts `inputString` into `size` pieces of `length` characters through `substring`. With
     * "abcdefg", length 3 and size 4 the list is "abc", "def", "g", then null, because the fourth
     * start of 9 is past the end. A piece starting exactly at the end is "", not null.
     */
    public static List<String> getStrList(String inputString, int length, int size) {
        List<String> list = new ArrayList<String>();
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length,
                    (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    /**
     * Bounds-tolerant `substring`. It returns null when `f` is past the end, clamps `t` to the
     * length, and returns "" when `f` equals the length. A negative `f` still throws from
     * `String.substring`.
     */
    public static String substring(String str, int f, int t) {
        if (f > str.length()) return null;
        if (t > str.length()) {
            return str.substring(f);
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * PJ-path counterpart of `packEachTypeAsArray`. For A18 it returns null when the file is
     * missing, else one descriptor per `m_packSize` chunk. Other codes get a single `pacEachType`
     * entry.
     */
    private static ArrayList<String> packEachTypeAsArrayPj(String type, ManageRequest request) {
        try {
            // Exceptions from `killNull` are printed and ignored, so packing continues with the
            // request as it is.
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> temp = new ArrayList<String>();
        if ("A18".equals(type)) {
            // Same path choice as the A18 branch of `pacEachType`: `ImagePath` first, `FilePath`
            // when it is empty.
            String path = PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;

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
            if (allbyte % m_packSize == 0)
                count = allbyte / m_packSize;
            else
                count = allbyte / m_packSize + 1;

            for (int index = 0; index < count; index++) {
                // Every descriptor is identical, "A18,path,FileType", with no chunk size. A
                // chunk's number is only its position in the list, and its size is the
                // `m_packSize` set by `packWithProtocolItems`.
                temp.add("A18" + "," + path + "," + request.FileType);
            }

        } else {
            String tempStr = pacEachType(type, request);
            temp.add(tempStr);
        }

        return temp;
    }

    /**
     * Used by `packItems`. For A18 it returns null when the file is missing, or one descriptor per
     * chunk, which is an empty list for a zero-byte file. Any other code yields exactly one entry
     * holding the `pacEachType` field string.
     */
    private static ArrayList<String> packEachTypeAsArray(String type, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> temp = new ArrayList<String>();
        if ("A18".equals(type)) {
            ArrayList<String> path = new ArrayList<>();
            String filePath = PaxStringUtil.isEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;

            File file = new File(filePath);
            int ret = 0;
            if (!file.exists()) {
                ret = -1;
            }
            if (ret == -1) {
                return null;
            }

            long allbyte = file.length();
            long count = 0;
            if (allbyte % m_packSize == 0)
                count = allbyte / m_packSize;
            else
                count = allbyte / m_packSize + 1;

            for (int index = 0; index < count; index++) {
                // Unlike the PJ variant, each descriptor also carries the current `m_packSize`.
                // For a 7000-byte file at 3000 the list holds three copies of
                // "A18,path,FileType,3000".
                temp.add("A18" + "," + filePath + "," + request.FileType + "," + m_packSize);
            }
        } else {
            String tempStr = pacEachType(type, request);
            temp.add(tempStr);
        }

        return temp;
    }

    /**
     * Builds the framed A18 message for one chunk: "A18", FS, "1.54", FS, offset, FS, data, FS,
     * flag, FS, `fileType`, ETX, wrapped in STX and LRC. The offset uses the shared `m_packSize`,
     * so it only matches the chunking when no other pack call has changed the size since the file
     * was split.
     */
    public static String packageUpdateResource(int packageNum,
                                               String data, String flag, String fileType) {
        String packBuf = "";

        packBuf += "A18";
        packBuf += (char) HeadCode.FS;
        packBuf += "1.54";

        // Byte offset of the chunk. Package 2 at a size of 3000 gives 6000. The product is an int,
        // so offsets beyond `Integer.MAX_VALUE` wrap.
        String tempStr = (char) HeadCode.FS + "" + (packageNum * m_packSize)
                + (char) HeadCode.FS + data + (char) HeadCode.FS;
        tempStr += flag;
        tempStr += (char) HeadCode.FS;
        tempStr += fileType;

        packBuf += tempStr;
        packBuf += (char) HeadCode.ETX;

        // As in `pack`, the LRC covers everything after STX up to and including ETX.
        char cl = POSLinkCommon.lrc(packBuf);
        String temp = (char) HeadCode.STX + packBuf + cl;

        return temp;
    }

    /**
     * Null or empty input gives "". Otherwise each literal "[US]" becomes the character 31, so
     * "a[US]b" turns into "a", char 31, "b".
     */
    private static String ReplaceUS(String str) {
        if (str == null || str.isEmpty())
            return "";
        char c = 31;
        str = str.replace("[US]", String.valueOf(c));
        return str;
    }

    /**
     * Builds the additional-data block. It starts with the `MultiMerchant` text from
     * `BasePacker.makeAdditional` and appends KEY=value entries, each followed by US, for card
     * type bitmap, amount line, MM_ID, MM_NAME and receipt print. Trailing US characters are then
     * stripped. When nothing applies the result is "".
     */
    private static String makeAdds(ManageRequest request) {
        StringBuilder retBuf = new StringBuilder("");

        retBuf.append(BasePacker.makeAdditional(request.MultiMerchant));

        String tmp = "";
        // The explicit `AcceptedCardType` field wins. The value is read from `ExtData` under
        // "CardTypeBitmap" only when that field is empty.
        tmp = PaxStringUtil.isEmpty(request.AcceptedCardType) ? POSLinkCommon.readFromExt(request.ExtData, "CardTypeBitmap") : request.AcceptedCardType;
        // The `contains` check skips a key the `MultiMerchant` text already wrote, so the block
        // never carries two CARDTYPEBITMAP entries. AMOUNTLINE, MM_ID and MM_NAME follow the same
        // rule below.
        if (!tmp.isEmpty() && !retBuf.toString().contains("CARDTYPEBITMAP=")) {
            retBuf.append("CARDTYPEBITMAP").append("=").append(tmp);
            retBuf.append((char) HeadCode.US);
        }

        tmp = PaxStringUtil.isEmpty(request.AmountLine) ? POSLinkCommon.readFromExt(request.ExtData, "AmountLine") : request.AmountLine;
        if (!tmp.isEmpty() && !retBuf.toString().contains("AMOUNTLINE=")) {
            retBuf.append("AMOUNTLINE").append("=").append(tmp);
            retBuf.append((char) HeadCode.US);
        }

        // MM_ID and MM_Name come only from `ExtData` and have no request field of their own.
        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!tmp.isEmpty() && !retBuf.toString().contains("MM_ID=")) {
            retBuf.append("MM_ID").append("=").append(tmp);
            retBuf.append((char) HeadCode.US);
        }
        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!tmp.isEmpty() && !retBuf.toString().contains("MM_NAME=")) {
            retBuf.append("MM_NAME").append("=").append(tmp);
            retBuf.append((char) HeadCode.US);
        }
        // RECEIPTPRINT has no duplicate check and is appended whenever the field is non-empty.
        if (!PaxStringUtil.isEmpty(request.ReceiptPrint)) {
            retBuf.append("RECEIPTPRINT").append("=").append(request.ReceiptPrint);
            retBuf.append((char) HeadCode.US);
        }

        // Strips only the trailing separators. "CARDTYPEBITMAP=01", US, "RECEIPTPRINT=1", US ends
        // as "CARDTYPEBITMAP=01", US, "RECEIPTPRINT=1".
        if (!"".equals(retBuf.toString())) {
            retBuf = new StringBuilder(removeUnuseUS(retBuf.toString()));
        }

        return retBuf.toString();
    }

    /**
     * For program "1" it writes three Apple fields joined by US. For "2" it writes ten Google
     * fields joined by nine US. Any other program yields "". When the matching data object is null
     * the separators are still written, giving two or nine bare US characters, so field positions
     * stay fixed.
     */
    private static String makeVASSpecialData(ManageRequest request) {
        String retBuf = "";
        if ("1".equals(request.VASProgram)) {
            ManageRequest.ApplePayVAS specialData = request.ApplePayVASData;
            if (specialData != null)
                retBuf += specialData.MerchantID;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.UrlMode;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.Url;
        } else if ("2".equals(request.VASProgram)) {
            ManageRequest.GoogleSmartTap specialData = request.GoogleSmartTapData;
            if (specialData != null)
                retBuf += specialData.GoogleSmartTapCap;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.CollectID;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.StoreLocalID;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.TerminalID;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.MerchantName;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.MerchantCategory;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.ServiceType;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.Security;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.EndTap;
            retBuf += (char) HeadCode.US;
            if (specialData != null)
                retBuf += specialData.OseToPpse;
        }

        return retBuf;
    }

    /**
     * Writes seven fields separated by six US characters: Security, capability, collect ID, the
     * three service lists, then EndTap. With no push-service object it writes the six separators
     * alone, which keeps the field count the receiver expects.
     */
    private static String makeSmartTapData(ManageRequest request) {
        ManageRequest.GoogleSmartTapPushService smartTapData = request.GoogleSmartTapPushServiceData;
        String retBuf = "";
        char ch = (char) HeadCode.US;

        if (smartTapData == null) {
            retBuf += ch;
            retBuf += ch;
            retBuf += ch;
            retBuf += ch;
            retBuf += ch;
            retBuf += ch;
        } else {
            retBuf += smartTapData.Security;
            retBuf += ch;

            retBuf += smartTapData.GoogleSmartTapCap;
            retBuf += ch;

            retBuf += smartTapData.CollectID;
            retBuf += ch;

            // Each list uses GS between entries and RS between the fields of one entry, so it
            // nests inside this US-separated field without clashing.
            retBuf += makeServiceUsage(smartTapData.ServiceUsages);
            retBuf += ch;

            retBuf += makeServiceUpdate(smartTapData.ServiceUpdates);
            retBuf += ch;

            retBuf += makeNewService(smartTapData.NewServices);
            retBuf += ch;

            retBuf += smartTapData.EndTap;
        }

        return retBuf;
    }

    /**
     * Joins the usage entries with GS, with no GS after the last one. An empty list gives "", so
     * the surrounding US pair is left with an empty field.
     */
    private static String makeServiceUsage(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages) {
        String retBuf = "";
        char gs = HeadCode.GS;

        if (serviceUsages.size() < 1) return retBuf;

        for (int i = 0; i < serviceUsages.size(); i++) {
            retBuf += packServiceUsage(serviceUsages.get(i));
            if (i != serviceUsages.size() - 1) {
                retBuf += gs;
            }
        }

        return retBuf;
    }

    /**
     * Four fields joined by RS: `UsageID`, `State`, `Title`, `Describe`.
     */
    private static String packServiceUsage(ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage) {
        String retBuf = "";
        char rs = HeadCode.RS;

        retBuf += serviceUsage.UsageID;
        retBuf += rs;

        retBuf += serviceUsage.State;
        retBuf += rs;

        retBuf += serviceUsage.Title;
        retBuf += rs;

        retBuf += serviceUsage.Describe;

        return retBuf;
    }

    /**
     * Same joining rule as `makeServiceUsage`: GS between update entries only, and "" for an empty
     * list.
     */
    private static String makeServiceUpdate(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates) {
        String retBuf = "";
        char gs = HeadCode.GS;

        if (serviceUpdates.size() < 1) return retBuf;

        for (int i = 0; i < serviceUpdates.size(); i++) {
            retBuf += packServiceUpdate(serviceUpdates.get(i));
            if (i != serviceUpdates.size() - 1) {
                retBuf += gs;
            }
        }

        return retBuf;
    }

    /**
     * Three fields joined by RS: `UpdateID`, `UpdateOperation`, `UpdatePayload`.
     */
    private static String packServiceUpdate(ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate) {
        String retBuf = "";
        char rs = HeadCode.RS;

        retBuf += serviceUpdate.UpdateID;
        retBuf += rs;

        retBuf += serviceUpdate.UpdateOperation;
        retBuf += rs;

        retBuf += serviceUpdate.UpdatePayload;

        return retBuf;
    }

    /**
     * Same joining rule as `makeServiceUsage`, applied to new-service entries.
     */
    private static String makeNewService(List<ManageRequest.GoogleSmartTapPushService.NewService> newServices) {
        String retBuf = "";
        char gs = HeadCode.GS;

        if (newServices.size() < 1) return retBuf;

        for (int i = 0; i < newServices.size(); i++) {
            retBuf += packNewService(newServices.get(i));
            if (i != newServices.size() - 1) {
                retBuf += gs;
            }
        }

        return retBuf;
    }

    /**
     * Three fields joined by RS: `Type`, `Title`, `Uri`.
     */
    private static String packNewService(ManageRequest.GoogleSmartTapPushService.NewService newService) {
        String retBuf = "";
        char rs = HeadCode.RS;

        retBuf += newService.Type;
        retBuf += rs;

        retBuf += newService.Title;
        retBuf += rs;

        retBuf += newService.Uri;

        return retBuf;
    }

    /**
     * Five amounts, each followed by US, then trailing US removed. Only `Amount` "100" gives
     * "100". Only `TaxAmt` "5" gives four US then "5", because the empty fields before it keep
     * their separators.
     */
    private static String makeAmount(ManageRequest request) {
        String retBuf = "";
        retBuf += request.Amount;
        retBuf += (char) HeadCode.US;
        retBuf += request.TipAmt;
        retBuf += (char) HeadCode.US;
        retBuf += request.CashBackAmt;
        retBuf += (char) HeadCode.US;
        retBuf += request.SurchargeAmt;
        retBuf += (char) HeadCode.US;
        retBuf += request.TaxAmt;
        retBuf += (char) HeadCode.US;
        retBuf = removeUnuseUS(retBuf);
        return retBuf;
    }

    /**
     * Three prompt values, each followed by US. The trailing separators are kept.
     */
    private static String makeAdditionalPrompt(ManageRequest request) {
        String retBuf = "";

        retBuf += request.ExpiryDatePrompt;
        retBuf += (char) HeadCode.US;
        retBuf += request.CVVPrompt;
        retBuf += (char) HeadCode.US;
        retBuf += request.ZipCodePrompt;
        retBuf += (char) HeadCode.US;

        return retBuf;
    }

    /**
     * Eight EMV terminal settings joined by seven US, with no trailing separator.
     */
    private static String makeTerminalConfig(ManageRequest request) {
        String retBuf = "";

        retBuf += request.EmvKernelConfigurationSelection;
        retBuf += (char) HeadCode.US;
        retBuf += request.TransactionDate;
        retBuf += (char) HeadCode.US;
        retBuf += request.TransactionTime;
        retBuf += (char) HeadCode.US;
        retBuf += request.CurrencyCode;
        retBuf += (char) HeadCode.US;
        retBuf += request.CurrencyExponent;
        retBuf += (char) HeadCode.US;
        retBuf += request.MerchantCategoryCode;
        retBuf += (char) HeadCode.US;
        retBuf += request.TransactionSequenceNumber;
        retBuf += (char) HeadCode.US;
        retBuf += request.TransactionCVMLimit;

        return retBuf;
    }

    /**
     * Counts US characters from the end backwards and cuts them off, leaving inner separators
     * alone. An empty string or one made only of US gives "".
     */
    private static String removeUnuseUS(String src) {
        String des = "";
        int i = 0;
        for (i = 0; i < src.length(); i++) {
            if (src.charAt(src.length() - 1 - i) != HeadCode.US) {
                break;
            }
        }
        des = src.substring(0, src.length() - i);
        return des;
    }
}
