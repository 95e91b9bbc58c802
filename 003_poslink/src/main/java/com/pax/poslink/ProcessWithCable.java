package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessWithCable extends ProcessBase {
    private INormalConnection usbConnection;
    private String tempResponse;
    public static final int TIMEOUT_WRITE = 5000;
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_S = 800;
    public static final String CMD_A_09 = "A09";
    public static final int TIMEOUT_ERROR = -2;
    private Proxy proxy;

    private interface AddListener {
        void onSuccess(String msg);
    }
    public ProcessWithCable(INormalConnection usbConnection) {
        this.usbConnection = usbConnection;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        int ret, i;
        initTran();
        ret = usbConnection.open();
        if (isError(ret)) {
            if (ret == -9) {
                transResult.Msg = "Loaded Multiple External UART Jar";
            } else if (ret == -10) {
                transResult.Msg = "Machine not support UART";
            } else {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
            }
            LogStaticWrapper.getLog().v("Connect Error");
            transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            return transResult;
        } else {
            LogStaticWrapper.getLog().v("USB Open success");
        }
        File file = null;
        InputStream in = null;
        try {
            for (i = 0; i < requestsList.size(); ++i) {
                String request = requestsList.get(i);
                String[] str = request.split(",");
                if ("A18".equals(str[0])) {
                    if (str.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(str[1]);
                    }
                    if (in == null) {
                        in = new FileInputStream(file);
                    }
                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag += '0';
                    } else {
                        flag += '1';
                    }
                    String packMsg = packUpdateResource(i, str, in, flag);
                    if (packMsg == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }else {
                        request = packMsg;
                    }
                }

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                String flag = request.substring(1, 2);
                boolean isSubPacker = "1".equals(flag);

                if (doTimeOut()) {
                    return transResult;
                }

                if (isError(sendLimit(request))) {
                    LogStaticWrapper.getLog().v("Process Trans Send Error");
                    return transResult;
                }

                // sub packages get no response, go on with the next one
                if (isSubPacker) {
                    cancelFlag = 0;
                    continue;
                }

                if (doTimeOut()) {
                    return transResult;
                }

                StringBuilder recvBuf = new StringBuilder();
                int iRet = usbRecv(recvBuf, i == requestsList.size() - 1);
                response = recvBuf.toString();
                if (iRet < 0) {
                    if (iRet == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (iRet == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (iRet == -4) {
                        transResult.Msg = "RECV EOT ERROR";
                    } else if (iRet == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    }else if(iRet != -5){
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                    return transResult;
                }
                if (response.length() < 15) {
                    if (!"TIME OUT".equals((transResult.Code.toString()))) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return transResult;
                }
                if (!PaxStringUtil.isEmpty(tempResponse) && !addResponseWithProxy(tempResponse)) {
                    LogStaticWrapper.getLog().e(transResult.Msg + iRet);
                    return transResult;
                }
                if (checkNeedAbort(response)){
                    break;
                }
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() {
        if (usbConnection != null) {
            usbConnection.close();
        }
    }

    private int sendLimit(String buf) throws UnsupportedEncodingException {
        int iRet = 0;
        if (buf.length() > 6000) {
            // long messages go out in 6000 char chunks, the whole message is retried up to 3 times until acknowledged
            usbConnection.reset();
            int count = buf.length() / 6000;
            if (buf.length() % 6000 != 0) {
                count = count + 1;
            }
            int ii;
            for (ii = 0; ii < 3; ii++) {
                Integer ret;
                int offsetcount = 0;
                for (int i = 0; i < count; i++) {
                    String temp = "";
                    if (i == count - 1) {
                        temp = buf.substring(offsetcount);
                    } else {
                        temp = buf.substring(offsetcount, offsetcount + 6000);
                    }
                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    iRet = usbConnection.syncWrite(temp, TIMEOUT_WRITE);
                    if (iRet < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -2;
                    }
                    offsetcount += 6000;
                }
                LogStaticWrapper.getLog().v(Log.convert2Hex(buf, 0));
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    ret = recvAckPj();
                } else {
                    ret = recvAck(4000);
                }
                if (ret != null) {
                    return ret;
                }
            }
            if (ii == 3) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -3;
            }
        } else {
            iRet = send(buf);
            if (iRet < 0) {
                return iRet;
            }
        }
        return 0;
    }

    private Integer recvAckPj() {
        byte[] bRecv = new byte[16];
        int iReaded = 0;
        int iRecved = 0;
        long iStart = System.currentTimeMillis();

        do {
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            byte[] tmp = new byte[16 - iRecved];
            iReaded = usbConnection.syncRead(tmp, 16 - iRecved, 1000);
            if (iReaded > 0) {
                System.arraycopy(tmp, 0, bRecv, iRecved, iReaded);
                iRecved += iReaded;
            }
        } while (iRecved != 16 && !isTimeout(iStart, 4000));

        LogStaticWrapper.getLog().v(Log.convert2Hex(bRecv, 0, bRecv.length, 1));
        return bRecv[15] == 6 ? 0 : null;
    }

    private Integer recvAck(int timeout) throws UnsupportedEncodingException {
        byte[] bRecv = new byte[2];
        int iRecved = 0;
        boolean isFirst = true;
        boolean isAck = false;
        byte[] sRecvBuf = new byte[5120];
        long iStart = System.currentTimeMillis();
        do {
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            int iReaded = usbConnection.syncRead(bRecv, 1, 1000);
            if (iReaded == 1) {
                if (isFirst && bRecv[0] == 6) {
                    isAck = true;
                    break;
                }
                sRecvBuf[iRecved++] = bRecv[0];
                isFirst = false;
            }
        } while (!isTimeout(iStart, timeout));
        String recv = "";
        if (!isFirst) {
            recv = new String(sRecvBuf, 0, iRecved, "iso-8859-1");
        }

        LogStaticWrapper.getLog().v(Log.convert2Hex((isAck) ? new String(bRecv, 0, 1, "iso-8859-1") : recv, 1));
        return (isAck) ? 0 : null;
    }

    private int send(String buf) throws UnsupportedEncodingException {
        int iRet = -1, i;
        byte[] bRecv = new byte[2];
        for (i = 0; i < 1; i++) {
            bRecv[0] = 0;
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            usbConnection.reset();
            iRet = usbConnection.syncWrite(buf, TIMEOUT_WRITE);
            if (iRet < 0) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + iRet;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return iRet;
            }
            LogStaticWrapper.getLog().v(Log.convert2Hex(buf, 0));
            Integer ret;
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                ret = recvAckPj();
            } else {
                ret = recvAck(8000);
            }
            if (ret != null) {
                return ret;
            }
        }
        transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
        return -1;
    }

    private int usbRecv(StringBuilder sRecvBuf, boolean isLastPack) throws IOException {
        int buffSize = 4096;
        String myCompleteMessage = "";
        String sep = "";
        sep += (char) 28;
        for (int i = 0; i < 6; i++) {
            if (recvTimeout(isLastPack)) {
                transResult.Msg = "RECV EOT ERROR";
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -4;
            }

            if (i == 5) {
                LogStaticWrapper.getLog().e("TIME OUT");
                return -1;
            }
            while (!recvTimeout(isLastPack)) {
                List<Byte> byteBuffer = new ArrayList<Byte>(buffSize);
                int availableLen = 100;
                int len = 1;
                do {
                    if (recvTimeout(isLastPack)) {
                        LogStaticWrapper.getLog().e("TIME OUT");
                        return -1;
                    }
                    if (cancelFlag == 1 && byteBuffer.size() == 0) {
                        StringBuffer sb = new StringBuffer();
                        packCancelCommand(sb);
                        usbConnection.reset();
                        int ret = usbConnection.syncWrite(sb.toString(), TIMEOUT_WRITE);
                        if (ret < 0) {
                            transResult.Msg = "SEND CANCEL CMD ERROR";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2;
                        LogStaticWrapper.getLog().v(Log.convert2Hex(sb.toString(), 0));
                    }
                    byte[] recvBytes = new byte[len];
                    int recvLen = usbConnection.syncRead(recvBytes, len, computeTimeout(len));
                    if (recvLen > 0) {

                        ArrayUtil.addByteArray(byteBuffer, recvBytes, 0, recvLen);
                        len = len * 2;
                        len = Math.min(len, availableLen);

                    } else if (recvLen == -1) {
                        return -3;
                    }
                } while (!isPacketComplete(byteBuffer));

                if (byteBuffer.size() == 0) {
                    usbConnection.reset();
                    String sSendTmp = String.valueOf('\u0015');
                    usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                    break;
                }
                if (byteBuffer.get(0).byteValue() == 4 || (byteBuffer.size() > 15 && byteBuffer.get(15).byteValue() == 4)) {

                    LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(byteBuffer), 0, byteBuffer.size(), 1));
                    if (sRecvBuf.length() == 0) {
                        return -2;
                    } else {
                        return 0;
                    }
                }

                myCompleteMessage = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
                LogStaticWrapper.getLog().v(Log.convert2Hex(myCompleteMessage, 1));

                if (POSLinkCommon.checkLrc(byteBuffer)) {
                    if (myCompleteMessage.length() > 5) {
                        if (myCompleteMessage.substring(3, 6).contentEquals("A35")) {
                            String[] items = myCompleteMessage.substring(3, myCompleteMessage.length() - 2).split(sep);
                            if (!items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                hasReportedStatus = true;
                                i--;
                                continue;
                            }
                        }
                    }
                    if (myCompleteMessage.startsWith("\u0002")) {
                        if (myCompleteMessage.length() > 5) {
                            if (!myCompleteMessage.substring(3, 6).contentEquals("P00")) {
                                addResponse(myCompleteMessage);
                            }
                        }
                        tempResponse = myCompleteMessage;
                        if (!myCompleteMessage.substring(1).startsWith("PJ")) {
                            myCompleteMessage = myCompleteMessage.substring(3);
                        } else {
                            myCompleteMessage = myCompleteMessage.substring(1);
                        }
                        if (myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\3') {
                            myCompleteMessage = myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                        }
                    }
                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        sendAckPj(myCompleteMessage.substring(11, 14));
                        myCompleteMessage = myCompleteMessage.substring(15, myCompleteMessage.length() - 1);
                        sRecvBuf.append(myCompleteMessage);
                        if (isLastPack) {
                            continue;
                        }
                        return 0;
                    }
                    sRecvBuf.append(myCompleteMessage);
                    sendAck();
                } else {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    usbConnection.reset();
                    String sSendTmp = String.valueOf('\u0015');
                    usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                    break;
                }
            }
        }
        return 0;
    }

    void sendAck() {
        usbConnection.reset();
        usbConnection.syncWrite(String.valueOf('\u0006'), TIMEOUT_WRITE);
    }

    void sendAckPj(String packageNumber) {
        usbConnection.reset();
        String ack = "PJ015000001" + packageNumber + "0" + '\u0006';
        usbConnection.syncWrite(ack, TIMEOUT_WRITE);
        LogStaticWrapper.getLog().v(Log.convert2Hex(ack, 0));
    }

    private boolean recvTimeout(boolean isLastPack) {
        return isLastPack ? isTimeoutForLastPackage() : isTimeout();
    }

    private int recv(StringBuilder recv, int timeout) throws UnsupportedEncodingException {
        int[] iRecvLen = new int[2];
        byte[] sRecvBufStatus;
        byte[] returnBuf;
        byte[] sRecvBuf = new byte[5120];
        int statusLen = 0;
        int reqlen;
        iRecvLen[0] = 5120;
        int iRet = recvByETX(sRecvBuf, iRecvLen, timeout);
        String seq = "";
        seq += '\34';
        String temp = new String(sRecvBuf, "iso-8859-1");
        String[] items = temp.split(seq);
        if (items.length > 5) {
            if (items[1].equals(CMD_A_09)) {
                reqlen = Math.max(Integer.parseInt(items[5]), sRecvBuf.length);
            } else {
                reqlen = 1024 * 10;
            }
        } else {
            reqlen = 1024 * 10;
        }
        returnBuf = new byte[reqlen + 100];
        sRecvBufStatus = new byte[reqlen + 100];

        if (iRet >= 0) {
            int sendNakCnt = 0;
            byte[] sTmp = new byte[2];  // received byte
            while (sendNakCnt < 5) {
                if (isTimeout()) {
                    transResult.Msg = "RECV EOT ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -4;
                }
                int readRet = usbConnection.syncRead(sTmp, 1, 1000);
                if (readRet <= 0) {
                    sendNakCnt++;
                    usbConnection.reset();
                    usbConnection.syncWrite(String.valueOf('\u0006'), TIMEOUT_WRITE);
                    continue;
                }
                if (sTmp[0] == 4) {
                    LogStaticWrapper.getLog().v(Log.convert2Hex(sTmp, 0, 1, 1));
                    if (statusLen == 0) {
                        Arrays.fill(sRecvBufStatus, 0, sRecvBuf.length, (byte) 0);
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iRecvLen[0] - 3);
                        Arrays.fill(sRecvBuf, (byte) 0);
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] - 3);
                        returnBuf[iRecvLen[0] - 3] = 3;
                        iRecvLen[0] -= 2;
                    } else {
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                        statusLen += iRecvLen[0] - 3;
                        sRecvBufStatus[statusLen] = 3;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, statusLen + 1);
                        iRecvLen[0] = statusLen + 1;
                    }
                    sendNakCnt = 0;
                    break;
                }
                if (sTmp[0] != 2) {
                    sendNakCnt++;
                    usbConnection.reset();
                    String sSendTmp = String.valueOf('\u0015');
                    usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                    continue;
                }
                if (sRecvBuf[0] != '1') {
                    return -1;
                }
                System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                statusLen += iRecvLen[0] - 3;
                sendNakCnt = 0;
                iRecvLen[0] = 1024 * 5;
                java.util.Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                int recvRet = recvByETXwithoutSTX(sRecvBuf, iRecvLen, timeout);
                if (recvRet == 0) {
                    continue;
                } else {
                    if (recvRet == -1) {
                        return -1;
                    } else {
                        return -3;
                    }
                }
            }
            if (sendNakCnt == 5) {
                return -3;
            }
            String changeTmp = new String(returnBuf, "iso-8859-1");
            int totalLen = changeTmp.indexOf(0);
            recv.append(changeTmp.substring(0, totalLen - 1));
            return 0;
        } else {
            if (iRet == -1) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                return iRet;
            } else if (iRet == -2) {
                transResult.Msg = "TIME OUT";
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -2;
            } else {
                transResult.Msg = "TIME OUT";
                LogStaticWrapper.getLog().v(transResult.Msg);
                return iRet;
            }
        }
    }

    private int recvByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) throws UnsupportedEncodingException {
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0, iGotLRC = 0;
        int iRet;
        byte propertyRecvMessage = 0;
        byte[] sRecved = new byte[1024 * 10];
        byte[] sRecv = new byte[2];
        String sep = "";
        sep += (char) 28;

        long iStart = System.currentTimeMillis();
        int iMax = iRecvLen[0];
        java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
        while (iRetries++ < 3) {
            while (!isTimeout(iStart, timeOut)) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -2;
                }
                LogStaticWrapper.getLog().d("ProcessUsb recvByETX cancelFlag:" + cancelFlag);
                if (cancelFlag == 1 && ArrayUtil.isArrayClean(sRecved)) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    usbConnection.reset();
                    int ret = usbConnection.syncWrite(sb.toString(), TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "SEND CANCEL CMD ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;
                    LogStaticWrapper.getLog().v(Log.convert2Hex(sb.toString(), 0));
                }
                java.util.Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
                iRet = usbConnection.syncRead(sRecv, 1, TIMEOUT_S);
                LogStaticWrapper.getLog().d("ProcessUsb recvByETX iRet:" + iRet);
                switch (iRet) {
                    case -2:
                        continue;
                    case 0:
                        break;
                    case 1:
                        if (iRecved == 0) {
                            if (sRecv[0] == 4) {
                                LogStaticWrapper.getLog().v(Log.convert2Hex(sRecv, 0, 1, 1));
                                continue;
                            }
                            if (sRecv[0] != 2) {
                                continue;
                            }
                        } else {
                            if (iGotETX == 1) {
                                iGotLRC = 1;
                            }
                            if (sRecv[0] == 3) {
                                iGotETX = 1;
                            }
                        }
                        sRecved[iRecved++] = sRecv[0];
                        break;
                    default:
                        return -1;
                }
                if (iMax == iRecved) {
                    propertyRecvMessage = 21;
                    LogStaticWrapper.getLog().v("Recv size beyond Max size 4096 bytes");
                }

                if (propertyRecvMessage != 0 || iGotLRC != 0) {
                    if (iGotLRC != 0) {
                        LogStaticWrapper.getLog().v(Log.convert2Hex(sRecved, 0, iRecved, 1));
                        int startIndex = 1;
                        int endIndex = iRecved - 1;
                        if (sRecved[iRecved - 1] != POSLinkCommon.lrc(sRecved, startIndex, endIndex - 1 - startIndex + 1)) {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            propertyRecvMessage = 21;
                        } else {
                            String sLrc = new String(sRecved, "iso-8859-1");
                            sLrc = sLrc.substring(1, iRecved - 1);
                            if (sLrc.substring(2, 5).contentEquals("A35")) {
                                String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if (!items[4].isEmpty()) {
                                    reportedStatus = Integer.parseInt(items[4]);
                                    hasReportedStatus = true;
                                    propertyRecvMessage = 0;
                                    iRecved = 0;
                                    java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = System.currentTimeMillis();
                                    continue;
                                }
                            }
                            propertyRecvMessage = 6;
                        }
                    }

                    String sSendRecvCh = String.valueOf((char) propertyRecvMessage);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(sSendRecvCh, 0));
                    usbConnection.reset();
                    iRet = usbConnection.syncWrite(sSendRecvCh, TIMEOUT_WRITE);
                    if (iRet < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + iRet;
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    if (propertyRecvMessage == 6) {
                        iRecvLen[0] = iRecved - 2;
                        java.util.Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                        System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
                        return 0;
                    }
                    propertyRecvMessage = 0;
                    iRecved = 0;
                    java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                    iGotLRC = 0;
                    iGotETX = 0;
                    break;
                }
            }
        }
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;

    }

    private int recvByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) throws UnsupportedEncodingException {
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0, iGotLRC = 0;
        int iRet;
        byte cRecvCh = 0;
        byte[] sRecved = new byte[20480];
        byte[] charRecved = new byte[2];
        String sep = "";
        sep += (char) 28;

        int iStart = getTimerTick();
        int iMax = iRecvLen[0];
        java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);

        while (iRetries++ < 3) {
            while (getTimerTick() - iStart < (iTimeOut / 100)) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -2;
                }
                java.util.Arrays.fill(charRecved, 0, charRecved.length, (byte) 0);
                iRet = usbConnection.syncRead(charRecved, 1, TIMEOUT_S);
                switch (iRet) {
                    case 0:
                        break;
                    case 1:
                        if (iRecved == 0 && charRecved[0] == 2) {
                            continue;
                        }
                        if (iGotETX == 1) {
                            iGotLRC = 1;
                        }
                        if (charRecved[0] == 3) {
                            iGotETX = 1;
                        }
                        sRecved[iRecved++] = charRecved[0];
                        break;
                    default:
                        LogStaticWrapper.getLog().v("Recv error");
                        return -1;
                }
                if (iMax == iRecved) {
                    cRecvCh = 21;
                    LogStaticWrapper.getLog().v("Recv size beyond Max size");
                }

                if (cRecvCh != 0 || iGotLRC != 0) {
                    if (iGotLRC != 0) {
                        LogStaticWrapper.getLog().v(Log.convert2Hex("[02]", sRecved, 0, iRecved, 1));
                        int startIndex = 0;
                        int endIndex = iRecved - 1;
                        if (sRecved[iRecved - 1] != POSLinkCommon.lrc(sRecved, startIndex, endIndex - 1 - startIndex + 1)) {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                            cRecvCh = 21;
                            LogStaticWrapper.getLog().v(transResult.Msg);
                        } else {
                            String sLrc = new String(sRecved, "iso-8859-1");
                            sLrc = sLrc.substring(0, iRecved - 1);
                            if (sLrc.length() > 5) {
                                if (sLrc.substring(2, 5).contentEquals("A35")) {
                                    String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                    if (!items[4].isEmpty()) {
                                        reportedStatus = Integer.parseInt(items[4]);
                                        hasReportedStatus = true;
                                        cRecvCh = 0;
                                        iRecved = 0;
                                        java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                        iGotLRC = 0;
                                        iGotETX = 0;
                                        iStart = getTimerTick();
                                        continue;
                                    }
                                }
                            }

                            cRecvCh = 6;
                        }
                    }

                    usbConnection.reset();
                    byte[] bTmp = new byte[1];
                    bTmp[0] = cRecvCh;
                    String sSendTmp = new String(bTmp, "iso-8859-1");
                    iRet = usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(bTmp, 0, 1, 0));
                    if (iRet < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    if (cRecvCh == 6) {
                        iRecvLen[0] = iRecved - 1;
                        java.util.Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                        System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
                        return 0;
                    }
                    cRecvCh = 0;
                    iRecved = 0;
                    java.util.Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                    iGotLRC = 0;
                    iGotETX = 0;
                    break;
                }
            }
        }
        iRecvLen[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;
    }

    private boolean doTimeOut() {
        if (isTimeout()) {
            LogStaticWrapper.getLog().v("Process Trans time out");
            return true;
        }
        return false;

    }

    private static boolean isError(int ret) {
        return ret < 0;
    }

    private boolean isPacketComplete(List<Byte> byteBuffer) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isPjPacketComplete(byteBuffer);
            }
            return isLegacyPacketComplete(byteBuffer);
        } catch (Exception e) {
           e.printStackTrace();
            return false;
        }
    }

    private boolean isLegacyPacketComplete(List<Byte> byteBuffer) {
        if (byteBuffer.size() == 0) {
            return false;
        }
        if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 1) {
            return true;
        }
        List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
        if (subList.contains((byte) 2) && (subList.lastIndexOf((byte) 3) == subList.size() - 1)) {
            return true;
        }
        return false;
    }

    private boolean isPjPacketComplete(List<Byte> byteBuffer) throws UnsupportedEncodingException {
        int headerLength;
        int bodyLength;
        int length;
        if (byteBuffer.size() == 0) {
            return false;
        }
        String message = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
        if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 16) {
            return true;
        }

        List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
        message = message.substring(1);//remove the first STX
        int index = message.indexOf("PJ");
        if (message.startsWith("PJ") && message.length() > 15) {
            headerLength = Integer.parseInt(message.substring(index + 2, index + 2 + 3));
            bodyLength = Integer.parseInt(message.substring(index + 5, index + 5 + 6));
            length = headerLength + bodyLength;
            return subList.contains((byte) 2) && byteBuffer.size() == length + 2;
        }

        return false;
    }

    public static int computeTimeout(int len) {
        double x = (133 - len) / 33;
        return 25 / (int) x;
    }

    private boolean addResponseWithProxy(String response) {
        return filterResponse(response, new AddListener() {
            @Override
            public void onSuccess(String msg) {
                if (!PaxStringUtil.isEmpty(msg)) {
                    addResponse(msg);
                }
            }
        });
    }

    @Override
    protected void addResponse(String response) {
        super.addResponse(response);
    }

    protected boolean filterResponse(String response, AddListener listener) {
        String tranType = response.substring(3, 6);
        if (tranType.equals("P00")) {
            if (proxy != null) {
                if (response.startsWith("\2")) {
                    response = response.substring(3);
                    if (response.charAt(response.length() - 2) == '\3') {
                        response = response.substring(0, response.length() - 2);
                    }
                }
                response = proxy.proxyProcess(response);
                if (response.equals("HOST_CONNECT_ERROR") || response.equals("POS_CONNECT_ERROR")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = "POSLINK PROXY ERROR: PROXY " + response;
                    return false;
                }
                listener.onSuccess(response);
            }
        }
        listener.onSuccess("");
        return true;
    }

    private String packUpdateResource(int packageNum, String[] str, InputStream in, String flag) throws IOException {
        String requestStr;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String data = "";
            String offset = "0";
            data = ManagePacker.encodeFileStr(in, PJ_DATA_SIZE);
            offset = String.valueOf(packageNum * PJ_DATA_SIZE);
            String jsonStr = ManagePacker.packUpdateResourceJson(str[2], offset, flag, data);
            if (PaxStringUtil.isEmpty(jsonStr)) {
                return null;
            }
            requestStr = ManagePacker.packPjFrame(jsonStr, packageNum, flag, true);
        } else {
            String data = "";
            data = ManagePacker.encodeFileStr(in, 3000);
            requestStr = ManagePacker.packageUpdateResource(packageNum, data, flag, str[2]);
        }
        return requestStr;
    }
}
