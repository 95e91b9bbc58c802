package com.pax.poslink;

import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket process
 */
class PosLinkSocketProcess extends ProcessBase {

    private IConnection connection;

    protected PosLinkSocketProcess() {

    }

    public PosLinkSocketProcess(IConnection conn) {

        this.connection = conn;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        String message = requestsList.get(0);
        String ctrl = message.substring(1, 2);
        String[] splits = message.split(",");
        boolean isCtrl = false;
        if (("1".equals(ctrl) || "0".equals(ctrl)) && !"A18".equals(splits[0])) {
            isCtrl = true;
        }
        boolean isPjFile = protocolType == ProtocolType.PROTOCOL_TYPE_PJ;
        if (isPjFile) {
            return sendPjFileRequests();
        }
        if (isCtrl) {
            return sendRequests();
        }
        return sendFileRequests();
    }

    private ProcessTransResult sendFileRequests() throws Exception {
        File file = null;
        InputStream fis = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String requestMessage = requestsList.get(i);
                String[] splits = requestMessage.split(",");
                if ("A18".equals(splits[0])) {
                    if (splits.length < 4) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);

                        return transResult;
                    }
                    if (file == null) {
                        file = new File(splits[1]);
                    }

                    if (fis == null) {
                        fis = new FileInputStream(file);
                    }
                    int len = PaxStringUtil.parseInt(splits[3]);
                    String data = ManageRequestPacker.readBase64Chunk(fis, len);
                    String resetFlag = "";
                    if (i == (requestsList.size() - 1)) {//last packet
                        resetFlag += "0";
                    } else {
                        resetFlag += "1";
                    }
                    requestMessage = ManageRequestPacker.buildFileChunkFrame(i, data, resetFlag, splits[2]);
                }

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);//init TimerTick
                if (!connect()) {
                    return transResult;
                }

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                int intRet = sendAndWaitAck(requestMessage);

                if (intRet < 0) {
                    LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                    return transResult;
                }

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                intRet = receiveResponse(timeOut, i == (requestsList.size() - 1));
                if (intRet < 0) {
                    if (intRet == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (intRet == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (intRet == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (intRet == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                    return transResult;
                } else if (response.length() < 15) {
                    // return length less than 15, response is invalid
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                } else {

                    try {
                        Thread.sleep(50);
                        connection.close();
                    } catch (IOException e) {
                        LogStaticWrapper.getLog().debugExceptionPrint(e);
                    }

                    if (checkNeedAbort(response)) {
                        break;
                    } else {
                        cancelFlag = 0;
                    }
                }
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    private ProcessTransResult sendRequests() throws Exception {
        if (!connect()) {
            return transResult;
        }
        for (int i = 0; i < requestsList.size(); i++) {
            hasReportedStatus = false;
            response = "";
            setTimerTick(0);//init TimerTick

            boolean immedAck = "0".equals(requestsList.get(i).substring(1, 2));

            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
            int intRet = sendAndWaitAck(requestsList.get(i));

            if (intRet < 0) {
                LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                return transResult;
            }

            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
            // only requests flagged "0" wait for a response
            if (immedAck) {
                intRet = receiveResponse(timeOut, i == (requestsList.size() - 1));
                if (intRet < 0) {
                    if (intRet == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (intRet == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (intRet == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (intRet == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                    return transResult;
                }
                // return length less than 15, response is invalid
                else if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                if (checkNeedAbort(response)) {
                    break;
                } else {
                    cancelFlag = 0;
                }
            }
        }

        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    // Sends a file in chunks using the PJ protocol
    private ProcessTransResult sendPjFileRequests() throws Exception {
        if (!connect()) {
            return transResult;
        }
        File file = null;
        InputStream fis = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String[] splits = requestsList.get(i).split(",");
                if (splits.length < 3) {
                    transResult.Msg = "PACK ERROR ";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return transResult;
                }
                if (file == null) {
                    file = new File(splits[1]);
                }
                if (fis == null) {
                    fis = new FileInputStream(file);
                }

                String data = ManageRequestPacker.readBase64Chunk(fis, PJ_DATA_SIZE);
                String resetFlag = "";
                String pageIndex = "0";
                if (i == (requestsList.size() - 1)) {//last packet
                    resetFlag += "0";
                } else {
                    resetFlag += "1";
                }
                pageIndex = String.valueOf(i * PJ_DATA_SIZE);
                String json = ManageRequestPacker.buildUploadResourceJson(splits[2], pageIndex, resetFlag, data);

                if (PaxStringUtil.isEmpty(json)) {
                    transResult.Msg = "PACK ERROR ";
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                String requestMessage = ManageRequestPacker.buildPjHeader(json, i, resetFlag, false);


                hasReportedStatus = false;
                response = "";
                setTimerTick(0);//init TimerTick

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                int intRet = sendAndWaitAck(requestMessage);

                if (intRet < 0) {
                    LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                    return transResult;
                }

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                intRet = receiveResponse(timeOut, i == (requestsList.size() - 1));
                if (intRet < 0) {
                    if (intRet == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (intRet == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (intRet == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (intRet == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg + intRet);
                    return transResult;
                } else if (response.length() < 15) {
                    // return length less than 15, response is invalid
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                } else {
                    cancelFlag = 0;
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "READ ERROR";
            LogStaticWrapper.getLog().e(transResult.Msg);
            return transResult;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private boolean connect() {
        int intRet = connection.connect();
        if (intRet < 0) {
            if (intRet == -1) {
                transResult.Msg = "CONNECT ERROR";
            } else if (intRet == -3) {
                transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
            } else {
                transResult.Msg = "CONNECT ERROR";
            }
            LogStaticWrapper.getLog().e(transResult.Msg);
            return false;
        }

        return true;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    private int sendAndWaitAck(String request) throws IOException {
        // step 1: send data
        if (isTimeout()) {
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }
        connection.send(request);
        // step 2: wait for ack
        Integer ret;
        // Wait for PJ protocol ACK
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            ret = waitPjAck();
        } else {
            ret = waitAck();
        }
        if (ret != null) {
            return ret;
        } else {
            transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
            return -1;
        }
    }

    private Integer waitPjAck() throws UnsupportedEncodingException {
        byte[] recvBytes = new byte[16];
        boolean hasData = false;
        int curTimerTick = getTimerTick();
        while ((getTimerTick() - curTimerTick) < 90) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -1;
            }
            if (connection.ready()) {
                connection.receive(recvBytes, 0, 16);
                hasData = true;
                break;
            }

        }
        // 6=ACK
        if (recvBytes[15] == 6) {
            return 0;
        }
        return null;
    }

    private Integer waitAck() throws UnsupportedEncodingException {
        byte[] recvBytes = new byte[2];
        recvBytes[0] = 0;
        boolean hasData = false;
        int curTimerTick = getTimerTick();
        while ((getTimerTick() - curTimerTick) < 90) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -1;
            }
            if (connection.ready()) {
                connection.receive(recvBytes, 0, 1);
                hasData = true;
                break;
            }

        }
        String recv = "";
        if (hasData) {
            recv = new String(recvBytes, 0, 1, "iso-8859-1");
        }
        String debug = Log.convert2Hex(recv, 1);
        LogStaticWrapper.getLog().v(debug);

        // 6=ACK
        if (recvBytes[0] == 6) {
            return 0;
        }
        return null;
    }

    private int receiveResponse(int time, boolean isLastPackage) throws IOException {
        // 2=STX
        // 6=ACK
        // 3=ETX
        // 4=EOT
        // 0x15=NAK
        int recvBuffSize = 4096;
        int recvRetryTime = 6;
        boolean recvCompete = false;
        String messageSeperator = "" + (char) 0x1C;
        for (int m = 0; m < recvRetryTime; m++) {
            while (!checkTimeout(isLastPackage)) {
                if (checkTimeout(isLastPackage)) {
                    if (recvCompete) {
                        return 0;
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -1;
                }

                if (1 == cancelFlag) {
                    StringBuffer cancelOrder = new StringBuffer();
                    packCancelCommand(cancelOrder);
                    connection.send(cancelOrder.toString());
                    cancelFlag = 2;
                }

                try {
                    boolean hasData = connection.ready();
                    if (hasData) {
                        break;
                    }
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            if (m == recvRetryTime - 1) {
                LogStaticWrapper.getLog().e("TIME OUT");
                return -1;
            }
            StringBuilder receiveFilter = new StringBuilder();
            while (true) {
                if (!checkTimeout(isLastPackage)) {
                    List<Byte> list = new ArrayList<>(recvBuffSize);
                    receiveBytes(list, isLastPackage);

                    if (list.size() == 0) {//receive nothing
                        connection.reset();
                        connection.send(String.valueOf('\u0015'));
                        response = "";

                        return -3;
                    }
                    // EOT received instead of a response
                    if (list.get(0).byteValue() == 4 ||
                            (list.size() > 15 && list.get(15).byteValue() == 4)) {
                        LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(list), 0, list.size(), 1));
                        return recvCompete ? 0 : -2;
                    }

                    // If more than one STX arrived, cut the data off at the last STX
                    Byte[] arr = new Byte[list.size() - 1];
                    List<Byte> p = list.subList(0, list.size() - 1);
                    arr = p.toArray(arr);
                    int num = ArrayUtil.countOccurrences(arr, (byte) 2);
                    if (num >= 2) {
                        int lastIndex = list.lastIndexOf((byte) 2);
                        list = list.subList(0, lastIndex);
                    }

                    byte[] recvBytes = ArrayUtil.byteListToArray(list);
                    String recv = new String(recvBytes, "iso-8859-1");
                    LogStaticWrapper.getLog().v(Log.convert2Hex(recv, 1));

                    if (!POSLinkCommon.checkLrc(list)) {
                        if (protocolType == ProtocolType.PROTOCOL_TYPE_OLD) {
                            connection.reset();
                            connection.send(String.valueOf('\u0015'));
                            transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                            LogStaticWrapper.getLog().e("ProcessTransResult Msg: " + transResult.Msg);

                            LogStaticWrapper.getLog().e("check lrc error,socket send NAK");
                            break;
                        }
                    }


                    if (recv.length() > 5 && recv.substring(3, 6).contentEquals("A35")) {
                        String[] recv_datas = recv.substring(3, recv.length() - 2).split(messageSeperator);
                        if (!recv_datas[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(recv_datas[4]);
                            hasReportedStatus = true;
                            if (reportStatusListener != null) {
                                reportStatusListener.onReportStatus(reportedStatus);
                            }

                            m--;
                            recvCompete = false;
                            break;
                        }
                    }
                    String ctrl = recv.substring(1, 2);
                    addResponse(recv);
                    //remove STX ETX
                    if (recv.startsWith("\u0002")) {
                        recv = recv.substring(3);
                        if (recv.charAt(recv.length() - 2) == '\u0003') {//check if character is ETX
                            recv = recv.substring(0, recv.length() - 2);
                        }
                        receiveFilter.append(recv);
                    } else {
                        receiveFilter.append(recv);
                    }
                    recvCompete = true;

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        String pjAck = "PJ015000001" + recv.substring(11, 14) + "0" + "\u0006";
                        sendQuietly(pjAck);

                        response = response + recv.substring(15);
                        return 0;
                    }
                    if (!"0".equals(ctrl)) {
                        String ackStr = String.valueOf('\u0006');
                        connection.send(ackStr);
                        continue;
                    }
                    sendQuietly(String.valueOf('\u0006'));
                }
                String recv = receiveFilter.toString();
                if (!recv.startsWith("\u0002")) {
                    if (!recv.isEmpty() && recv.charAt(recv.length() - 2) == '\u0003') {//check if character is ETX
                        response = response + recv.substring(0, recv.length() - 2);
                        sendQuietly(String.valueOf('\u0006'));
                        String strLog = Log.convert2Hex(String.valueOf('\u0006'), 0);
                        LogStaticWrapper.getLog().v(strLog);
                        return 0;
                    }
                    response = response + recv;
                    return 0;
                }
                response = recv.substring(3);
                if (response.charAt(response.length() - 2) == '\u0003') {//check if character is ETX
                    response = response.substring(0, response.length() - 2);
                    sendQuietly(String.valueOf('\u0006'));
                    return 0;
                }
                // received message is not a full frame, need to receive again
                break;
            }
        }

        response = "";
        return -3;
    }

    private boolean checkTimeout(boolean isLastPackage) {
        return isLastPackage ? isTimeoutForLastPackage() : isTimeout();
    }

    private void sendQuietly(String content) {
        try {
            connection.send(content);
        } catch (Exception e) {

        }
    }

    private void receiveBytes(List<Byte> receiveList, boolean isLastPackage) {
        byte[] temp = new byte[4096];
        try {
            do {
                if (checkTimeout(isLastPackage)) {
                    throw new SocketTimeoutException();
                }
                int res = connection.receive(temp, 0, temp.length);
                if (res > 0) {
                    ArrayUtil.addByteArray(receiveList, temp, 0, res);
                }

                Thread.sleep(20);
            } while (connection.ready() || !isFrameComplete(receiveList));
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    private boolean isFrameComplete(List<Byte> dataList) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isPjFrameComplete(dataList);
            } else {
                return isLegacyFrameComplete(dataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    private boolean isLegacyFrameComplete(List<Byte> dataList) {
        try {
            if (dataList.contains((byte) 4) && dataList.size() == 1) {
                return true;
            }
            List<Byte> lrcList = dataList.subList(0, dataList.size() - 1);
            if (lrcList.contains((byte) 2) && lrcList.lastIndexOf(Byte.valueOf((byte) 3)) == (lrcList.size() - 1)) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isPjFrameComplete(List<Byte> dataList) {
        try {
            if (dataList.size() == 0) {
                return false;
            }
            String dataStr = new String(ArrayUtil.byteListToArray(dataList), "iso-8859-1");
            if (dataList.contains((byte) 4) && dataList.size() == 16) {
                return true;
            }
            int packIndex = dataStr.indexOf("PJ");
            if (dataStr.startsWith("PJ") && dataStr.length() > 15) {
                int revSize = Integer.parseInt(dataStr.substring(packIndex + 2, packIndex + 5));
                int actualSize = Integer.parseInt(dataStr.substring(packIndex + 5, packIndex + 11));
                int size = revSize + actualSize;
                if (dataList.size() == size) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
