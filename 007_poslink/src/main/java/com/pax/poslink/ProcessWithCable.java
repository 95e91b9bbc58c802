package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ProcessWithCable extends ProcessBase {

    public static final int TIMEOUT_WRITE = 5000;
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_S = 800;
    public static final int TIMEOUT_PORTTXPOOLCHECK = 5;
    public static final String CMD_A_09 = "A09";
    public static final int TIMEOUT_ERROR = -2;

    private INormalConnection connection;
    private Proxy proxy;

    private String lastFrame;

    public ProcessWithCable(INormalConnection connection) {
        this.connection = connection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        int openResult = connection.open();
        if (isErrorCode(openResult)) {
            if (-9 == openResult) {
                transResult.Msg = "Loaded Multiple External UART Jar";
            } else if (-10 == openResult) {
                transResult.Msg = "Machine not support UART";
            } else {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
            }
            this.getLog().v("Connect Error");
            transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            return transResult;
        }
        this.getLog().v("USB Open success");

        InputStream inputStream = null;
        File image = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String packedRequestStr;
                String request = requestsList.get(i);

                String[] params = request.split(",");

                if ("A18".equals(params[0])) {//a18 upload
                    if (params.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        this.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (null == image) {
                        image = new File(params[1]);
                    }
                    if (null == inputStream) {
                        inputStream = new FileInputStream(image);
                    }


                    String last = "";
                    if (i == requestsList.size() - 1) //lastest
                    {
                        last = last + "0";
                    } else {
                        last = last + "1"; //not the lastest
                    }
                    packedRequestStr = buildPacket(i, params, inputStream, last);
                    if (packedRequestStr == null) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                } else {
                    packedRequestStr = request;
                }

                try {
                    hasReportedStatus = false;
                    response = "";
                    setTimerTick(0);

                    boolean isCloudRequest = "1".equals(packedRequestStr.substring(1, 2));

                    //transaction timeout check
                    if (isTransTimeout()) {
                        return transResult;
                    }

                    // send the data to POS
                    if (isErrorCode(sendData(packedRequestStr))) {
                        getLog().v("Process Trans Send Error");
                        return transResult;
                    }
                    if (isCloudRequest) {
                        cancelFlag = 0;
                        continue;
                    }

                    //transaction timeout check
                    if (isTransTimeout()) {
                        return transResult;
                    }

                    StringBuilder responseBuilder = new StringBuilder();
                    int ret = receiveResponse(responseBuilder, i == requestsList.size() - 1);

                    //revert to string
                    response = responseBuilder.toString();
                    if (ret < 0) {
                        if (ret == -2) {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                        } else if (ret == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (ret == -4) {
                            transResult.Msg = "RECV EOT ERROR";
                        } else if (ret == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else if (ret != -5) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().e(transResult.Msg + ret);
                        return transResult;
                    }
                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (!NumberParser.isEmpty(lastFrame) && (!filterAndAddResponse(lastFrame))) {
                        getLog().e(transResult.Msg + ret);
                        return transResult;
                    }
                    //check process need abort this transaction?
                    if (checkNeedAbort(response)) {
                        break;
                    }

                    cancelFlag = 0;

                } catch (Exception e) {
                    Log.exceptionLog(e);
                    transResult.Msg = "PACK ERROR ";
                    getLog().v(transResult.Msg);
                    return transResult;
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            getLog().v(transResult.Msg);
            return transResult;
        } finally {

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.exceptionLog(ex);
                }
            }

        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    private int sendData(String data) throws UnsupportedEncodingException {
        //send packets to POS
        if (data.length() > 6000) {
            connection.reset();
            int num = data.length() / 6000;
            if (data.length() % 6000 != 0) {
                num++;
            }
            int c;
            for (c = 0; c < 3; c++) {
                int dataPos = 0;
                for (int ii = 0; ii < num; ii++) {
                    String tempData;
                    if (ii == num - 1) {
                        tempData = data.substring(dataPos);
                    } else {
                        tempData = data.substring(dataPos, dataPos + 6000);
                    }

                    if (isTimeout()) {
                        getLog().v(transResult.Msg);
                        return -1;
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {

                        int loop = 0;
                        boolean check = connection.portTxPoolCheck();
                        while (!check) {
                            if (loop > 1000) {
                                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                                getLog().v(transResult.Msg);
                                return -2;
                            }
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loop++;
                            check = connection.portTxPoolCheck();
                        }
                    }

                    int ret = connection.syncWrite(tempData, TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        getLog().v(transResult.Msg);
                        return -2;
                    }

                    dataPos += 6000;
                }
                getLog().v(Log.convert2Hex(data, 0));

                //resend the whole data until an ACK is received, at most 3 times
                Integer rst;
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    rst = readAck();
                } else {
                    rst = waitForAck(4000);
                }
                if (rst != null) {
                    return rst;
                }
            }
            if (c == 3) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                getLog().v(transResult.Msg);
                return -3;
            }
        } else {
            int ret = sendAndWaitAck(data);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }


    private Integer readAck() {
        final int LEN_ACK = 16;

        byte[] ack = new byte[LEN_ACK];

        long waitTimeStart = System.currentTimeMillis();
        int ret;

        do {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }

            ret = connection.syncRead(ack, LEN_ACK, 1000);
        } while (ret != LEN_ACK && !isTimeout(waitTimeStart, 4000));

        getLog().v(Log.convert2Hex(ack, 0, LEN_ACK, 1));
        if (ack[LEN_ACK - 1] == 6) {
            return 0;
        }
        return null;
    }

    //return ack received flag for called
    private Integer waitForAck(int timeoutMills) throws UnsupportedEncodingException {
        int len = 0;
        byte[] data = new byte[5120];
        byte[] ack = new byte[2];

        long waitTimeStart = System.currentTimeMillis();
        boolean ackFlag = false;
        boolean shouldReceiveAck = true;
        int ret;

        do {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }

            ret = connection.syncRead(ack, 1, 1000);

            if (ret == 1) {
                if (shouldReceiveAck && ack[0] == 6) {
                    ackFlag = true;
                    break;
                } else {
                    if (len < data.length) {
                        data[len++] = ack[0];
                    } else {
                        len--;
                        break;
                    }
                    shouldReceiveAck = false;
                }
            }

            if (isTimeout(waitTimeStart, timeoutMills)) {
                break;
            }
        } while (true);

        String dataStr = "";
        if (!shouldReceiveAck) {
            dataStr = new String(data, 0, len, "iso-8859-1");
        }
        getLog().v((Log.convert2Hex(ackFlag ? new String(ack, 0, 1, "iso-8859-1") : dataStr, 1)));

        if (ackFlag) {
            return 0;
        }
        return null;
    }

    private int sendAndWaitAck(String data) throws UnsupportedEncodingException {

        int ret;
        for (int c = 0; c < 1; c++) {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }

            connection.reset();
            ret = connection.syncWrite(data, TIMEOUT_WRITE);
            if (ret < 0) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + ret;
                getLog().v(transResult.Msg);
                return ret;
            }
            getLog().v(Log.convert2Hex(data, 0));

            Integer rst;
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                rst = readAck();
            } else {
                rst = waitForAck(8000);
            }
            if (rst != null) {
                return rst;
            }
        }
        transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
        return -1;
    }

    /**
     * receive response string
     *
     * @param strBuilder,        the response string buffer
     * @param isLastTransaction, whether the current request is the last one, which selects the last package timeout
     * @return 0 on success, a negative status code on error
     * @throws IOException
     */
    private int receiveResponse(StringBuilder strBuilder, boolean isLastTransaction) throws IOException {
        final int LIST_CAPACITY = 4096;
        final int MAX_READ_LEN = 100;

        String dataStr;
        boolean lastPackage = isLastTransaction;
        String split = String.valueOf('\u001c');

        boolean isTimeout = false;
        List<Byte> totalList;
        int nextReadSize;
        int len;
        byte[] onceReadData;

        int connectTime;
        for (int c = 0; c < 6; c++) { //retry max 5 times without receiving data

            if (checkTimeout(lastPackage)){
                transResult.Msg = "RECV EOT ERROR";
                getLog().v(transResult.Msg);
                return -4;
            }

            if (c == 5) {
                getLog().e("TIME OUT");
                return -1;
            }

            while (!checkTimeout(lastPackage)) {
                totalList = new ArrayList<>(LIST_CAPACITY);
                nextReadSize = 1;

                do {
                    //transaction timeout check
                    isTimeout = checkTimeout(lastPackage);
                    if (isTimeout) {
                        getLog().e("TIME OUT");
                        return -1;
                    }

                    if (1 == cancelFlag && totalList.size() == 0) //set when cancel Trans cmd is sent
                    {
                        StringBuffer cancelBuf = new StringBuffer();
                        packCancelCommand(cancelBuf);

                        connection.reset();
                        if (connection.syncWrite(cancelBuf.toString(), TIMEOUT_WRITE) < 0) {
                            transResult.Msg = "SEND CANCEL CMD ERROR";
                            getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2; //set 2 make sure only send 1 cancel tran cmd
                        getLog().v(Log.convert2Hex(cancelBuf.toString(), 0));
                    }

                    onceReadData = new byte[nextReadSize];
                    connectTime = computeTimeout(nextReadSize);
                    len = connection.syncRead(onceReadData, nextReadSize, connectTime);

                    if (len > 0) {
                        ArrayUtil.addByteArray(totalList, onceReadData, 0, len);
                        nextReadSize = Math.min(nextReadSize << 1, MAX_READ_LEN);
                    } else if (len == -1) {
                        return -3;
                    }

                } while (!isCompleteFrame(totalList));

                if (totalList.size() == 0) {
                    connection.reset();
                    String nak = String.valueOf('\u0015');
                    connection.syncWrite(nak, TIMEOUT_WRITE);
                    break;
                }

                // For PJ protocol, one EOT frame after last Package EOT frame
                // For legacy protocol, only one EOT frame after all package
                if (isEotFrame(totalList)) {
                    getLog().v(Log.convert2Hex(
                            ArrayUtil.byteListToArray(totalList), 0, totalList.size(), 1));
                    if (strBuilder.length() == 0) {
                        return -2;
                    } else {
                        return 0;
                    }
                }

                dataStr = new String(ArrayUtil.byteListToArray(totalList), "iso-8859-1");
                getLog().v(Log.convert2Hex(dataStr, 1));

                if (POSLinkCommon.checkLrc(totalList)) {

                    if (dataStr.length() > 5 && dataStr.substring(3, 6).contentEquals("A35")) {
                        String[] body = dataStr.substring(3, dataStr.length() - 2).split(split);
                        if (!body[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(body[4]);
                            hasReportedStatus = true;
                            if (reportStatusListener != null) {
                                reportStatusListener.onReportStatus(reportedStatus);
                            }

                            // a status report does not count as a retry
                            c--;
                            continue;
                        }
                    }

                    if (dataStr.startsWith("\u0002")) {
                        if (dataStr.length() > 5 && dataStr.substring(3, 6).contentEquals("P00") == false) {
                            addResponse(dataStr);
                        }

                        lastFrame = dataStr;
                        if (dataStr.substring(1).startsWith("PJ")) {//For PJ
                            dataStr = dataStr.substring(1);
                        } else {
                            dataStr = dataStr.substring(3);
                        }

                        if (dataStr.charAt(dataStr.length() - 2) == '\u0003') {
                            dataStr = dataStr.substring(0, dataStr.length() - 2);//remove ETX LRC
                        }

                    }
                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        String reqNum = dataStr.substring(11, 14);
                        sendPjAck(reqNum);
                        strBuilder.append(dataStr.substring(15, dataStr.length() - 1));
                        if (!lastPackage) {
                            return 0;
                        }
                    } else {
                        strBuilder.append(dataStr);
                        sendAck();
                    }

                } else { //lrc error

                    transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                    getLog().v(transResult.Msg);
                    connection.reset();
                    String nak = String.valueOf('\u0015');
                    connection.syncWrite(nak, TIMEOUT_WRITE);
                    break;
                }
            }
        }
        return 0;
    }

    private boolean checkTimeout(boolean lastPackage) {
        if (lastPackage) {
            return isTimeoutForLastPackage();
        }
        return isTimeout();
    }

    private boolean isTransTimeout() {
        //POSLINK transaction time out return
        if (isTimeout()) {
            getLog().v("Process Trans time out");
            return true;
        }
        return false;
    }

    private static boolean isErrorCode(int one) {
        return one < 0;
    }

    private boolean isCompleteFrame(List<Byte> totalList) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isCompletePjFrame(totalList);
            } else {
                return isCompleteLegacyFrame(totalList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isEotFrame(List<Byte> totalList) {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            if (totalList.size() >= 16) {
                return totalList.get(15).byteValue() == 4;
            }
        }
        return totalList.get(0).byteValue() == 4;
    }

    // STX ... ETX + [LRC]
    private boolean isCompleteLegacyFrame(List<Byte> totalList) {
        if (totalList.size() == 0) {
            return false;
        }
        List<Byte> tempList;

        //if special frame: EOT
        if (totalList.contains((byte) 4)) {
            if (totalList.size() == 1) {
                return true;
            }
        }

        //if not EOT frame
        tempList = totalList.subList(0, totalList.size() - 1); //without LRC
        if (tempList.contains((byte) 2) == false || tempList.lastIndexOf((byte) 3) != tempList.size() - 1) { //not STX start or ETX end
            return false;
        }

        return true;
    }


    // For PJ
    // An EOT frame is 16 bytes long; other frames carry their lengths after "PJ"
    private boolean isCompletePjFrame(List<Byte> totalList) throws UnsupportedEncodingException {
        if (totalList.size()==0){
            return false;
        }
        List<Byte> tempList;
        String dataStr = new String(ArrayUtil.byteListToArray(totalList), "iso-8859-1");

        if (totalList.contains((byte) 4)) {
            if (totalList.size() == 16) {
                return true;
            }
        }

        //if not EOT frame
        tempList = totalList.subList(0, totalList.size() - 1); //without LRC
        dataStr = dataStr.substring(1);
        int start = dataStr.indexOf("PJ");
        if (!dataStr.startsWith("PJ") || dataStr.length() <= 15) { //not PJ start
            return false;
        }
        int len = Integer.parseInt(dataStr.substring(start + 2, start + 2 + 3));
        int dataLen = Integer.parseInt(dataStr.substring(start + 5, start + 5 + 6));
        int validFrameLen = len + dataLen;
        if (tempList.contains((byte) 2) == false || totalList.size() != validFrameLen + 2) {
            return false;
        }
        return true;
    }

    // read timeout per chunk, depending on the number of bytes requested
    public static int computeTimeout(int currentBytesNum) {
        return 25 / (int) (double) ((133 - currentBytesNum) / 33);
    }

    private interface ResponseListener {
        void onSuccess(String newResponse);
    }

    private boolean filterAndAddResponse(String frame) {
        return filterResponse(frame, new ResponseListener() {
            @Override
            public void onSuccess(String newResponse) {
                if (!NumberParser.isEmpty(newResponse)) {
                    ProcessWithCable.this.addResponse(newResponse);
                }
            }
        });
    }

    protected boolean filterResponse(String newResponse, ResponseListener listener) {
        if (newResponse.substring(3, 6).equals("P00") && proxy != null) {
            if (newResponse.startsWith("\u0002")) {
                newResponse = newResponse.substring(3, newResponse.length());
                if (newResponse.charAt(newResponse.length() - 2) == '\u0003') {
                    newResponse = newResponse.substring(0, newResponse.length() - 2);
                }
            }
            String proxyResponse = proxy.proxyProcess(newResponse);
            if (proxyResponse.equals("HOST_CONNECT_ERROR") || proxyResponse.equals("POS_CONNECT_ERROR")) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = "POSLINK PROXY ERROR: PROXY " + proxyResponse;
                return false;
            }
            listener.onSuccess(proxyResponse);
        }

        listener.onSuccess("");
        return true;
    }

    private String buildPacket(final int i, final String params[], final InputStream inputStream, final String lastPackage) throws IOException {
        String out;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String reqNum = ManageRequestPacker.readData(inputStream, PJ_DATA_SIZE);
            String packID = String.valueOf(i * PJ_DATA_SIZE);
            String requestStr = ManageRequestPacker.packPjRequest(params[2], packID, lastPackage, reqNum);
            if (NumberParser.isEmpty(requestStr)) {
                return null;
            }
            out = ManageRequestPacker.packPjFrame(requestStr, i, lastPackage, true);
        } else {
            String tempData = ManageRequestPacker.readData(inputStream, 3000);
            out = ManageRequestPacker.packRequest(i, tempData, lastPackage, params[2]);
        }
        return out;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    void sendAck() {
        connection.reset();
        String ack = String.valueOf('\u0006');
        connection.syncWrite(ack, TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex(ack, 0));
    }

    void sendPjAck(String reqNument) {
        connection.reset();
        String ack = "PJ" +
                "01" +
                "50" +
                "00001"+
                reqNument +
                "0" +
                "\u0006";
        connection.syncWrite(ack, TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex(ack, 0));
    }

    @Override
    protected void addResponse(String newResponse) {
        super.addResponse(newResponse);
    }

}
