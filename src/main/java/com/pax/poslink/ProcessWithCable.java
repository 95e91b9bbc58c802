package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessWithCable extends ProcessBase {
    public static final int TIMEOUT_WRITE = 5 * 1000;
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_S = 800;
    public static final int TIMEOUT_PORTTXPOOLCHECK = 5;// Time unit is ms
    public static final String CMD_A_09 = "A09";
    public static final int TIMEOUT_ERROR = -2;
    private INormalConnection usbConnection;
    private String tempResponse;
    private Proxy proxy;

    public ProcessWithCable(INormalConnection usbConnection) {
        this.usbConnection = usbConnection;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        int retOpen = usbConnection.open();
        if (isError(retOpen)) {
            if (retOpen == INormalConnection.LOADED_MULTIPLE_EXTERNAL_UART_JAR)
                transResult.Msg = "Loaded Multiple External UART Jar";
            else if (retOpen == INormalConnection.MACHINE_NOT_SUPPORT_UART)
                transResult.Msg = "Machine not support UART";
            else
                transResult.Msg = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
            getLog().v("Connect Error");
            transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            return transResult;
        }
        getLog().v("USB Open success");
        File file = null;
        InputStream in = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] str = request.split(",");//split the request, update resource: request[0]=request,request[1]=filePath,request[2]=deviceName,request[3]=appName
                if ("A18".equals(str[0])) {
                    if (str.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null)
                        file = new File(str[1]);
                    if (in == null)
                        in = new FileInputStream(file);
                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag += "0";
                    } else {
                        flag += "1";
                    }
                    String packMsg = packUpdateResource(i, str, in, flag);
                    if (packMsg == null) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    } else {
                        request = packMsg;
                    }
                }
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                String flag = request.substring(1, 2);
                boolean isSubPacker = "1".equals(flag);
                if (doTimeOut()) return transResult;
                if (isError(sendLimit(request))) {
                    getLog().v("Process Trans Send Error");
                    return transResult;
                }
                if (!isSubPacker) {
                    if (doTimeOut()) return transResult;
                    StringBuilder recvBuf = new StringBuilder();
                    int iRet = usbRecv(recvBuf, i == requestsList.size() - 1);
                    response = recvBuf.toString();

                    if (iRet < 0) {
                        if (iRet == -2)
                            transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                        else if (iRet == -3)
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        else if (iRet == -4)
                            transResult.Msg = "RECV EOT ERROR";
                        else if (iRet == -1)
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        else if (iRet != -5)
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        getLog().e(transResult.Msg+iRet);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if(!"TIME OUT".equals(transResult.Code.toString()))
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        getLog().v(transResult.Msg);
                        return transResult;
                    } else if (!PaxStringUtil.isEmpty(tempResponse)) {
                        if (!addResponseWithProxy(tempResponse)) {
                            getLog().e(transResult.Msg+iRet);
                            return transResult;
                        }
                    }
                    if (checkNeedAbort(response))
                        break;
                }
                cancelFlag = 0;
            }
        } catch (Exception e1) {
            Log.exceptionLog(e1);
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

    @Override
    public void close() {
        if (usbConnection != null) {
            usbConnection.close();
        }
    }


    private int sendLimit(String buf) throws UnsupportedEncodingException {

        if (buf.length() > 6000) {
            int iRet = 0;
            usbConnection.reset();
            int count = buf.length() / 6000;
            if (buf.length() % 6000 != 0)
                count++;

            int ii = 0;
            for (; ii < 3; ii++) {
                int offsetcount = 0;
                for (int i = 0; i < count; i++) {
                    String temp = "";
                    if (i == count - 1) {
                        temp = buf.substring(offsetcount);
                    } else {
                        temp = buf.substring(offsetcount, offsetcount + 6000);
                    }
                    if (isTimeout()) {
                        getLog().v(transResult.Msg);
                        return -1;
                    }
                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        int sleepCount = 0;
                        while (!usbConnection.portTxPoolCheck()) {
                            if (sleepCount > (TIMEOUT_WRITE / TIMEOUT_PORTTXPOOLCHECK)) {
                                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                                getLog().v(transResult.Msg);
                                return TIMEOUT_ERROR;
                            }
                            try {
                                Thread.sleep(TIMEOUT_PORTTXPOOLCHECK);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sleepCount++;
                        }
                    }

                    iRet = usbConnection.syncWrite(temp, TIMEOUT_WRITE);
                    if (iRet < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        getLog().v(transResult.Msg);
                        return TIMEOUT_ERROR;
                    }
                    offsetcount += 6000;
                }
                getLog().v(Log.convert2Hex(buf, 0));
                Integer ret;
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
                    ret = recvAckPj();
                else
                    ret = recvAck(4000);
                if (ret != null)
                    return ret;
            }
            if (ii == 3) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                getLog().v(transResult.Msg);
                return -3;
            }

        } else {
            int iRet = send(buf);
            if (iRet < 0) {
                getLog().e(transResult.Msg+iRet);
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
                getLog().v(transResult.Msg);
                return -1;
            }
            byte[] tmp = new byte[16 - iRecved];
            iReaded = usbConnection.syncRead(tmp, 16 - iRecved, TIMEOUT_L);
            if (iReaded > 0) {
                System.arraycopy(tmp, 0, bRecv, iRecved, iReaded);
                iRecved += iReaded;
            }
        } while (iRecved != 16
                && !isTimeout(iStart, 4000));

        getLog().v(Log.convert2Hex(bRecv, 0, bRecv.length, 1));
        if (bRecv[15] == 6) {
            return 0;
        }
        return null;
    }


    private Integer recvAck(int timeout) throws UnsupportedEncodingException {
        byte[] bRecv = new byte[2];
        int iReaded;
        int iRecved = 0;
        boolean isFirst = true;
        boolean isAck = false;
        byte[] sRecvBuf = new byte[5120];// Temporary storage recv message

        long iStart = System.currentTimeMillis();
        do {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }
            iReaded = usbConnection.syncRead(bRecv, 1, TIMEOUT_L);

            if (iReaded == 1) {
                if (isFirst && bRecv[0] == 6) {
                    isAck = true;
                    break;
                }
                if (iRecved >= sRecvBuf.length) {
                    iRecved--;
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
        getLog().v(Log.convert2Hex(isAck ? new String(bRecv, 0, 1, "iso-8859-1") : recv, 1));
        if (isAck) {
            return 0;
        }
        return null;

    }



    private int send(String buf) throws UnsupportedEncodingException {
        int iRet = -1;
        // send request
        byte[] bRecv = new byte[2];
        for (int i = 0; i < 1; i++) {
            bRecv[0] = 0;
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }
            usbConnection.reset();
            iRet = usbConnection.syncWrite(buf, TIMEOUT_WRITE);
            if (iRet < 0) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + iRet;
                getLog().v(transResult.Msg);
                return iRet;
            }

            getLog().v(Log.convert2Hex(buf, 0));
            Integer ret;
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
                ret = recvAckPj();
            else
                ret = recvAck(8000);
            if (ret != null)
                return ret;
        }
        transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
        return -1;
    }

    private int usbRecv(StringBuilder sRecvBuf, boolean isLastPack) throws IOException {
        String myCompleteMessage = "";
        final int BUF_SIZE = 4096;
        String sep = "";//FS
        sep += (char) 0x1c;
        for (int i = 0; i < 6; i++) {
            if (recvTimeout(isLastPack)){
                transResult.Msg = "RECV EOT ERROR";
                getLog().v(transResult.Msg);
                return -4;
            }
            if (i == 5) {
                getLog().e("TIME OUT");
                return -1;
            }
            while (!recvTimeout(isLastPack)) {
                List<Byte> byteBuffer = new ArrayList<Byte>(BUF_SIZE);
                int availableLen = 100;
                int len = 1;
                do {
                    if (recvTimeout(isLastPack)){
                        getLog().e("TIME OUT");
                        return -1;
                    }
                    if (1 == cancelFlag && 0 == byteBuffer.size()) {
                        StringBuffer sb = new StringBuffer();
                        packCancelCommand(sb);

                        usbConnection.reset();
                        int ret = usbConnection.syncWrite(sb.toString(), TIMEOUT_WRITE);
                        if (ret < 0) {
                            transResult.Msg = "SEND CANCEL CMD ERROR";
                            getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2;
                        getLog().v(Log.convert2Hex(sb.toString(), 0));
                    }

                    byte[] recvBytes = new byte[len];
                    int recvLen = usbConnection.syncRead(recvBytes, len, computeTimeout(len));
                    if (recvLen > 0) {
                        ArrayUtil.addByteArray(byteBuffer, recvBytes, 0, recvLen);
                        len *= 2;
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

                if (checkEOT(byteBuffer)) {
                    getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(byteBuffer), 0, byteBuffer.size(), 1));
                    if (sRecvBuf.length() == 0)
                        return -2;//EOT
                    else
                        return 0;
                } else {
                    myCompleteMessage = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
                    getLog().v(Log.convert2Hex(myCompleteMessage, 1));
                    if (POSLinkCommon.checkLrc(byteBuffer)) {
                        if (myCompleteMessage.length() > 5 && myCompleteMessage.substring(3, 6).contentEquals("A35")) {
                            String items[] = myCompleteMessage.substring(3, myCompleteMessage.length() - 2).split(sep);
                            if (!items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                hasReportedStatus = true;
                                if(reportStatusListener != null)
                                    reportStatusListener.onReportStatus(reportedStatus);
                                i--;
                                continue;
                            }
                        }

                        if (myCompleteMessage.startsWith("\u0002")) {
                            // for proxy, transaction type is P00
                            if (myCompleteMessage.length() > 5 && !myCompleteMessage.substring(3, 6).contentEquals("P00")) {
                                addResponse(myCompleteMessage);
                            }
                            tempResponse = myCompleteMessage;
                            if (!myCompleteMessage.substring(1).startsWith("PJ")) {
                                myCompleteMessage = myCompleteMessage.substring(3);
                            } else {
                                myCompleteMessage = myCompleteMessage.substring(1);
                            }

                            if (myCompleteMessage.charAt(myCompleteMessage.length() - 2) == '\u0003') {
                                myCompleteMessage = myCompleteMessage.substring(0, myCompleteMessage.length() - 2);
                            }
                        }

                        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                            sendAckPj(myCompleteMessage.substring(11, 11 + 3));
                            myCompleteMessage = myCompleteMessage.substring(15, myCompleteMessage.length() - 1);
                            sRecvBuf.append(myCompleteMessage);
                            if (!isLastPack)
                                return 0;
                        } else {
                            sRecvBuf.append(myCompleteMessage);
                            sendAck();
                        }
                    } else {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                        getLog().v(transResult.Msg);
                        usbConnection.reset();
                        String sSendTmp = String.valueOf('\u0015');
                        usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                        break;
                    }

                }
            }
        }
        return 0;
    }

    void sendAck() {
        usbConnection.reset();
        usbConnection.syncWrite(String.valueOf('\u0006'), TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex("\u0006", 0));
    }

    void sendAckPj(String packageNumber) {
        usbConnection.reset();
        String ack = "PJ015000001" + packageNumber + "0" + "\u0006";
        usbConnection.syncWrite(ack, TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex(ack, 0));
    }


    private boolean recvTimeout(boolean isLastPack) {
        if (isLastPack)
            return isTimeoutForLastPackage();
        else
            return isTimeout();
    }


    private int recv(StringBuilder recv, int timeout) throws UnsupportedEncodingException {
        int[] iRecvLen = new int[2];
        byte[] sRecvBuf = new byte[5120];// Temporary storage recv message
        int statusLen = 0;
        iRecvLen[0] = sRecvBuf.length;//5120 max length
        int iRet = recvByETX(sRecvBuf, iRecvLen, timeout);
        String sep = "";//FS
        sep += (char) 0x1c;
        String temp = new String(sRecvBuf, "iso-8859-1");//convert byte[] to string
        String items[] = temp.split(sep);
        int reqlen = 0;
        if (items.length > 5) {
            if (items[1].equals(CMD_A_09))
                reqlen = Math.max(Integer.parseInt(items[5]), sRecvBuf.length);// len
            else
                reqlen = 10240;
        } else
            reqlen = 10240;//10k

        byte[] returnBuf = new byte[reqlen + 100];//To prevent array out-of-bound
        byte[] sRecvBufStatus = new byte[reqlen + 100];
        if (iRet >= 0) {
            int iSendLen = 0;
            int sendNakCnt = 0;
            byte[] sTmp = new byte[2];
            //read from the connection, until get <EOT> or fail after 5 tries
            while (sendNakCnt < 5) {
                if (isTimeout()){
                    transResult.Msg = "RECV EOT ERROR";
                    getLog().v(transResult.Msg);
                    return -4;
                }

                int readRet = usbConnection.syncRead(sTmp, 1, TIMEOUT_L);
                if (readRet <= 0) {
                    sendNakCnt++;
                    usbConnection.reset();
                    usbConnection.syncWrite(String.valueOf('\u0006'), TIMEOUT_WRITE);
                    continue;
                } else {
                    if (sTmp[0] != 4) {
                        if (sTmp[0] == 2) {
                            //if the read value is <STX> then read more mater message and append it to already read data
                            if (sRecvBuf[0] == 0x31)// 1 - SUB-packet
                            {
                                System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                                statusLen = statusLen + iRecvLen[0] - 3;
                                sendNakCnt = 0;
                                iRecvLen[0] = sRecvBuf.length;

                                Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                                int recvRet = recvByETXwithoutSTX(sRecvBuf, iRecvLen, timeout);
                                if (recvRet == 0)
                                    continue;
                                else if(recvRet == -1)
                                    return -1;
                                return -3;
                            } else {
                                return -1;
                            }
                        }

                        //if not <EOT> or <STX> read value then something is not good, start new try cycle
                        sendNakCnt++;
                        usbConnection.reset();
                        String sSendTmp = String.valueOf('\u0015');
                        usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                        continue;
                    }
                }
                getLog().v(Log.convert2Hex(sTmp, 0, 1, 1));
                //if reading <EOT> check if there was no <STX> and rest of the message then copy already read data and return
                if (statusLen == 0) {
                    //clean but status
                    Arrays.fill(sRecvBufStatus, 0, sRecvBuf.length, (byte) 0);
                    iSendLen = iRecvLen[0] - 3;
                    System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iSendLen);
                    Arrays.fill(sRecvBuf, (byte) 0);
                    System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iSendLen);
                    returnBuf[iSendLen] = 3;
                    iRecvLen[0] = iSendLen + 1;
                }
                //otherwise if there was <STX> during read operation then append <ETX> to the read and copy it to be returned
                else {
                    System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                    statusLen = statusLen + iRecvLen[0] - 3;
                    sRecvBufStatus[statusLen] = 3;

                    Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                    System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, statusLen + 1);
                    iRecvLen[0] = statusLen + 1;
                }
                sendNakCnt = 0;
                break;
            }//end while more then 5 tries
            if (sendNakCnt == 5) {
                return -3;
            }

            String changeTmp = new String(returnBuf, "iso-8859-1");//convert byte[] to string
            int totalLen = changeTmp.indexOf(0);
            recv.append(changeTmp.substring(0, totalLen - 1));
            return 0;
        } else {
            if (iRet == -1) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                return iRet;
            } else if (iRet == -2) {
                transResult.Msg = "TIME OUT";
                getLog().v(transResult.Msg);
                return TIMEOUT_ERROR;
            }
            transResult.Msg = "TIME OUT";
            getLog().v(transResult.Msg);
            return iRet;
        }
    }

    private int recvByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) throws UnsupportedEncodingException {
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte propertyRecvMessage = 0;
        byte[] sRecved = new byte[10240];
        byte[] sRecv = new byte[2];

        String sep = "";//FS
        sep += (char) 0x1c;
        long iStart = System.currentTimeMillis();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
        for (int iRetries = 0; iRetries < 3; iRetries++) {
            while (!isTimeout(iStart,timeOut)) {
                if (isTimeout()){
                    iRecvLen[0] = 0;
                    getLog().v(transResult.Msg);
                    return TIMEOUT_ERROR;
                }

                getLog().d("ProcessUsb recvByETX cancelFlag:" + cancelFlag);
                if (1 == cancelFlag && ArrayUtil.isArrayClean(sRecved)) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);

                    usbConnection.reset();
                    int ret = usbConnection.syncWrite(sb.toString(), TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "SEND CANCEL CMD ERROR";
                        getLog().v(transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;
                    getLog().v(Log.convert2Hex(sb.toString(), 0));
                }

                Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
                int iRet = usbConnection.syncRead(sRecv, 1, TIMEOUT_S);

                getLog().d("ProcessUsb recvByETX iRet:" + iRet);
                switch (iRet) {
                    case 1:
                        if (iRecved == 0) {
                            if (sRecv[0] == 4) {
                                getLog().v(Log.convert2Hex(sRecv, 0, 1, 1));
                                continue;
                            } else if (sRecv[0] != 2)
                                continue;
                        } else {
                            // after ETX
                            if (iGotETX == 1) {
                                iGotLRC = 1;
                            }
                            if (sRecv[0] == 3) {
                                iGotETX = 1;
                            }
                        }
                        sRecved[iRecved++] = sRecv[0];
                        break;
                    case -2:
                        continue;
                    case 0:
                        break;
                    default:
                        return -1;
                }

                if (iMax == iRecved)//Recv size beyond sRecved
                {
                    getLog().v("Recv size beyond Max size 4096 bytes");
                    propertyRecvMessage = 21;
                }

                if (propertyRecvMessage != 0 || iGotLRC != 0) {
                    if (iGotLRC != 0) {
                        getLog().v(Log.convert2Hex(sRecved, 0, iRecved, 1));

                        int startIndex = 1;
                        int endIndex = iRecved - 1;

                        if (sRecved[iRecved - 1] == POSLinkCommon.lrc(sRecved, startIndex, endIndex - 1 - startIndex + 1)) {
                            String sLrc = new String(sRecved, "iso-8859-1");//convert byte[] to string
                            sLrc = sLrc.substring(1, iRecved - 1);
                            if (sLrc.substring(2, 5).contentEquals("A35")) {
                                String items[] = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if (!items[4].isEmpty()) {

                                    reportedStatus = Integer.parseInt(items[4]);
                                    hasReportedStatus = true;
                                    if(reportStatusListener != null)
                                        reportStatusListener.onReportStatus(reportedStatus);
                                    propertyRecvMessage = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = System.currentTimeMillis();
                                    continue;
                                }
                            }
                            propertyRecvMessage = 6;
                        } else {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                            getLog().v(transResult.Msg);
                            propertyRecvMessage = 21;
                        }
                    }
                } else {
                    continue;
                }

                String sSendRecvCh = String.valueOf((char) propertyRecvMessage);
                getLog().v(Log.convert2Hex(sSendRecvCh, 0));
                usbConnection.reset();
                iRet = usbConnection.syncWrite(sSendRecvCh, TIMEOUT_WRITE);
                if (iRet < 0) {
                    transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + iRet;
                    getLog().v(transResult.Msg);
                    return -1;
                }

                if (propertyRecvMessage == 6) {
                    iRecvLen[0] = iRecved - 2;
                    Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                    System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
                    return 0;
                } else {
                    propertyRecvMessage = 0;
                    iRecved = 0;
                    Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                    iGotLRC = 0;
                    iGotETX = 0;
                    break;
                }
            } // end while
        }
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        getLog().v(transResult.Msg);
        return -3;
    }

    private int recvByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) throws UnsupportedEncodingException {
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte[] sRecved = new byte[20480];
        byte[] charRecved = new byte[2];
        String sep = "";//FS
        sep += (char) 0x1c;
        int iStart = getTimerTick();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
        for (int iRetries = 0; iRetries < 3; iRetries++) {
            while (getTimerTick() - iStart < iTimeOut / 100) {
                if (isTimeout()){
                    iRecvLen[0] = 0;
                    getLog().v(transResult.Msg);
                    return TIMEOUT_ERROR;
                }

                Arrays.fill(charRecved, 0, charRecved.length, (byte) 0);
                int iRet = usbConnection.syncRead(charRecved, 1, TIMEOUT_S);
                switch (iRet) {
                    case 1:

                        // skip a leading STX
                        if (iRecved == 0 && charRecved[0] == 2) {
                            continue;
                        } else {
                            // after ETX
                            if (iGotETX == 1) {
                                iGotLRC = 1;
                            }
                            if (charRecved[0] == 3) {
                                iGotETX = 1;
                            }
                        }
                        sRecved[iRecved++] = charRecved[0];
                        break;
                    case 0:
                        break;
                    default:
                        getLog().v("Recv error");
                        return -1;
                }//end switch response message
                //Recv size beyond sRecved
                if (iMax == iRecved) {
                    cRecvCh = 21;
                    getLog().v("Recv size beyond Max size");
                }


                if (cRecvCh != 0 || iGotLRC != 0) {

                    if (iGotLRC != 0) {
                        getLog().v(Log.convert2Hex("[02]", sRecved, 0, iRecved, 1));

                        int startIndex = 0;
                        int endIndex = iRecved - 1;
                        if (sRecved[iRecved - 1] == POSLinkCommon.lrc(sRecved, startIndex, endIndex - 1 - startIndex + 1)) {
                            String sLrc = new String(sRecved, "iso-8859-1");//convert byte[] to string
                            sLrc = sLrc.substring(0, iRecved - 1);
                            if (sLrc.length() > 5 && sLrc.substring(2, 5).contentEquals("A35")) {
                                String items[] = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if (!items[4].isEmpty()) {
                                    reportedStatus = Integer.parseInt(items[4]);
                                    hasReportedStatus = true;
                                    if(reportStatusListener != null)
                                        reportStatusListener.onReportStatus(reportedStatus);
                                    cRecvCh = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = getTimerTick();
                                    continue;
                                }
                            }
                            cRecvCh = 6;
                        } else {
                            cRecvCh = 21;
                            transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                            getLog().v(transResult.Msg);
                        }//LRC error

                    }

                    usbConnection.reset();
                    byte[] bTmp = new byte[1];
                    bTmp[0] = cRecvCh;
                    String sSendTmp = new String(bTmp, "iso-8859-1");
                    iRet = usbConnection.syncWrite(sSendTmp, TIMEOUT_WRITE);
                    getLog().v(Log.convert2Hex(bTmp, 0, 1, 0));
                    if (iRet < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        getLog().v(transResult.Msg);
                        return -1;
                    }

                    if (cRecvCh == 6) {
                        iRecvLen[0] = iRecved - 1;
                        Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                        System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
                        return 0;
                    } else {
                        cRecvCh = 0;
                        iRecved = 0;
                        Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                        iGotLRC = 0;
                        iGotETX = 0;
                        break;
                    }
                } else {
                    continue;
                }

            } // end while
        }
        iRecvLen[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        getLog().v(transResult.Msg);
        return -3;
    }

    private boolean doTimeOut() {
        if (isTimeout()) {
            getLog().v("Process Trans time out");
            return true;
        }
        return false;
    }

    private static boolean isError(int ret) {
        return ret < 0;
    }

    private boolean isPacketComplete(List<Byte> byteBuffer) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
                return isPjPacketComplete(byteBuffer);
            else
                return isLegacyPacketComplete(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private boolean checkEOT(List<Byte> byteBuffer) {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && byteBuffer.size() >= 16)
            return byteBuffer.get(15).byteValue() == 4;
        else
            return byteBuffer.get(0).byteValue() == 4;
    }

    private boolean isLegacyPacketComplete(List<Byte> byteBuffer) {
        if (byteBuffer.size() == 0)
            return false;

        if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 1)
            return true;

        List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
        if (subList.contains((byte) 2)
                && subList.lastIndexOf(Byte.valueOf((byte) 3)) == subList.size() - 1)
            return true;
        else
            return false;
    }

    private boolean isPjPacketComplete(List<Byte> byteBuffer) throws UnsupportedEncodingException {
        if (byteBuffer.size() == 0)
            return false;

        String message = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
        if (byteBuffer.contains((byte) 4) && byteBuffer.size() == 16)
            return true;

        List<Byte> subList = byteBuffer.subList(0, byteBuffer.size() - 1);
        message = message.substring(1);
        int index = message.indexOf("PJ");
        if (message.startsWith("PJ") && message.length() > 15) {
            String headerLength = message.substring(index + 2, index + index + 2 + 3);
            String bodyLength = message.substring(index + 5, index + 5 + 6);
            int length = Integer.parseInt(headerLength) + Integer.parseInt(bodyLength);
            if (subList.contains((byte) 2) && byteBuffer.size() == length + 2) {
                return true;
            }
        }
        return false;
    }

    public static int computeTimeout(int len) {
        double x = ((128 + 5 - len) / 33);
        return 25 / ((int) x);
    }

    //=================proxy===============================
    private boolean addResponseWithProxy(String response) {
        return filterResponse(response, new AddListener() {
            @Override
            public void onSuccess(String msg) {
                if (!PaxStringUtil.isEmpty(msg))
                    ProcessWithCable.this.addResponse(msg);
            }
        });
    }

    @Override
    protected void addResponse(String response) {
        super.addResponse(response);
    }

    protected boolean filterResponse(String response, AddListener listener) {
        String tranType = response.substring(3, 6);
        if (tranType.equals("P00") && proxy != null) {
            if (response.startsWith("\u0002")) {
                response = response.substring(3);
                if (response.charAt(response.length() - 2) == '\u0003')
                    response = response.substring(0, response.length() - 2);
            }

            response = proxy.proxyProcess(response);

            if (response.equals("HOST_CONNECT_ERROR") || response.equals("POS_CONNECT_ERROR")) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = "POSLINK PROXY ERROR: PROXY " + response;
                return false;
            }
            listener.onSuccess(response);
        }
        listener.onSuccess("");
        return true;
    }

    private interface AddListener {
        void onSuccess(String msg);
    }

    private String packUpdateResource(int packageNum, String[] str, InputStream in, String flag) throws IOException {
        String requestStr;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String data, offset = "0";
            data = ManagePacker.encodeFileStr(in, PJ_DATA_SIZE);
            offset = String.valueOf(packageNum * PJ_DATA_SIZE);
            String jsonStr = ManagePacker.packUpdateResourceJson(str[2], offset, flag, data, str[3]);
            if (PaxStringUtil.isEmpty(jsonStr)) return null;
            requestStr = ManagePacker.packPjFrame(jsonStr, packageNum, flag, true);
        } else {
            String data = ManagePacker.encodeFileStr(in, 3000);
            requestStr = ManagePacker.packageUpdateResource(packageNum, data, flag, str[2], str[3]);
        }
        return requestStr;
    }
}
