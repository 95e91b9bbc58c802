package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class ProcessSocket extends ProcessBase {

    private static final int TOTAL_TIME_OUT = -1;
    private static final int RECV_ERROR_SESSION_END = -2;
    private static final int RECV_ERROR_RECV_MSG_TIMEOUT = -3;
    private static final int RECV_ERROR_RECV_EOT_ERROR = -4;
    public static final String PROCESS_TRANS_RESULT_MSG = "ProcessTransResult Msg: ";
    private static final int RECV_TIME_OUT = 10000;

    private IConnection tcpConnection;

    protected ProcessSocket() {
        super();
    }

    public ProcessSocket(IConnection tcpConnection) {
        this.tcpConnection = tcpConnection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        String request = requestsList.get(0);
        String flag = request.substring(1, 2);
        String[] fields = request.split(",");
        boolean subcontracting = ("1".equals(flag) || "0".equals(flag))
                && !"A18".equals(fields[0]);

        boolean isPJ = protocolType == ProtocolType.PROTOCOL_TYPE_PJ;

        if (isPJ) {
            return pjProcess();
        } else if (subcontracting) {
            return subcontractingProcess();
        } else {
            return traditionalProcess();
        }
    }

    private ProcessTransResult traditionalProcess() throws Exception {
        int iRet = TOTAL_TIME_OUT;
        File file = null;
        InputStream in = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] fields = request.split(",");
                if ("A18".equals(fields[0])) {
                    if (fields.length < 4) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (file == null) {
                        file = new File(fields[1]);
                    }
                    if (in == null) {
                        in = new FileInputStream(file);
                    }
                    String data = ManagePacker.encodeFileStr(in, PaxStringUtil.parseInt(fields[4]));
                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag += "0";
                    } else {
                        flag += "1";
                    }
                    request = ManagePacker.packageUpdateResource(i, data, flag, fields[2], fields[3]);
                }
                hasReportedStatus = false;
                response = "";

                setTimerTick(0);
                if (!SocketConnect())
                    return transResult;

                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketSend(request);
                if (iRet < 0) {
                    getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));

                if (iRet < 0) {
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

                    getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    getLog().e(transResult.Msg);
                    return transResult;
                }

                try {
                    Thread.sleep(50);
                    tcpConnection.close();
                } catch (IOException e) {
                    getLog().debugExceptionPrint(e);
                }

                if (checkNeedAbort(response))
                    break;

                cancelFlag = 0;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            getLog().v(transResult.Msg);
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

    private ProcessTransResult subcontractingProcess() throws Exception
    {
        int iRet = TOTAL_TIME_OUT;

        if (!SocketConnect())
            return transResult;

        for (int i = 0; i < requestsList.size(); i++) {
            hasReportedStatus = false;
            response = "";

            setTimerTick(0);

            String flag = requestsList.get(i).substring(1, 2);
            boolean isEnd = ("0".equals(flag));

            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return transResult;
            }

            iRet = SocketSend(requestsList.get(i));
            if (iRet < 0) {
                getLog().e(transResult.Msg + iRet);
                return transResult;
            }

            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return transResult;
            }

            if (isEnd) {
                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));

                if (iRet < 0) {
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

                    getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    getLog().e(transResult.Msg);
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
            getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }


    private ProcessTransResult pjProcess() throws Exception {
        int iRet = TOTAL_TIME_OUT;

        if (!SocketConnect())
            return transResult;

        File file = null;
        InputStream in = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] fields = request.split(",");
                if (fields.length < 3) {
                    transResult.Msg = "PACK ERROR ";
                    getLog().v(transResult.Msg);
                    return transResult;
                }

                if (file == null) {
                    file = new File(fields[1]);
                }
                if (in == null) {
                    in = new FileInputStream(file);
                }

                String data = ManagePacker.encodeFileStr(in, PJ_DATA_SIZE);
                String flag = "";
                String offset = "0";

                if (i == requestsList.size() - 1) {
                    flag += "0";
                } else {
                    flag += "1";
                }

                offset = String.valueOf(i * PJ_DATA_SIZE);
                String jsonStr = ManagePacker.packUpdateResourceJson(fields[2], offset, flag, data, fields[3]);
                if (PaxStringUtil.isEmpty(jsonStr)) {
                    transResult.Msg = "PACK ERROR ";
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                request = ManagePacker.packPjFrame(jsonStr, i, flag, false);
                hasReportedStatus = false;
                response = "";

                setTimerTick(0);
                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketSend(request);
                if (iRet < 0) {
                    getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                iRet = SocketRecv(timeOut, (i == requestsList.size() - 1));

                if (iRet < 0) {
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

                    getLog().e(transResult.Msg + iRet);
                    return transResult;
                }

                if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    getLog().e(transResult.Msg);
                    return transResult;
                }

                cancelFlag = 0;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "READ ERROR";
            getLog().e(transResult.Msg);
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

        try {
            Thread.sleep(50);
            tcpConnection.close();
        } catch (IOException e) {
            getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private boolean SocketConnect() {
        int retConn = tcpConnection.connect();
        if (retConn < 0) {
            if (retConn == IConnection.CONNECT_ERROR) {
                transResult.Msg = "CONNECT ERROR";
            } else if (retConn == IConnection.IP_FORMAT_ERROR) {
                transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
            } else {
                transResult.Msg = "CONNECT ERROR";
            }

            getLog().e(transResult.Msg);
            return false;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        tcpConnection.close();
    }

    private int SocketSend(String buf) throws IOException {
        if (isTimeout()) {
            getLog().e(transResult.Msg);
            return TOTAL_TIME_OUT;
        }

        tcpConnection.send(buf);

        Integer ret;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            ret = recvAckPj();
        } else {
            ret = recvAck();
        }
        if (ret != null) {
            return ret;
        } else {
            transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
            return TOTAL_TIME_OUT;
        }
    }

    private Integer recvAckPj() throws UnsupportedEncodingException {
        byte[] bRecv = new byte[16];
        boolean isRecv = false;
        int iStart = getTimerTick();
        while (getTimerTick() - iStart < 90) {
            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return TOTAL_TIME_OUT;
            }
            if (tcpConnection.ready()) {
                tcpConnection.receive(bRecv, 0, 16);
                isRecv = true;
                break;
            }
        }

        // ACK
        if (bRecv[15] == 6) {
            return 0;
        }
        return null;
    }

    private Integer recvAck() throws UnsupportedEncodingException {
        byte[] bRecv = new byte[2];
        bRecv[0] = (byte) 0;
        boolean isRecv = false;
        int iStart = getTimerTick();
        while (getTimerTick() - iStart < 90) {
            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return TOTAL_TIME_OUT;
            }
            if (tcpConnection.ready()) {
                tcpConnection.receive(bRecv, 0, 1);
                isRecv = true;
                break;
            }
        }

        getLog().v(Log.convert2Hex(isRecv ? new String(bRecv, 0, 1, "iso-8859-1") : "", 1));

        // ACK
        if (bRecv[0] == 6) {
            return 0;
        }
        return null;
    }

    // Returns 0 on success, a negative error code otherwise
    private int SocketRecv(int timeout, boolean isLastPackage) throws IOException {
        int buffSize = 4096;
        String myCompleteMessage = "";
        String sep = "" + (char) 0x1C;
        // received flag  1:yes  0:no
        int receiveFlag = 0;
        // retry receive up to nRetry times
        int nRetry = 6;
        for (int RetryIndex = 0; RetryIndex < nRetry; ++RetryIndex) {
            // wait until data is available
            while (!recvTimeout(isLastPackage)) {
                if (recvTimeout(isLastPackage)) {
                    // timeout
                    if (receiveFlag == 1) {
                        return 0;
                    } else {
                        getLog().e(transResult.Msg);
                        return TOTAL_TIME_OUT;
                    }
                }
                if (1 == cancelFlag) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    tcpConnection.send(sb.toString());
                    cancelFlag = 2;
                }
                try {
                    if (tcpConnection.ready()) {
                        break;
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
            if (RetryIndex == nRetry - 1) {
                getLog().e("TIME OUT");
                return TOTAL_TIME_OUT;
            }

            // received
            StringBuilder sRecvBuf = new StringBuilder();
            while (true) {
                if (!(recvTimeout(isLastPackage))) {
                    List<Byte> byteBuffer = new ArrayList<>(buffSize);
                    // fill buffer
                    recvData(byteBuffer, isLastPackage);
                    if (byteBuffer.size() == 0) {
                        tcpConnection.reset();
                        // NAK
                        tcpConnection.send(String.valueOf('\u0015'));
                        response = "";
                        return RECV_ERROR_RECV_MSG_TIMEOUT;
                    }
                    if (checkEOT(byteBuffer)) {
                        getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(byteBuffer), 0, byteBuffer.size(), 1));
                        // received EOT
                        if (receiveFlag == 1) {
                            return 0;
                        } else {
                            return RECV_ERROR_SESSION_END;
                        }
                    }
                    // more than one STX: keep only the data before the last one
                    if (ArrayUtil.countOccurrences(byteBuffer.subList(0, byteBuffer.size() - 1).toArray(new Byte[byteBuffer.size() - 1]), (byte) 2) >= 2) {
                        byteBuffer = byteBuffer.subList(0, byteBuffer.lastIndexOf((byte) 2));
                    }
                    myCompleteMessage = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
                    getLog().v(Log.convert2Hex(myCompleteMessage, 1));
                    if (POSLinkCommon.checkLrc(byteBuffer) || protocolType != ProtocolType.PROTOCOL_TYPE_OLD) {
                        if (myCompleteMessage.length() > 5 &&
                                myCompleteMessage.substring(3, 6).contentEquals("A35")) {
                            String[] items = myCompleteMessage.substring(3, myCompleteMessage.length() - 2).split(sep);
                            if (!items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                hasReportedStatus = true;
                                if (reportStatusListener != null) {
                                    reportStatusListener.onReportStatus(reportedStatus);
                                }
                                RetryIndex--;
                                receiveFlag = 0;
                                break;
                            }
                        }
                        String flag = myCompleteMessage.substring(1, 2);
                        addResponse(myCompleteMessage);

                        // the response is a subcontract mode packet
                        if (myCompleteMessage.startsWith("\u0002")) {
                            // strip the leading 3-byte header
                            myCompleteMessage = myCompleteMessage.substring(3);

                            // strip the trailing ETX and LRC
                            if (myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\u0003') {
                                myCompleteMessage = myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                            }

                            sRecvBuf.append(myCompleteMessage);
                        } else {
                            sRecvBuf.append(myCompleteMessage);
                        }

                        // received data
                        receiveFlag = 1;

                        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                            String ack = "PJ015000001" + myCompleteMessage.substring(11, 14) + "0" + '\u0006';
                            sendACKWithOutException(ack);
                            myCompleteMessage = myCompleteMessage.substring(15);
                            response += myCompleteMessage;
                            return 0;
                        }

                        // more packets follow: acknowledge and keep receiving
                        if (!"0".equals(flag)) {
                            tcpConnection.send(String.valueOf('\u0006'));
                            continue;
                        } else {
                            sendACKWithOutException(String.valueOf('\u0006'));
                        }
                    } else {
                        tcpConnection.reset();
                        tcpConnection.send(String.valueOf('\u0015'));
                        transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                        getLog().e(PROCESS_TRANS_RESULT_MSG + transResult.Msg);
                        getLog().e("check lrc error,socket send NAK");
                        break;
                    }
                }

                myCompleteMessage = sRecvBuf.toString();
                if (myCompleteMessage.startsWith("\u0002")) {
                    // strip the leading 3-byte header
                    response = myCompleteMessage.substring(3);

                    // strip the trailing ETX and LRC
                    if (response.charAt(response.length() - 2) == '\u0003') {
                        response = response.substring(0, response.length() - 2);
                    } else {
                        break;
                    }
                    //send ACK and set response.
                    sendACKWithOutException(String.valueOf('\u0006'));
                    return 0;
                } else {
                    if (!myCompleteMessage.isEmpty() &&
                            myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\u0003') {
                        response += myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                        sendACKWithOutException(String.valueOf('\u0006'));
                        getLog().v(Log.convert2Hex(String.valueOf('\u0006'), 0));
                        return 0;
                    } else {
                        response += myCompleteMessage;
                        return 0;
                    }
                }
            }
        }

        response = "";
        return RECV_ERROR_RECV_MSG_TIMEOUT;
    }

    private boolean recvTimeout(boolean isLastPack) {
        if (isLastPack) {
            return isTimeoutForLastPackage();
        } else {
            return isTimeout();
        }
    }

    private void sendACKWithOutException(String ack) {
        try {
            tcpConnection.send(ack);
        } catch (Exception e) {

        }
    }

    private void recvData(List<Byte> byteBuffer, boolean isLastPackage) {
        int buffSize = 4096;
        byte[] myReadBuffer = new byte[buffSize];
        int numberOfBytesRead = 0;
        try {
            do {
                if (recvTimeout(isLastPackage)) {
                    throw new SocketTimeoutException();
                }
                numberOfBytesRead = tcpConnection.receive(myReadBuffer, 0, myReadBuffer.length);
                if (numberOfBytesRead > 0) {
                    ArrayUtil.addByteArray(byteBuffer, myReadBuffer, 0, numberOfBytesRead);
                }
                Thread.sleep(20);
            } while (tcpConnection.ready() || !isPacketComplete(byteBuffer));
        } catch (Exception e) {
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
            // a lone EOT
            if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 1) {
                return true;
            }
            List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
            if (!subList.contains((byte) 2)) {
                return false;
            }
            if (subList.lastIndexOf(Byte.valueOf((byte) 3)) != (subList.size() - 1)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean isPjPacketComplete(List<Byte> byteBuffer) {
        try {
            if (byteBuffer.size() == 0) {
                return false;
            }

            String message = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
            if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 16) {
                return true;
            }
            int index = message.indexOf("PJ");
            if (message.startsWith("PJ") && message.length() > 15) {
                int i = index + 2;
                int j = index + 5;
                String headerLength = message.substring(i, index + i + 3);
                String bodyLength = message.substring(j, j + 6);
                int length = Integer.parseInt(headerLength) + Integer.parseInt(bodyLength);
                return byteBuffer.size() == length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private boolean checkEOT(List<Byte> byteBuffer) {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && byteBuffer.size() >= 16) {
            return byteBuffer.get(15).byteValue() == 4;
        }
        return byteBuffer.get(0).byteValue() == 4;
    }
}
