package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.util.JsonFactory;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.internal.ProtocolType;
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
    private volatile boolean running = false;

    public ProcessAIDL(IAIDLConnection connection) {
        this.connection = connection;
    }

    private String readBase64Chunk(InputStream is, int chunkSize) throws IOException {
        byte[] buffer = new byte[chunkSize];
        Arrays.fill(buffer, 0, chunkSize, (byte) 0);
        int length = is.read(buffer, 0, chunkSize);
        return BASE64Encoder.encode(buffer, 0, length);
    }

    private String packChunk(int chunkNumber, InputStream is, String[] fileInfo, String lastSendFlag) throws IOException {
        String packed;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(chunkNumber * PJ_DATA_SIZE);
            String data = readBase64Chunk(is, PJ_DATA_SIZE);
            String type = fileInfo[2];
            packed = ProcessAIDL.packUpdateResourceJson(type, offset, lastSendFlag, data);
        } else {
            packed = packA18(chunkNumber, readBase64Chunk(is, NumberParser.parseInt(fileInfo[3])), lastSendFlag, fileInfo);
        }
        return packed;
    }

    private String packA18(int chunkNumber, String data, String lastSendFlag, String[] fileInfo) {
        int blockLength = NumberParser.parseInt(fileInfo[3]);
        String request = "";
        request += "A18";        // Document Type
        request += "\u001c";
        request += "1.57";                        // Document Version
        request += "\u001c";
        request += chunkNumber * blockLength;  //Starting offset in file;
        request += "\u001c";
        request += data;         //data;
        request += "\u001c";
        request += lastSendFlag; //"0" on the last block, "1" otherwise
        request += "\u001c";
        request += fileInfo[2];  //package type
        request += "\u0003";
        char lrc = POSLinkCommon.lrc(request);
        request = "\u0002"+ request + lrc;
        return request;
    }

    public static String packUpdateResourceJson (String packageType, String offset, String lastSendFlag, String data){
        String jsonData = "";
        try {
            Gson gson = JsonFactory.createGson();
            UpdateResourceJsonEntity UpdateResourceJson = new UpdateResourceJsonEntity();
            UpdateResourceJson.setVersion("1.57");
            UpdateResourceJsonEntity.Request request = new UpdateResourceJsonEntity.Request();
            request.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties properties = new UpdateResourceJsonEntity.Properties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(lastSendFlag);
            properties.setPackageType(packageType);
            request.setProperties(properties);
            List<UpdateResourceJsonEntity.Request> requestList = new ArrayList<>();
            requestList.add(request);
            UpdateResourceJson.setRequest(requestList);
            jsonData = gson.toJson(UpdateResourceJson);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return jsonData;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        String requestMsg = "", response, connResult;
        initTran();
        InputStream is = null;
        running = true;
        connResult = connection.connect(15000);
        File file = null;
        clearResponses();
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                if (connResult.equals("SUCC")) {
                    String[] fileInfo = requestsList.get(i).split(",");
                    if ("A18".equals(fileInfo[0])) {
                        if (fileInfo.length < 3) {
                            this.transResult.Msg = "PACK ERROR ";
                            LogStaticWrapper.getLog().v(this.transResult.Msg);
                            return this.transResult;
                        }
                        if (file == null) {
                            file = new File(fileInfo[1]);
                        }
                        try {
                            if (is == null) {
                                is = new FileInputStream(file);
                            }
                            String lastSendFlag = "";
                            if (i == requestsList.size() - 1) {
                                lastSendFlag = lastSendFlag + "0";
                            }else{
                                lastSendFlag = lastSendFlag + "1";
                            }
                            requestMsg = packChunk(i, is, fileInfo, lastSendFlag);
                            if (requestMsg == null) {
                                this.transResult.Msg = "PACK ERROR ";
                                LogStaticWrapper.getLog().v(this.transResult.Msg);
                                return this.transResult;
                            }
                        } catch (Exception X) {
                            Log.exceptionLog(X);
                            this.transResult.Msg = "PACK ERROR ";
                            LogStaticWrapper.getLog().v(this.transResult.Msg);
                            return this.transResult;
                        }
                    } else {
                        requestMsg = requestsList.get(i);
                    }
                    LogStaticWrapper.getLog().v(Log.convert2Hex(requestMsg, 0));
                    response = connection.doCommunication(requestMsg);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(response, 1));
                    if (IAIDLConnection.ERROR_MSGS.contains(response)) {
                        this.transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        this.transResult.Msg = response;
                        return this.transResult;
                    }
                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        this.response = response;
                    } else {
                        this.response = response.substring(3, response.length() - 1);
                    }
                    addResponse(response);
                    if (checkNeedAbort(this.response)) {
                        break;
                    }
                } else {
                    this.transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    this.transResult.Msg = connResult;
                    return this.transResult;
                }
                cancelFlag = 0;
            }
        } catch (Exception X) {
            Log.exceptionLog(X);
            this.transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(this.transResult.Msg);
            return this.transResult;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception X) {
                    Log.exceptionLog(X);
                }
            }
        }
        this.transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        this.transResult.Msg = "SUCC";
        return this.transResult;

    }

    @Override
    public void close() throws IOException {
        running = false;
        connection.disconnect();
    }

    @Override
    public void CancelTrans() {
        if (!running) return;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (((PaxAIDLConnection) (connection)).cancelTrans()) {
                    StringBuffer request = new StringBuffer();
                    packCancelCommand(request);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(request.toString(), 0));
                }
            }
        });

    }
}
