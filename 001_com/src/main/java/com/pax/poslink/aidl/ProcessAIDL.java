/*
 * Sends a list of request strings to a terminal over an IAIDLConnection one at a time, turning A18
 * entries into file-upload chunks along the way. process connects first. For each plain entry it
 * sends the entry as given; for an A18 entry it reads the next chunk of the named file,
 * Base64-encodes it and wraps it as a framed packet or as a JSON UploadResourceFile request,
 * depending on protocolType. All A18 entries in one list read through a single shared file stream.
 * Responses are stored through addResponse, and the loop stops early when checkNeedAbort says so.
 * CancelTrans only acts while running is set between process and close.
 */
package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.ChunkHelper.ChunkSizer;
import com.pax.poslink.internal.ChunkHelper.GsonFactory;
import com.pax.poslink.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.ThreadExecutor;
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
    /**
     * Set by process and cleared by close; CancelTrans, possibly on another thread, reads it to
     * ignore cancels when no transaction is under way.
     */
    private volatile boolean running = false;

    public ProcessAIDL(IAIDLConnection conn) {
        this.connection = conn;
    }

    /**
     * Reads up to length bytes from the current stream position and Base64-encodes only the count
     * that read returns, so a short last chunk is not padded with the zeros the buffer was filled
     * with.
     */
    private String readBase64Chunk(InputStream input, int length) throws IOException {
        byte[] data = new byte[length];
        Arrays.fill(data, 0, length, (byte) 0x00);
        length = input.read(data, 0, length);
        String temp = BASE64Encoder.encode(data, 0, length);
        return temp;
    }

    /**
     * Calls must come in order of i, because each call consumes the next bytes of the shared
     * stream while the offset is computed from i. PJ uses i times PJ_DATA_SIZE and yields JSON;
     * otherwise the chunk size is parsed from strings[3], so a request with only three fields
     * throws here.
     */
    private String packChunk(int i, InputStream inputStream, String[] strings, String status) throws IOException {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(i * PJ_DATA_SIZE);
            String data = readBase64Chunk(inputStream, PJ_DATA_SIZE);
            return packUpdateResourceJson(strings[2], offset, status, data);
        } else {
            int chunkSize = ChunkSizer.parseSize(strings[3]);
            String temp = readBase64Chunk(inputStream, chunkSize);
            return buildFrame(i, temp, status, strings);
        }
    }

    /**
     * Joins command, the same 1.55 value the JSON form sets as version, byte offset, Base64 data,
     * status flag and package type with 0x1c, ends them with 0x03, then adds STX and the LRC.
     * Offset example: a parsed chunk size of 1024 and i of 3 give 3072.
     */
    private String buildFrame(int i, String temp, String status, String[] strings) {
        int chunkSize = ChunkSizer.parseSize(strings[3]);
        StringBuilder buff = new StringBuilder();
        buff.append("");
        buff.append("A18");
        buff.append((char) 0x1c);
        buff.append("1.55");
        buff.append((char) 0x1c);
        buff.append(chunkSize * i);
        buff.append((char) 0x1c);
        buff.append(temp);
        buff.append((char) 0x1c);
        buff.append(status);
        buff.append((char) 0x1c);
        buff.append(strings[2]);
        buff.append((char) 0x03);
        // the LRC covers everything after STX, so it is taken before STX is prepended
        char lrc = POSLinkCommon.lrc(buff.toString());
        buff.insert(0, (char) 0x02);
        buff.append(lrc);
        String request = buff.toString();
        return request;
    }

    /**
     * Wraps one UploadResourceFile request in the root entity and serializes it; any exception is
     * logged and an empty string is returned instead of propagating.
     */
    public static String packUpdateResourceJson(String packageType,
                                                String offset, String status, String data) {
        try {
            Gson gson = GsonFactory.create();
            UpdateResourceJsonEntity rootEntity = new UpdateResourceJsonEntity();
            rootEntity.setVersion("1.55");
            UpdateResourceJsonEntity.Request request = new UpdateResourceJsonEntity.Request();
            request.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties properties = new UpdateResourceJsonEntity.Properties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(status);
            properties.setPackageType(packageType);
            request.setProperties(properties);
            List<UpdateResourceJsonEntity.Request> requests = new ArrayList<UpdateResourceJsonEntity.Request>();
            requests.add(request);
            rootEntity.setRequest(requests);
            return gson.toJson(rootEntity);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return "";
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        running = true;
        // The connect result is only checked inside the loop, so with an empty requestsList
        // nothing is sent and OK is returned.
        String result = connection.connect(15000);
        int i = 0;
        clearResponses();
        File file = null;
        InputStream inputStream = null;
        try {
            while (i < requestsList.size()) {
                if (!result.equals("SUCC")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = result;
                    return transResult;
                }
                String request = requestsList.get(i);
                // For A18, strings[1] is the file path, strings[2] the package type and strings[3]
                // the chunk size.
                String[] strings = request.split(",");
                if ("A18".equals(strings[0])) {
                    if (strings.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    // Opened on the first A18 entry and then reused, so later A18 entries continue
                    // reading the same file from where the previous chunk ended, whatever path
                    // they name.
                    if (file == null) {
                        file = new File(strings[1]);
                    }
                    if (inputStream == null) {
                        inputStream = new FileInputStream(file);
                    }
                    String status = "";
                    // Position in the whole list decides the flag: with three entries the flags
                    // are 1, 1, 0.
                    if (i == requestsList.size() - 1) {
                        status += "0";
                    } else {
                        status += "1";
                    }
                    try {
                        request = packChunk(i, inputStream, strings, status);
                        if (request == null) {
                            transResult.Msg = "PACK ERROR ";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return transResult;
                        }
                    } catch (Exception e) {
                        Log.exceptionLog(e);
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }
                LogStaticWrapper.getLog().v(Log.convert2Hex(request, 0));
                String response = connection.doCommunication(request);
                LogStaticWrapper.getLog().v(Log.convert2Hex(response, 1));

                // Connection-level errors come back as the response text itself and end the
                // transaction with ERROR before anything is stored.
                if (IAIDLConnection.ERROR_MSGS.contains(response)) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = response;
                    return transResult;
                }
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    this.response = response;
                } else {
                    // Keeps the text between the first three characters and the last one, so a
                    // 10-character response keeps indices 3 to 8; a response shorter than four
                    // characters throws and ends as PACK ERROR through the outer catch.
                    // addResponse still gets the unstripped text.
                    this.response = response.substring(3, response.length() - 1);
                }
                addResponse(response);
                // An abort leaves the loop but the transaction is still reported as OK.
                if (checkNeedAbort(this.response)) {
                    break;
                }
                ++i;
                // cancelFlag is reset only after a completed exchange.
                cancelFlag = 0x00;

            }

            transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
            transResult.Msg = "SUCC";
            return transResult;
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            // Runs on every return path, including the early error returns, so the file stream is
            // closed however the loop ends.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // running is cleared before disconnect, so a CancelTrans arriving during teardown is
        // ignored.
        running = false;
        connection.disconnect();
    }

    @Override
    public void CancelTrans() {
        if (!running)
            return;
        // The remote cancel runs on the ThreadExecutor rather than the calling thread; when
        // PaxAIDLConnection.cancelTrans reports success, packCancelCommand fills the buffer, which
        // is then logged as hex.
        ThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (((PaxAIDLConnection) connection).cancelTrans()) {
                    StringBuffer buff = new StringBuffer();
                    packCancelCommand(buff);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(buff.toString(), 0));
                }
            }
        });
    }

}
