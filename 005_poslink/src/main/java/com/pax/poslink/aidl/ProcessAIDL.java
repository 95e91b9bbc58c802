/*
 * Sends each queued request over an AIDL connection and gathers the replies into one transaction
 * result. Requests whose first comma-separated field is "A18" are file uploads. The file named in
 * field 1 is opened once, and each such request reads the next slice of it, Base64-encodes it and
 * wraps it either as a JSON "UploadResourceFile" request (PJ protocol) or as an STX/ETX frame with
 * 0x1C-separated fields and an LRC. process connects, loops over the requests and closes the file
 * stream in finally. close disconnects, and CancelTrans acts only while mInAction is set.
 */
package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.util.JsonUtil;
import com.pax.poslink.internal.util.StringUtil;
import com.pax.poslink.message.ProtocolType;
import com.pax.poslink.message.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessAIDL extends ProcessBase {
    private final IAIDLConnection connection;
    /**
     * Set true when process starts and false in close, so CancelTrans does nothing outside a
     * transaction; volatile makes a write from one thread visible to CancelTrans called on
     * another.
     */
    private volatile boolean mInAction = false;

    public ProcessAIDL(IAIDLConnection paxAIDLConnection) {
        connection = paxAIDLConnection;
    }

    /**
     * Picks the upload wrapper from protocolType and reads the next slice from the shared stream,
     * so calls must come in segment order. Field 2 is the package type, field 3 the target device
     * and, outside PJ, field 4 the slice size. The PJ offset is segmentNo times PJ_DATA_SIZE, so
     * segment 2 starts at 2 * PJ_DATA_SIZE.
     */
    private String buildChunk(int segmentNo, InputStream is, String[] content, String lastFlag) throws IOException {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(segmentNo * PJ_DATA_SIZE);
            String fileSegData = readEncoded(is, PJ_DATA_SIZE);
            return packUpdateResourceJson(content[2], offset,
                    lastFlag, fileSegData, content[3]);
        } else {
            int dataSize = StringUtil.parseInt(content[4]);
            String fileSegData = readEncoded(is, dataSize);
            return buildFrame(segmentNo, fileSegData, lastFlag, content);
        }

    }

    /**
     * The byte offset is segmentNo times the size in field 4; for example segment 3 with size 1024
     * gives "3072". The LRC is computed over everything from the command through ETX, leaving out
     * the leading STX, and is appended after ETX.
     */
    private String buildFrame(int segmentNo, String fileSegData, String lastFlag, String[] arrFileResource) {
        int dataSize = StringUtil.parseInt(arrFileResource[4]);
        String targetDevice = arrFileResource[3];
        String command = "A18";
        String tmp = "" + command;
        tmp += (char) 28;
        String version = "1.64";
        tmp += version;
        tmp += (char) 28;
        tmp += (segmentNo * dataSize);
        tmp += (char) 28;
        tmp += lastFlag;
        tmp += (char) 28;
        tmp += fileSegData;
        tmp += (char) 28;
        tmp += arrFileResource[2];
        tmp += (char) 28;
        tmp += StringUtil.isEmpty(targetDevice) ? "0" : targetDevice;
        tmp += (char) 0x03;
        return (char) 0x02 + tmp + POSLinkCommon.lrc(tmp);
    }

    // packet json packet
    public static String packUpdateResourceJson(String packageType, String offset, String flag, String data, String targetDevice) {
        // Any exception while building or serializing is logged and yields "", not an exception to
        // the caller.
        String sRet;
        try {
            Gson jsonObject = JsonUtil.getGson();
            UpdateResourceJsonEntity updateResourceJsonEntity = new UpdateResourceJsonEntity();
            String version = "1.64";
            updateResourceJsonEntity.setVersion(version);
            List<UpdateResourceJsonEntity.Request> jsonRequests = new ArrayList<>();
            UpdateResourceJsonEntity.Request jsonRequest = new UpdateResourceJsonEntity.Request();
            jsonRequest.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties jsonProperties = new UpdateResourceJsonEntity.Properties();
            jsonProperties.setData(data);
            jsonProperties.setOffset(offset);
            jsonProperties.setFlag(flag);
            jsonProperties.setPackageType(packageType);
            // An empty target device becomes "0", matching the framed form in buildFrame.
            jsonProperties.setTargetDevice(StringUtil.isEmpty(targetDevice) ? "0" : targetDevice);
            jsonRequest.setProperties(jsonProperties);
            jsonRequests.add(jsonRequest);
            updateResourceJsonEntity.setRequest(jsonRequests);
            sRet = jsonObject.toJson(updateResourceJsonEntity);
        } catch (Exception e) {
            Log.exceptionLog(e);
            sRet = "";
        }
        return sRet;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        // init
        InputStream is = null;
        initTran();
        mInAction = true;

        // A reply other than "SUCC" is not acted on here; the first loop pass turns it into an
        // ERROR result carrying that text.
        String sConnResult = connection.connect(5 * 3000);

        // send data
        clearResponses();
        File f = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                if (!sConnResult.equals("SUCC")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = sConnResult;
                    return transResult;
                }

                String sRequest = requestsList.get(i);
                String[] arrFileResource = sRequest.split(",");
                if ("A18".equals(arrFileResource[0])) {
                    // This return leaves Code as initTran set it and only fills Msg.
                    if (arrFileResource.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    // The File and stream are created on the first upload request and kept, so
                    // each later A18 request reads on from where the previous one stopped.
                    if (f == null) {
                        f = new File(arrFileResource[1]);
                    }
                    if (is == null) {
                        is = new FileInputStream(f);
                    }

                    // Only the last request in the list is marked "0"; every earlier one gets "1".
                    String lastFlag = i == requestsList.size() - 1 ? "0" : "1";
                    sRequest = buildChunk(i, is, arrFileResource, lastFlag);
                    if (sRequest == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }

                LogStaticWrapper.getLog().v(Log.convert2Hex(sRequest, 0));
                String sResp = connection.doCommunication(sRequest);
                LogStaticWrapper.getLog().v(Log.convert2Hex(sResp, 1));

                // Transport error strings from the connection end the run at once with an ERROR
                // code and the string as the message.
                if (IAIDLConnection.ERROR_MSGS.contains(sResp)) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = sResp;
                    return transResult;
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    response = sResp;
                } else {
                    // Outside PJ, the first three characters and the last one are dropped; a
                    // 10-character reply keeps characters 3 to 8. addResponse still receives the
                    // raw reply.
                    response = sResp.substring(3, sResp.length() - 1);
                }

                addResponse(sResp);

                // check response
                if (checkNeedAbort(response)) {
                    // Breaking here still falls through to the OK result below.
                    break;
                }
                // Reset after every finished exchange, so a cancel request only counts against the
                // exchange that follows it.
                cancelFlag = 0;
            }
        } catch (Exception e) {
            // Any exception in the loop, including a failed file open or read, returns "PACK ERROR
            // " with Code left as initTran set it.
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the upload
            // stream is closed whichever path ends the run.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() throws IOException {
        mInAction = false;
        connection.disconnect();
    }

    @Override
    public void CancelTrans() {
        if (!mInAction) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Casts the connection to PaxAIDLConnection. When its cancelTrans returns true,
                // the cancel command is packed into a buffer, and this method only logs it in hex.
                if (((PaxAIDLConnection) connection).cancelTrans()) {
                    StringBuffer CACellbuf = new StringBuffer();
                    packCancelCommand(CACellbuf);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(CACellbuf.toString(), 0));
                }
            }
        });
    }

    /**
     * Makes a single read of up to dataSize bytes and encodes just the count that read returned,
     * so a short final slice yields shorter Base64 text.
     */
    private String readEncoded(InputStream is, int dataSize) throws IOException {
        String fileSegData;
        byte[] fileData = new byte[dataSize];
        Arrays.fill(fileData, 0, dataSize, (byte) 0x00);
        int b = is.read(fileData, 0, dataSize);
        fileSegData = BASE64Encoder.encode(fileData, 0, b);
        return fileSegData;
    }
}
