package com.pax.poslink;

import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.Response;

/**
 * 执行process流程
 */
class SendReceiveProcess extends ProcessBase {

    protected SendReceiveProcess() {
    }

    private IConnection connection;
    private IOkHttpConnection okHttpConnection;

    public SendReceiveProcess(IConnection connection) {
        this.connection = connection;
    }

    public SendReceiveProcess(IOkHttpConnection okHttpConnection) {
        this.okHttpConnection = okHttpConnection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
            if (okHttpConnection.initClient(timeOut) < 0) {
                transResult.Msg = "CONNECT ERROR";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
        }

        File file = null;
        InputStream in = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                String requestString = requestsList.get(i);

                String[] split = requestString.split(",");
                if ("A18".equals(split[0])) {
                    if (split.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (file == null) {
                        file = new File(split[1]);
                    }
                    if (in == null) {
                        in = new FileInputStream(file);
                    }

                    String notEnd = "";
                    if (i == requestsList.size() - 1) {
                        notEnd = notEnd + "0";
                    } else {
                        notEnd = notEnd + "1";
                    }

                    requestString = buildFilePack(i, in, split, notEnd);
                    if (requestString == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
                    Response rsp = null;
                    if (i == requestsList.size() - 1) {
                        rsp = okHttpConnection.postSync(requestString, lastPackageTimeOut);
                    } else {
                        rsp = okHttpConnection.postSync(requestString);
                    }

                    if (rsp == null) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (rsp.code() != 200) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR:" + rsp.code();
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    String str = rsp.body().string();
                    LogStaticWrapper.getLog().v(Log.convert2Hex(str, 1));

                    response = str;
                } else {
                    int errorCode = connection.connect();
                    if (errorCode < 0) {
                        if (errorCode == -1) {
                            transResult.Msg = "CONNECT ERROR";
                        } else if (errorCode == -3) {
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

                    errorCode = sendRequest(requestString, timeOut);
                    if (errorCode < 0) {
                        LogStaticWrapper.getLog().e(transResult.Msg + errorCode);
                        return transResult;
                    }

                    if (isTimeout()) {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    response = "";
                    errorCode = receiveResponse(timeOut, i == requestsList.size() - 1 ? true : false);
                    if (errorCode < 0) {
                        if (errorCode == -2) {
                            transResult.Msg = "SESSION END";
                        } else if (errorCode == -3) {// 坏请求
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (errorCode == -4) {// 收到EOT
                            transResult.Msg = "SOCKET RECV EOT ERROR";
                        } else if (errorCode == -1) {// 接收超时
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg + errorCode);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    this.connection.close();
                    Thread.sleep(50L);
                }
                if (checkNeedAbort(response)) {
                    break;
                }
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private String buildFilePack(int position, InputStream in, String[] split, String notEnd) throws IOException {
        String tmp = "";
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String isDone = "0";
            String offset = String.valueOf(position * PJ_DATA_SIZE);// 偏移量

            String base64Content = ManageRequestPacker.readBase64Chunk(in, PJ_DATA_SIZE);

            tmp = ManageRequestPacker.buildUploadResourceJson(split[2], offset, notEnd, base64Content);
        } else {
            tmp = ManageRequestPacker.buildFileChunkFrame(position,
                    ManageRequestPacker.readBase64Chunk(in, PaxStringUtil.parseInt(split[3])), notEnd, split[2]);
        }

        return tmp;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    private int sendRequest(String aRequestContent, int timeout) throws IOException {
        if (isTimeout()) {
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }
        connection.send(aRequestContent);

        return 0;
    }

    private int receiveResponse(int timeout, boolean isLastPackage) throws IOException {
        byte[] responseBuf = new byte[1024];
        StringBuilder responseSb = new StringBuilder();
        boolean isReportStatus = false;
        for (int i = 0; i < 6; i++) {
            getTimerTick();
            while (!isTimedOut(isLastPackage)) {
                if (isTimedOut(isLastPackage)) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -1;
                }
                if (1 == cancelFlag) {
                    StringBuffer cancelCommand = new StringBuffer();
                    packCancelCommand(cancelCommand);
                    connection.send(cancelCommand.toString());
                    cancelFlag = 2;
                }
                try {
                    if (connection.ready()) {
                        break;
                    }
                    Thread.sleep(200L);
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
            try {
                do {
                    if (isTimedOut(isLastPackage)) {
                        throw new SocketTimeoutException();
                    }
                    int recvCnt = connection.receive(responseBuf, 0, responseBuf.length);
                    if (recvCnt > 0) {
                        String respLog = new String(responseBuf, 0, recvCnt, "iso-8859-1");
                        responseSb.append(respLog);
                    }
                    Thread.sleep(40L);
                } while ((connection.ready()) || (!isFrameComplete(responseSb)));
            } catch (SocketTimeoutException e) {
                Log.exceptionLog(e);
                return -1;
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

            LogStaticWrapper.getLog().v(Log.convert2Hex(responseSb.toString(), 1));
            if (responseSb.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }
            //GET HTTP STATUS CODE
            int blank = responseSb.indexOf(" ");
            String status = "";
            if (blank > 0) {
                status = responseSb.substring(blank + 1, blank + 4);
                if (!status.equals("200")) {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -3;
                }
            } else {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            //REMOVE HTTP HEAD
            int httpEndIndex = responseSb.lastIndexOf("\r\n\r\n");
            responseSb = new StringBuilder(responseSb.substring(httpEndIndex + 4));
            String tmp = responseSb.substring(3, responseSb.length() - 2);
            String[] split = tmp.split("\u001c");
            if ("A35".equals(split[0])) {
                reportedStatus = Integer.parseInt(split[4]);
                hasReportedStatus = true;
                isReportStatus = true;
                response = "";
                if (reportStatusListener != null) {
                    reportStatusListener.onReportStatus(reportedStatus);
                }
            } else {
                isReportStatus = false;
                response = tmp;
                break;
            }
        }
        if (isReportStatus) {
            return -3;
        }
        addResponse(responseSb.toString());
        return 0;
    }

    // the last package is checked against its own timeout
    private boolean isTimedOut(boolean isLastPackage) {
        return isLastPackage ? isTimeoutForLastPackage() : isTimeout();
    }

    private static boolean isFrameComplete(StringBuilder sb) {
        try {
            String tmp = sb.substring(sb.indexOf("\r\n\r\n"));
            tmp = tmp.substring(0, tmp.length() - 1);
            if (tmp.contains("\u0002") && (tmp.lastIndexOf("\u0003") == (tmp.length() - 1))) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
