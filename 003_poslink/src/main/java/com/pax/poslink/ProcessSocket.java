package com.pax.poslink;

import com.pax.poslink.internal.PaxStringUtil;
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

class ProcessSocket extends ProcessBase {
    private static final int RECV_ERROR_RECV_MSG_TIMEOUT = -3;
    private static final int RECV_ERROR_SESSION_END = -2;
    private static final int TOTAL_TIME_OUT = -1;
    private static final int RECV_ERROR_RECV_EOT_ERROR = -4;
    public static final String PROCESS_TRANS_RESULT_MSG = "ProcessTransResult Msg: ";

    private IConnection tcpConnection;

    protected ProcessSocket() {
    }

    public ProcessSocket(IConnection connection) {
        tcpConnection = connection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        String request = requestsList.get(0);
        // check whether the request supports subcontracting or not
        String tempStr = request.substring(1, 2);
        String[] aryTagVal = request.split(",");
        boolean canSubcontracting = ("1".equals(tempStr) || "0".equals(tempStr)) && !"A18".equals(aryTagVal[0]);
        boolean isPJ = protocolType == ProtocolType.PROTOCOL_TYPE_PJ;
        if (isPJ) {
            return pjProcess();
        } else if (canSubcontracting) {
            return subcontractingProcess();
        } else {
            return traditionalProcess();
        }
    }

    private ProcessTransResult traditionalProcess() throws Exception {
        int iRet = TOTAL_TIME_OUT;
        File file = null;
        InputStream isUpdate = null;
        try {
            // send request.
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] aryTagVal = request.split(",");
                if ("A18".equals(aryTagVal[0])) {
                    if (aryTagVal.length < 4) {
                        transResult.Msg =  "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(aryTagVal[1]);
                    }
                    if (isUpdate == null) {
                        isUpdate = new FileInputStream(file);
                    }
                    String strPackBuf = ManagePacker.encodeFileStr(isUpdate, PaxStringUtil.parseInt(aryTagVal[3]));
                    String tempFlag = "";
                    if (i != requestsList.size() - 1) {
                        tempFlag = tempFlag + "1";
                    } else {
                        tempFlag = tempFlag + "0";
                    }
                    request = ManagePacker.packageUpdateResource(i, strPackBuf, tempFlag, aryTagVal[2]);
                }

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                if (!SocketConnect()) {
                    return transResult;
                }
                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketSend(request);
                if (iRet < 0) {
                    LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));

                if (iRet < 0) {
                    // 接收错误
                    if (iRet == RECV_ERROR_SESSION_END) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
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

                if (response.length() < 15) {
                    if (!("TIME OUT".equals(transResult.Code.toString()))) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                try {
                    Thread.sleep(50);
                    tcpConnection.close();
                } catch (IOException e) {
                    LogStaticWrapper.getLog().debugExceptionPrint(e);
                }
                if (checkNeedAbort(response))
                    break;
                else
                    cancelFlag = 0;
            }

        } catch (Exception e) {// 打包异常
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (isUpdate != null) {
                try {
                    isUpdate.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private ProcessTransResult subcontractingProcess() throws Exception {
        int iRet = TOTAL_TIME_OUT;

        if (!SocketConnect()) {
            return transResult;
        }

        // send request.
        for (int i = 0; i < requestsList.size(); i++) {
            hasReportedStatus = false;
            response = "";
            setTimerTick(0);

            String tempStr = requestsList.get(i).substring(1, 2);
            boolean isFinalMsg = "0".equals(tempStr);
            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }

            iRet = SocketSend(requestsList.get(i));
            if (iRet < 0) {
                LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                return transResult;
            }

            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }

            if (isFinalMsg) {
                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));
                if (iRet < 0) {
                    // 接收错误
                    if (iRet == RECV_ERROR_SESSION_END) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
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

                if (response.length() < 15) {
                    if (!("TIME OUT".equals(transResult.Code.toString()))) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                if (checkNeedAbort(response))
                    break;
            }
            cancelFlag = 0;
        }
        try {
            Thread.sleep(50);
            tcpConnection.close();
        } catch (IOException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private ProcessTransResult pjProcess() throws Exception {
        int iRet = TOTAL_TIME_OUT;

        if (!SocketConnect()) {
            return transResult;
        }

        File file = null;
        InputStream isUpdate = null;
        try {
            // send request.
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] aryTagVal = request.split(",");
                if (aryTagVal.length < 3) {
                    transResult.Msg = "PACK ERROR ";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return transResult;
                }

                if (file == null) {
                    file = new File(aryTagVal[1]);
                }
                if (isUpdate == null) {
                    isUpdate = new FileInputStream(file);
                }

                String strPackBuf = ManagePacker.encodeFileStr(isUpdate, PJ_DATA_SIZE);
                String tempFlag = "";
                String tempAddress = "0";
                if (i != requestsList.size() - 1) {
                    tempFlag = tempFlag + "1";
                } else {
                    tempFlag = tempFlag + "0";
                }
                tempAddress = String.valueOf(i * PJ_DATA_SIZE);
                String requestJson = ManagePacker.packUpdateResourceJson(aryTagVal[2], tempAddress, tempFlag, strPackBuf);

                if (PaxStringUtil.isEmpty(requestJson)) {
                    transResult.Msg = "PACK ERROR ";
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }
                request = ManagePacker.packPjFrame(requestJson, i, tempFlag, false);

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketSend(request);
                if (iRet < 0) {
                    LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (isTimeout()) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));

                if (iRet < 0) {
                    // 接收错误
                    if (iRet == RECV_ERROR_SESSION_END) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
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

                if (response.length() < 15) {
                    if (!("TIME OUT".equals(transResult.Code.toString()))) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return transResult;
                } else
                    cancelFlag = 0;

            }

        } catch (Exception e) {// 打包异常
            Log.exceptionLog(e);
            transResult.Msg = "READ ERROR";
            LogStaticWrapper.getLog().e(transResult.Msg);
            return transResult;
        } finally {
            if (isUpdate != null) {
                try {
                    isUpdate.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        try {
            Thread.sleep(50);
            tcpConnection.close();
        } catch (IOException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    private boolean SocketConnect() {
        int retConn = tcpConnection.connect();
        if (retConn < 0) {
            if (retConn == -1) {
                transResult.Msg = "CONNECT ERROR";
            } else if (retConn == -3) {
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
        tcpConnection.close();
    }

    private int SocketSend(String buf) throws IOException {
        // 链接成功后发送消息
        Integer ret;
        if (isTimeout()) {
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }

        tcpConnection.send(buf);
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            ret = recvAckPj();
        } else {
            ret = recvAck();
        }

        if (ret != null)
            return ret;

        transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
        return -1;
    }

    private Integer recvAckPj() throws UnsupportedEncodingException {
        // 接收.
        byte[] bRecv = new byte[16];
        boolean isRecv = false;
        int iStart = getTimerTick();
        while (getTimerTick() - iStart < 90) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -1;
            }
            if (tcpConnection.ready()) {
                tcpConnection.receive(bRecv, 0, 16);
                isRecv = true;
                break;
            }
        }

        // the 16th byte of the PJ reply carries the ACK
        if (bRecv[15] == 6)
            return 0;
        else
            return null;
    }

    private Integer recvAck() throws UnsupportedEncodingException {
        // 接收.
        byte[] bRecv = new byte[2];
        bRecv[0] = 0;
        boolean isRecv = false;
        int iStart = getTimerTick();
        while (getTimerTick() - iStart < 90) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -1;
            }
            if (tcpConnection.ready()) {
                tcpConnection.receive(bRecv, 0, 1);
                isRecv = true;
                break;
            }
        }

        String tempMsg = "";
        if (isRecv) {
            tempMsg = new String(bRecv, 0, 1, "iso-8859-1");//判断接收到单字节
        }
        LogStaticWrapper.getLog().v(Log.convert2Hex(tempMsg, 1));
        if (bRecv[0] == 6)
            return 0;
        else
            return null;
    }

    private int SocketRecv(int timeout, boolean isLastPackage) throws IOException {
        int buffSize = 4096;
        String myCompleteMessage = "";
        String sep = "";
        sep = sep + (char) 28;
        int receiveFlag = 0;

        for (int i = 0; i < 6; i++) {
            // Checks that there is something to read.
            while (!recvTimeout(isLastPackage)) {
                if (recvTimeout(isLastPackage)) {
                    if (receiveFlag == 1) {
                        return 0;
                    } else {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return -1;
                    }
                }
                if (1 == cancelFlag) {
                    StringBuffer strCancelCommand = new StringBuffer();
                    packCancelCommand(strCancelCommand);
                    tcpConnection.send(strCancelCommand.toString()); // send a cancel command to cancel current transaction.
                    cancelFlag = 2;
                }

                try {
                    if (!tcpConnection.ready()) {
                        // no any data is available.
                        Thread.sleep(200);// sleep it off
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);

                }
            }
            if (i == 5) {
                LogStaticWrapper.getLog().e("TIME OUT");
                return -1;

            }
            // Circles through the incoming buffer reading it as it goes.
            StringBuilder sRecvBuf = new StringBuilder();
            while (true) {
                if (!recvTimeout(isLastPackage)) {
                    List<Byte> byteBuffer = new ArrayList<>(buffSize);
                    recvData(byteBuffer, isLastPackage);
                    if (byteBuffer.size() == 0) {
                        tcpConnection.reset();
                        tcpConnection.send(String.valueOf('\u0015'));
                        response = "";
                        return RECV_ERROR_RECV_MSG_TIMEOUT;
                    }
                    if (byteBuffer.get(0) == 4 || (byteBuffer.size() > 15 && byteBuffer.get(15) == 4)) {
                        LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(byteBuffer), 0, byteBuffer.size(), 1));
                        if (receiveFlag == 1)
                            return 0;
                        else
                            return RECV_ERROR_SESSION_END;
                    }
                    if (ArrayUtil.countOccurrences(byteBuffer.subList(0, byteBuffer.size() - 1).toArray(new Byte[byteBuffer.size() - 1]), (byte) 2) >= 2) {
                        byteBuffer = byteBuffer.subList(0, byteBuffer.lastIndexOf((byte) 2));
                    }
                    myCompleteMessage = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
                    LogStaticWrapper.getLog().v(Log.convert2Hex(myCompleteMessage, 1));

                    if (!POSLinkCommon.checkLrc(byteBuffer) && protocolType == ProtocolType.PROTOCOL_TYPE_OLD) {
                        // send NAK if LRC ERROR
                        tcpConnection.reset();
                        tcpConnection.send(String.valueOf('\u0015'));
                        transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                        LogStaticWrapper.getLog().e(PROCESS_TRANS_RESULT_MSG + transResult.Msg);
                        LogStaticWrapper.getLog().e("check lrc error,socket send NAK");
                        break;
                    }

                    if (myCompleteMessage.length() > 5 && myCompleteMessage.substring(3, 6).contentEquals("A35")) {
                        int tempIndex = myCompleteMessage.length() - 2;
                        String vals[] = myCompleteMessage.substring(3, tempIndex).split(sep);
                        if (!vals[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(vals[4]);
                            hasReportedStatus = true;
                            i--;
                            receiveFlag = 0;
                            break;
                        }
                    }


                    String tempFlag = myCompleteMessage.substring(1, 2);

                    addResponse(myCompleteMessage);
                    if (myCompleteMessage.startsWith("\u0002")) {

                        myCompleteMessage = myCompleteMessage.substring(3);
                        if (myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\u0003') {
                            myCompleteMessage = myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                        }
                        sRecvBuf.append(myCompleteMessage);
                    } else {
                        sRecvBuf.append(myCompleteMessage);
                    }

                    receiveFlag = 1;

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        String headPJ = "PJ015000001" + myCompleteMessage.substring(11, 14);
                        String ack = headPJ + "0" + "\u0006";
                        sendACKWithOutException(ack);
                        myCompleteMessage = myCompleteMessage.substring(15);
                        response = response + myCompleteMessage;
                        return 0;
                    }
                    // not the last package, send ACK.
                    else if (!("0".equals(tempFlag))) {
                        tcpConnection.send(String.valueOf('\u0006'));
                        continue;
                    } else {
                        sendACKWithOutException(String.valueOf('\u0006'));
                    }
                }
                myCompleteMessage = sRecvBuf.toString();
                if (!myCompleteMessage.startsWith("\u0002"))
                {
                    if (!myCompleteMessage.isEmpty() && myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\u0003') {
                        response = response + myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                        sendACKWithOutException(String.valueOf('\u0006'));
                        LogStaticWrapper.getLog().v(Log.convert2Hex(String.valueOf('\u0006'), 0));

                        return 0;
                    } else {
                        response = response + myCompleteMessage;
                        return 0;
                    }

                } else {
                    response = myCompleteMessage.substring(3);
                    if (response.charAt(response.length() - 2) == '\u0003') {
                        response = response.substring(0, response.length() - 2);
                        sendACKWithOutException(String.valueOf('\u0006'));
                        return 0;
                    }
                    break;
                }
            }
        }

        response = "";
        return RECV_ERROR_RECV_MSG_TIMEOUT;
    }

    private boolean recvTimeout(boolean isLastPackage) {
        if (isLastPackage) {
            return isTimeoutForLastPackage();
        }
        return isTimeout();
    }

    private void sendACKWithOutException(String ack) {
        try {
            tcpConnection.send(ack);
        } catch (Exception ignored) {
        }
    }

    private void recvData(List<Byte> byteBuffer, boolean isLastPackage) {

        // Reads bytes until there are none left to read.
        int buffSize = 4096;
        byte[] myReadBuffer = new byte[buffSize];
        int numberOfBytesRead = 0;
        try {
            do {
                if (recvTimeout(isLastPackage)) {
                    throw new SocketTimeoutException();
                }
                // Read the buffer.
                numberOfBytesRead = tcpConnection.receive(myReadBuffer, 0, myReadBuffer.length);
                if (numberOfBytesRead > 0) {
                    ArrayUtil.addByteArray(byteBuffer, myReadBuffer, 0, numberOfBytesRead);
                }
                Thread.sleep(20);
            } while (tcpConnection.ready() || !isPacketComplete(byteBuffer));// More
            // data
            // waiting.
            // Keep
            // reading...
        } catch (Exception e) {
            // Most of the time this will be the socket timing out.
            Log.exceptionLog(e);
        }
    }

    private boolean isPacketComplete(List<Byte> byteBuffer) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isPjPacketComplete(byteBuffer);
            } else {
                return isLegacyPacketComplete(byteBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isLegacyPacketComplete(List<Byte> byteBuffer) {
        try {
            if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 1) {
                return true;
            }
            List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
            boolean contains = subList.contains((byte) 2);
            int lastIndexETX = subList.lastIndexOf((byte) 3);
            int requiredETX = subList.size() - 1;
            return contains && lastIndexETX == requiredETX;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isPjPacketComplete(List<Byte> byteBuffer) {
        try {
            if (byteBuffer.size() == 0) {
                return false;
            }
            String myCompleteMessage = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
            if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 16) {
                return true;
            }

            int index = myCompleteMessage.indexOf("PJ");
            if (myCompleteMessage.startsWith("PJ") && myCompleteMessage.length() > 15) {
                String sHeadLen = myCompleteMessage.substring(index + 2, index + 5);
                String sBodyLen = myCompleteMessage.substring(index + 5, index + 11);
                int nPjLen = Integer.parseInt(sHeadLen) + Integer.parseInt(sBodyLen);
                return byteBuffer.size() == nPjLen;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
