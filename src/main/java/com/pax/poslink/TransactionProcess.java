/*
 * Sends each string in requestsList as its own exchange, over a socket connection or, for the PJ
 * protocol, over OkHttp, and records the outcome in transResult. An entry whose first
 * comma-separated field is "A18" becomes a file-upload chunk. Chunks are read in sequence from one
 * FileInputStream shared across the loop, so the order of requestsList sets the order of the
 * chunks. On the socket path each entry connects, sends, receives and closes. receiveResponse
 * rebuilds an HTTP-style reply, requires status 200 and unwraps the framed body, and it handles up
 * to six "A35" status replies before the real answer. Timeouts, cancelFlag and response are
 * ProcessBase state that these methods share.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.Response;

class TransactionProcess extends ProcessBase {
    /**
     * Each constructor sets only one transport. process uses okHttpConnection when protocolType is
     * PJ and it is non-null, and connection otherwise.
     */
    private IConnection connection;
    private IOkHttpConnection okHttpConnection;

    public TransactionProcess(IConnection mConnection) {
        this.connection = mConnection;
    }

    public TransactionProcess(IOkHttpConnection okHttpConnection) {
        this.okHttpConnection = okHttpConnection;
    }

    /**
     * @return if error ,return null;
     */
    private String buildRequest(int i, InputStream inputStream, String[] requestV, String ifLastPackage) throws IOException {
        // Each call reads the next chunk from the shared stream, so calls must follow list order.
        // For PJ the offset is i times PJ_DATA_SIZE, so i = 2 gives 2 * PJ_DATA_SIZE. Otherwise
        // the chunk size comes from requestV[3] and i goes into the frame. requestV[2] is passed
        // to both builders.
        String request = null;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(i * PJ_DATA_SIZE);
            String data = ManageRequestPacker.readBase64Chunk(inputStream, PJ_DATA_SIZE);
            request = ManageRequestPacker.buildUploadResourceJson(requestV[2], offset, ifLastPackage, data);
        } else {
            int size = PaxStringUtil.parseInt(requestV[3]);
            String data = ManageRequestPacker.readBase64Chunk(inputStream, size);
            request = ManageRequestPacker.buildFileChunkFrame(i, data, ifLastPackage, requestV[2]);
        }
        return request;
    }


    /**
     * Returns -1 without sending once isTimeout reports expiry, after logging the current
     * transResult.Msg.
     */
    private int sendRequest(String request, int timeout) throws IOException {
        if (isTimeout()) {
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }


        connection.send(request);
        return 0;
    }

    /**
     * Returns 0 when a non-"A35" reply is stored in response, and -1 when the wait for data times
     * out. It returns -3 for an empty, malformed or non-200 reply, or when all six rounds end in
     * "A35" status replies.
     */
    private int receiveResponse(final int timeout, boolean ifLastPackage) throws IOException {
        int readed = 0;
        byte[] respData = new byte[1024];
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            getTimerTick();
            // Polls every 200 ms until the connection has data ready or this package's timeout
            // expires.
            while (!checkTimeout(ifLastPackage)
                    ) {
                if (checkTimeout(ifLastPackage)) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -1;
                }

                //用户发送取消请求
                if (1 == cancelFlag) {
                    // cancelFlag 1 means a cancel was asked for. The cancel command goes out once
                    // on the same connection, and the flag moves to 2 so it is not resent. process
                    // resets it to 0 after each entry.
                    StringBuffer cancelRequest = new StringBuffer();
                    packCancelCommand(cancelRequest);
                    connection.send(cancelRequest.toString());
                    cancelFlag = 2;
                }
                try {
                    if (!connection.ready()) {
                        Thread.sleep(200);
                        continue;
                    }
                } catch (Exception e) {
                    // An error from ready() is logged and polling goes on.
                    Log.exceptionLog(e);
                    continue;
                }
                break;
            }


            // Reads at most 1024 bytes at a time, decoded as ISO-8859-1 so each byte maps to one
            // char and the control bytes survive. It stops when nothing more is ready and
            // isMessageComplete accepts the buffer. A timeout is thrown as SocketTimeoutException
            // and, like any read error, only logged, so the data received so far is still checked
            // below.
            try {
                while (true) {
                    if (checkTimeout(ifLastPackage)) {
                        throw new SocketTimeoutException();
                    }
                    readed = connection.receive(respData, 0, respData.length);
                    if (readed > 0) {
                        stringBuilder.append(new String(respData, 0, readed, "iso-8859-1"));
                    }
                    // The 40 ms pause lets more bytes arrive before ready() is tested.
                    Thread.sleep(40);
                    if (!connection.ready()) {
                        if (isMessageComplete(stringBuilder)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

            LogStaticWrapper.getLog().v(Log.convert2Hex(stringBuilder.toString(), 1));
            String data = stringBuilder.toString();
            if (data.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }
            // The status is the three characters after the first space. For "HTTP/1.1 200 OK", pos
            // is 8 and substring(9, 12) is "200".
            int pos = data.indexOf(" ");
            if (pos <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }
            if (!data.substring(pos + 1, pos + 4).equals("200")) {
                transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            // The body starts after the last blank-line separator. respText drops the body's first
            // three characters and its last two, which in a complete message are ETX and the one
            // character after it. So a 20-character body gives characters 3 through 17.
            pos = data.lastIndexOf("\r\n\r\n");
            StringBuilder body = new StringBuilder(data.substring(pos + 4));
            String respText = body.substring(3, body.length() - 2);
            String tmp = respText;
            // fields[0] is the command code of the reply.
            String[] fields = tmp.split(String.valueOf((char) 0x1C));
            // Any reply other than "A35" ends the exchange: response keeps the unwrapped text and
            // addResponse gets the whole body.
            if (!"A35".equals(fields[0])) {
                response = respText;
                addResponse(body.toString());
                return 0;
            }
            // An "A35" reply carries a status number in fields[4]. It is stored, flagged and
            // passed to the listener, and response is cleared so this reply is not taken as the
            // answer.
            reportedStatus = Integer.parseInt(fields[4]);
            hasReportedStatus = true;
            response = "";
            if (reportStatusListener != null) {
                reportStatusListener.onReportStatus(reportedStatus);
            }
            // The next round appends to this body, and lastIndexOf of the separator then finds the
            // newest reply.
            stringBuilder = body;
        }
        return -3;
    }


    /**
     * The final entry of requestsList is judged by isTimeoutForLastPackage, and every other entry
     * by isTimeout.
     */
    private boolean checkTimeout(boolean ifLastPackage) {
        if (ifLastPackage) {
            return isTimeoutForLastPackage();
        } else {
            return isTimeout();
        }
    }


    /**
     * 消息中是否包含"<STX>" "<ETX>"且以<ETX>结尾，认为是一条完整的消息
     */
    private static boolean isMessageComplete(StringBuilder response) {
        int etx;
        int len;

        // A buffer without "\r\n\r\n" makes indexOf return -1, so substring throws and the method
        // returns false. Otherwise the last character is dropped and the rest must contain STX and
        // end with ETX, so "...\r\n\r\n<STX>...<ETX>c" passes for any one character c.
        try {
            String data = response.substring(response.indexOf("\r\n\r\n"));
            data = data.substring(0, data.length() - 1);
            if (!data.contains((char) 0x02 + "")) {
                return false;
            }
            etx = data.lastIndexOf((char) 0x03 + "");
            len = data.length();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return etx == len - 1;
    }

    /**
     * Returns transResult every time. Only a loop that finishes, or is stopped by checkNeedAbort,
     * sets Code to OK and Msg to "SUCC". Early returns set only Msg here.
     */
    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        InputStream inputStream = null;
        Object fileReader = null;
        // The OkHttp client is set up once, before any entry is sent, with timeOut.
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
            if (okHttpConnection.initClient(timeOut) < 0) {
                transResult.Msg = "CONNECT ERROR";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
        }
        try {
            for (int i = 0; i < requestsList.size(); ++i) {
                // Per-entry state is reset so a status report or reply from the previous entry
                // does not carry over.
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                String requestStr = requestsList.get(i);
                // In an "A18" entry requestV[1] is the file path. requestV[2], and outside PJ also
                // requestV[3], go to buildRequest.
                String[] requestV = requestStr.split(",");
                String request = "";

                if ("A18".equals(requestV[0])) {

                    if (requestV.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }

                    // The file and stream are opened on the first "A18" entry only, and later
                    // entries keep reading where the last chunk stopped.
                    if (fileReader == null) {
                        fileReader = new File(requestV[1]);
                    }

                    if (inputStream == null) {
                        inputStream = new FileInputStream((File) fileReader);
                    }

                    try {


                        // With three entries, i = 0 and 1 send "1" and i = 2 sends "0".
                        String ifLastPackage = "";
                        if (i == requestsList.size() - 1) {
                            ifLastPackage += "0";
                        } else {
                            ifLastPackage += "1";
                        }
                        String packRequest = buildRequest(i, inputStream, requestV, ifLastPackage);
                        if (packRequest == null) {
                            transResult.Msg = "PACK ERROR ";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return transResult;
                        }
                        request = packRequest;


                    } catch (Exception e) {
                        Log.exceptionLog(e);
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                } else {
                    request = requestStr;
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
                    Response okhttpResponse;
                    // Only the final entry gets lastPackageTimeOut; earlier posts call postSync
                    // without a timeout argument.
                    if (i == requestsList.size() - 1) {
                        okhttpResponse = okHttpConnection.postSync(request, lastPackageTimeOut);
                    } else {
                        okhttpResponse = okHttpConnection.postSync(request);
                    }
                    if (okhttpResponse == null) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }
                    // A non-200 status is added to the message, so a 500 reply ends in ":500".
                    if (okhttpResponse.code() != 200) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        transResult.Msg += ":" + okhttpResponse.code();
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }
                    String data = okhttpResponse.body().string();
                    LogStaticWrapper.getLog().v(Log.convert2Hex(data, 1));
                    // The body becomes response as it is, with no unwrapping, for checkNeedAbort
                    // below.
                    response = data;
                } else {
                    // The socket path opens a fresh connection for each entry. A connect result of
                    // -3 means an invalid destination IP, and any other negative result is a
                    // connect error.
                    int ret = connection.connect();
                    if (ret < 0) {
                        if (ret == -1) {
                            transResult.Msg = "CONNECT ERROR";
                        } else if (ret == -3) {
                            transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
                        } else {
                            transResult.Msg = "CONNECT ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (isTimeout()) {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }


                    int error;
                    error = sendRequest(request, timeOut);
                    if (error < 0) {
                        LogStaticWrapper.getLog().e(transResult.Msg + error);
                        return transResult;
                    }

                    if (isTimeout()) {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }


                    // As on the PJ path, only the final entry uses the last-package timeout while
                    // waiting for its reply.
                    boolean ifLastPackage = false;
                    if (i == requestsList.size() - 1) {
                        ifLastPackage = true;
                    }
                    error = receiveResponse(timeOut, ifLastPackage);
                    if (error < 0) {
                        if (error == -2) {
                            transResult.Msg = "SESSION END";
                        } else if (error == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (error == -4) {
                            transResult.Msg = "SOCKET RECV EOT ERROR";
                        } else if (error == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg + error);
                        return transResult;
                    }

                    // A reply under 15 characters counts as a failure. When Code is already "TIME
                    // OUT", the message set for it is kept.
                    if (response.length() < 15) {

                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;

                    }

                    // The connection closes after a good exchange, and a 50 ms pause follows
                    // before the next entry connects.
                    connection.close();

                    Thread.sleep(50);
                } //Socket connection

                // checkNeedAbort may stop the sequence after any reply, and the run still reports
                // OK.
                if (checkNeedAbort(response)) {
                    break;
                }
                cancelFlag = 0;
            }   //for loop
        } catch (Exception e) {
            // Any exception in the loop, such as a failure to open the file or to parse a reply,
            // ends with "PACK ERROR ". The finally block closes the upload stream on every path.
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


    /**
     * Closes only the socket connection; okHttpConnection is not touched here.
     */
    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }

    }
}
