package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.message.Request;
import com.pax.poslink.internal.util.PoslinkGson;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.internal.StringUtils;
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

    public ProcessAIDL(IAIDLConnection paxAIDLConnection) {
        this.connection = paxAIDLConnection;
    }

    private final IAIDLConnection connection;

    volatile private boolean aborted = false;
    volatile private boolean transactionActive = false;

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        transactionActive = true;
        aborted = false;

        String connectionResult = connection.connect(15000);
        clearResponses();

        InputStream inputStream = null;
        File file = null;
        try {
            for (int i = 0; i < requestsList.size(); ) {
                if (!connectionResult.equals("SUCC")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = connectionResult;
                    return transResult;
                }

                String request = requestsList.get(i);
                String[] requestParams = request.split(",");
                if ("A18".equals(requestParams[0])) {
                    if (requestParams.length < (protocolType == ProtocolType.PROTOCOL_TYPE_PJ ? 3 : 5)) //path, file type and (old protocol) chunk size are required
                    {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) file = new File(requestParams[1]);
                    if (inputStream == null) inputStream = new FileInputStream(file);
                    String flag = i == requestsList.size() - 1 ? "0" : "1";
                    request = buildDataPacket(i, inputStream, requestParams, flag);
                    if (request == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }
                LogStaticWrapper.getLog().v(Log.convert2Hex(request, 0));
                String response = connection.doCommunication(request);
                LogStaticWrapper.getLog().v(Log.convert2Hex(response, 1));
                if (IAIDLConnection.ERROR_MSGS.contains(response)) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = response;
                    return transResult;
                }
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    this.response = response;
                } else
                    this.response = response.substring(3, response.length() - 1);

                addResponse(response);

                if (checkNeedAbort(this.response)) {
                    break;
                }
                i++;
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private String readChunk(InputStream inputStream, int chunkSize) throws IOException {
        byte[] chunk = new byte[chunkSize];
        Arrays.fill(chunk, (byte) 0);
        int len = inputStream.read(chunk, 0, chunk.length);
        return BASE64Encoder.encode(chunk, 0, len);
    }

    private String buildDataFrame(int i, String encodeString, String flag, String[] requestParams) {
        int chunkSize = StringUtils.parseIntOrZero(requestParams[4]);
        String payload = "";
        payload += "A18";     //command
        payload += "\u001c";
        payload += "1.54";     //version
        payload += "\u001c";
        payload += i * chunkSize; //offset
        payload += "\u001c";
        payload += encodeString; //data
        payload += "\u001c";
        payload += flag;
        payload += "\u001c";
        payload += requestParams[2];             //package
        payload += "\u0003";
        char lrc = POSLinkCommon.lrc(payload);

        payload = "\u0002" + payload + lrc;
        return payload;
    }

    private String buildDataPacket(int i, InputStream inputStream, String[] requestParams, String flag) throws IOException {
        String packet;

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String packageType = requestParams[2];
            String offset = "0";
            offset = String.valueOf(i * PJ_DATA_SIZE);
            int size = PJ_DATA_SIZE;
            String encodeString = readChunk(inputStream, size);

            packet = packUpdateResourceJson(packageType, offset, flag, encodeString);
        } else {
            int chunkSize = StringUtils.parseIntOrZero(requestParams[4]);
            String encodeString = readChunk(inputStream, chunkSize);
            packet = buildDataFrame(i, encodeString, flag, requestParams);
        }
        return packet;
    }

    public static String packUpdateResourceJson(String packageType, String offset, String flag, String data) {
        try {
            Gson gson = PoslinkGson.getGson();
            Request request = new Request();
            request.setVersion("1.54");
            Request.RequestCommand requestCommand = new Request.RequestCommand();
            requestCommand.setCommand("UploadResourceFile");
            Request.RequestProperties properties = new Request.RequestProperties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(flag);
            properties.setPackageType(packageType);
            requestCommand.setProperties(properties);
            List<Request.RequestCommand> requestCommands = new ArrayList<Request.RequestCommand>();
            requestCommands.add(requestCommand);
            request.setRequest(requestCommands);
            return gson.toJson(request);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return "";
    }

    @Override
    public void close() throws IOException {
        transactionActive = false;
        connection.disconnect();
    }

    @Override
    public void CancelTrans() {

        if (!transactionActive) return;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = ((PaxAIDLConnection) connection).cancelTrans();
                if (success) {
                    StringBuffer request = new StringBuffer();
                    packCancelCommand(request);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(request.toString(), 0));
                }
            }
        });
    }
}
