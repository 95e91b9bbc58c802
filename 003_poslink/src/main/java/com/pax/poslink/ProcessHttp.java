package com.pax.poslink;

import com.pax.poslink.internal.PaxStringUtil;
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

class ProcessHttp extends ProcessBase {
    private IConnection httpConn;
    private IOkHttpConnection okHttpConn;
    private static final int TOTAL_TIME_OUT = -1;
    private static final int RECV_ERROR_SESSION_END = -2;
    private static final int RECV_ERROR_RECV_MSG_TIMEOUT = -3;
    private static final int RECV_ERROR_RECV_EOT_ERROR = -4;

    private static final String HTTP_SPLIT = "\r\n\r\n";

    protected ProcessHttp(){

    }

    public ProcessHttp(IConnection httpConn){
        this.httpConn = httpConn;
    }

    public ProcessHttp(IOkHttpConnection okHttpConnection) {
        this.okHttpConn = okHttpConnection;
    }

    public ProcessTransResult process() throws Exception {

        String request;
        int iRet = TOTAL_TIME_OUT;


        initTran();

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConn != null) {
            iRet = okHttpConn.initClient(timeOut);
            if (iRet < 0) {
                transResult.Msg = "CONNECT ERROR";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
        }

        File file = null;
        InputStream in = null;

        try {
            int i = 0;
            while (i < requestsList.size()) {
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                request = requestsList.get(i);
                String[] fields = request.split(",");

                if ("A18".equals(fields[0])) {
                    if (fields.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(fields[1]);
                    }
                    if (in == null) {
                        in = new FileInputStream(file);
                    }
                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag += "0";
                    } else {
                        flag += "1";
                    }
                    String packMsg = packUpdateResource(i, in, fields, flag);
                    if (packMsg == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    request = packMsg;
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConn != null) {
                    Response result;
                    if (i == requestsList.size() - 1) {
                        result = okHttpConn.postSync(request, lastPackageTimeOut);
                    } else {
                        result = okHttpConn.postSync(request);
                    }
                    if (result == null) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }
                    if (result.code() != 200) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR" + ":" + result.code();
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }
                    String msg = result.body().string();
                    LogStaticWrapper.getLog().v(Log.convert2Hex(msg, 1));
                    response = msg;
                } else {

                    iRet = httpConn.connect();
                    if(iRet < 0){
                        if (iRet == -1)
                            transResult.Msg = "CONNECT ERROR";
                        else if (iRet == -3) {
                            transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
                        } else {
                            transResult.Msg = "CONNECT ERROR";
                        }

                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if(isTimeout()){
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    iRet = SocketSend(request, timeOut);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                        return transResult;
                    }

                    if(isTimeout()){
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    String recv = "";

                    iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));
                    if (iRet < 0) {
                        if (iRet == RECV_ERROR_SESSION_END) {
                            transResult.Msg = "SESSION END";
                        } else if (iRet == RECV_ERROR_RECV_MSG_TIMEOUT) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (iRet == RECV_ERROR_RECV_EOT_ERROR) {
                            transResult.Msg = "SOCKET RECV EOT ERROR";
                        } else if (iRet == TOTAL_TIME_OUT) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                        return transResult;
                    }

                    String str = response;

                    if (str.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    httpConn.close();
                    Thread.sleep(50);
                }

                if (checkNeedAbort(response)){
                    break;
                }
                i++;
                cancelFlag = 0;
            }
        } catch (final Exception ex) {
            Log.exceptionLog(ex);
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

    private String packUpdateResource(int packageNum, InputStream in, String[] fields, String flag) throws IOException {
        String requestStr;
        if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ){
            String offset = "0";
            offset = String.valueOf(packageNum * PJ_DATA_SIZE);
            String data = ManagePacker.encodeFileStr(in, PJ_DATA_SIZE);
            requestStr = ManagePacker.packUpdateResourceJson(fields[2],offset,flag,data);
        }else {
            String data = ManagePacker.encodeFileStr(in, PaxStringUtil.parseInt(fields[3]));
            requestStr = ManagePacker.packageUpdateResource(packageNum, data, flag, fields[2]);
        }
        return requestStr;
    }

    public void close() throws IOException {
        if (httpConn != null)
            httpConn.close();
    }


    /**
     * Sends the request over the HTTP connection.
     *
     * @return 0 Send Success; others send failure
     */
    private int SocketSend(String buf, int timeout) throws IOException {

        if(isTimeout()){
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }
        httpConn.send(buf);

        return 0;
    }

    /**
     * Receives the HTTP response for the last request.
     *
     * @return 0 on success, &lt;0 on receive failure
     */
    private int SocketRecv(int timeout, boolean isLastPackage) throws IOException {
        int numberOfBytesRead = 0;
        byte[] myReadBuffer = new byte[1024];
        StringBuilder myCompleteMessage = new StringBuilder();
        int retryCount = 0;
        do {

            getTimerTick();
            while (!recvTimeout(isLastPackage)) {
                if (recvTimeout(isLastPackage)) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -1;
                }

                if(1 == cancelFlag){
                    StringBuffer sendBuf = new StringBuffer();
                    packCancelCommand(sendBuf);
                    httpConn.send(sendBuf.toString());
                    cancelFlag = 2;
                }

                try {
                    if (!httpConn.ready()){
                        Thread.sleep(200);
                    }else{
                        break;
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            try {
                do {
                    if(recvTimeout(isLastPackage)){
                        throw new SocketTimeoutException();
                    }

                    numberOfBytesRead = httpConn.receive(myReadBuffer, 0, myReadBuffer.length);
                    if (numberOfBytesRead > 0)
                        myCompleteMessage.append(new String(myReadBuffer, 0, numberOfBytesRead, "iso-8859-1"));
                    Thread.sleep(40);

                } while (httpConn.ready() || !isPacketComplete(myCompleteMessage));
            } catch (Exception e) {
                Log.exceptionLog(e);
                return (e instanceof SocketTimeoutException) ? -1 : -3;
            }

            StringBuilder tempStringBuilder = myCompleteMessage;

            LogStaticWrapper.getLog().v(Log.convert2Hex(tempStringBuilder.toString(), 1));

            if (tempStringBuilder.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            int start = tempStringBuilder.indexOf(" ");
            if (start <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            if (!tempStringBuilder.substring(start + 1, start + 4).equals("200")) {
                transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            start = tempStringBuilder.lastIndexOf(HTTP_SPLIT);
            tempStringBuilder = new StringBuilder(tempStringBuilder.substring(start + 4));
            String resp = tempStringBuilder.substring(3, tempStringBuilder.length() - 2);
            String[] items = resp.split(String.valueOf((char) 28));
            /*
             * An A35 response is a status report: record it and keep waiting for the final response.
             */
            if ("A35".equals(items[0])) {
                try {
                    reportedStatus = Integer.parseInt(items[4]);
                    hasReportedStatus = true;
                } catch (NumberFormatException e) {
                    Log.exceptionLog(e);
                }
                response = "";
                myCompleteMessage.setLength(0);
            } else {
                response = resp;
                addResponse(tempStringBuilder.toString());
                return 0;
            }
        } while (++retryCount < 6);

        return -3;
    }

    private boolean recvTimeout(boolean isLastPack){
        if(isLastPack){
            return isTimeoutForLastPackage();
        }
        return isTimeout();
    }

    private static boolean isPacketComplete(StringBuilder myCompleteMessage) {
        try {
            String poslinkRequest = myCompleteMessage.substring(myCompleteMessage.indexOf(HTTP_SPLIT));
            String substring = poslinkRequest.substring(0, poslinkRequest.length()-1);
            if (substring.contains("\u0002") && substring.lastIndexOf("\u0003") == substring.length()-1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
