package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.NumberUtils;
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
import java.util.List;

public class ProcessWithCable extends ProcessBase {
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_S = 800;
    public static final int TIMEOUT_WRITE = 5000;
    public static final int TIMEOUT_ERROR = -2;
    public static final String CMD_A_09 = "A09";
    private INormalConnection connection;
    private Proxy proxy;
    private String rawResponse;

    public ProcessWithCable(INormalConnection con) {
        this.connection = con;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        int ret = connection.open();
        if (isErrorCode(ret)) {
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
        InputStream photoStream = null;
        File photo = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String request = requestsList.get(i);
                String[] fields = request.split(",");
                if ("A18".equals(fields[0])) {
                    if (fields.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    } else {
                        if (null == photo) {
                            photo = new File(fields[1]);
                        }
                        if (photoStream == null) {
                            photoStream = new FileInputStream(photo);
                        }
                        String packageFlag = "";
                        if (i == requestsList.size() - 1) {
                            packageFlag += "0";
                        } else {
                            packageFlag += "1";
                        }
                        request = buildFilePackage(i, fields, photoStream, packageFlag);
                        if (null == request) {
                            transResult.Msg = "PACK ERROR ";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return transResult;
                        }
                    }
                }

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                String packType = request.substring(1, 2);
                boolean autoRes = "1".equals(packType);
                if (isTransactionTimedOut()) {
                    return transResult;
                }
                if (isErrorCode(sendData(request))) {
                    LogStaticWrapper.getLog().v("Process Trans Send Error");
                    return transResult;
                }

                if (!autoRes) {
                    if (isTransactionTimedOut()) {
                        return transResult;
                    }
                    StringBuilder responseCache = new StringBuilder();
                    int result = receiveResponse(responseCache, i == (requestsList.size() - 1));
                    response = responseCache.toString();

                    if (result < 0) {
                        if (result == ProcessWithCable.TIMEOUT_ERROR) {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                        } else if (result == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (result == -4) {
                            transResult.Msg = "RECV EOT ERROR";
                        } else if (result == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else if (result == -5) {

                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg + result);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (!NumberUtils.isEmpty(rawResponse)) {
                        if(!handleProxyResponse(rawResponse)) {
                            LogStaticWrapper.getLog().e(transResult.Msg + result);
                            return transResult;
                        }
                    }

                    if (checkNeedAbort(response)) {
                        break;
                    }
                }
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (photoStream != null) {
                try {
                    photoStream.close();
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
        if (connection != null) {
            connection.close();
        }
    }

    private int sendData(String packet) throws UnsupportedEncodingException {
        if (packet.length() > 6000) {
            connection.reset();
            String fragment;
            int pktNum = packet.length() / 6000;
            if (packet.length() % 6000 != 0) {
                pktNum += 1;
            }
            int retryNum = 0;

            while (retryNum < 3) {
                int start = 0;
                int end = 6000;
                for (int i = 0; i < pktNum; i++) {
                    if (i == pktNum - 1) {
                        fragment = packet.substring(start);
                    } else {
                        fragment = packet.substring(start, end);
                    }
                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);

                        return -1;
                    }
                    int ret = connection.syncWrite(fragment, ProcessWithCable.TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -2;
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    start = end;
                    end += 6000;
                }
                LogStaticWrapper.getLog().v(Log.convert2Hex(packet, 0));
                Integer retResult = null;
                // recv ACK
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    retResult = waitForPjAck();
                } else {
                    retResult = waitForAck(4000);
                }

                if (retResult != null) {
                    return retResult;
                }
                retryNum++;
            }
            if (retryNum == 3) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -3;
            }
        } else {
            int ret = sendWithAck(packet);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }

    private Integer waitForPjAck() {
        byte[] rbuf = new byte[16];
        int rCount;

        int len = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            byte[] tmp = new byte[16 - len];
            rCount = connection.syncRead(tmp, 16 - len, TIMEOUT_L);
            if (rCount > 0) {
                System.arraycopy(tmp, 0, rbuf, len, rCount);
                len += rCount;
            }
            if (len == 16 || isTimeout(startTime, 4000)) {
                break;
            }
        }

        LogStaticWrapper.getLog().v(Log.convert2Hex(rbuf, 0, rbuf.length, 1));
        if (rbuf[15] == 0x06) {
            return 0;
        }
        return null;
    }

    private Integer waitForAck(int s) throws UnsupportedEncodingException {
        byte ACK = 0x06;
        byte[] rbuf = new byte[2];
        byte[] buf = new byte[5 * 1024];
        int len = 0;
        boolean isGetAck = false;
        int rCount;
        boolean isFirstRead = true;
        long startTime = System.currentTimeMillis();
        while (true) {
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            rCount = connection.syncRead(rbuf, 1, TIMEOUT_L);
            if (rCount == 1) {
                if (isFirstRead && rbuf[0] == ACK) {
                    isGetAck = true;
                    break;
                } else {
                    buf[len++] = rbuf[0];
                    isFirstRead = false;
                }
            }
            if (isTimeout(startTime, s)) {
                break;
            }
        }

        String rBuffer = "";
        if (!isFirstRead) {
            rBuffer = new String(buf, 0, len, "iso-8859-1");
        }
        if (isGetAck) {
            rBuffer = new String(rbuf, 0, 1, "iso-8859-1");
        }
        LogStaticWrapper.getLog().v(Log.convert2Hex(rBuffer, 1));
        if (isGetAck) {
            return 0;
        }
        return null;
    }

    private int sendWithAck(String packet) throws UnsupportedEncodingException {
        int ret = -1;

        byte[] rbuf = new byte[2];
        for (int retry = 0; retry < 1; ++retry) {
            rbuf[0] = 0x00;
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            connection.reset();
            ret = connection.syncWrite(packet, TIMEOUT_WRITE);
            if (ret < 0) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + ret;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return ret;
            }

            LogStaticWrapper.getLog().v(Log.convert2Hex(packet, 0));

            Integer retResult = null;
            // recv ack
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                retResult = waitForPjAck();
            } else {
                retResult = waitForAck(4000 * 2);
            }

            if (retResult != null) {
                return retResult;
            }
        }
        transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
        return -1;
    }

    private int receiveResponse(final StringBuilder responseBuilder, boolean isLastPackage) throws IOException {
        final byte STX = 0x02;
        final byte ETX = 0x03;
        final byte NAK = 0x15;
        final char FS = 0x1C;
        int readRet;
        int readLengthEach;
        String mTemp;
        List buf;
        byte[] rbuf;
        int ret = 0;
        final String SEP = "" + FS;

        for (int i = 0; i < 6; i++) {
            if (checkTimeout(isLastPackage)) {
                transResult.Msg = "RECV EOT ERROR";
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -4;
            }

            if (i == 5) {
                LogStaticWrapper.getLog().e("TIME OUT");
                return -1;
            }

            while (!checkTimeout(isLastPackage)) {
                buf = new ArrayList(0x1000);
                int maxReadLength = 100;
                readLengthEach = 1;
                do {
                    if (checkTimeout(isLastPackage)) {
                        LogStaticWrapper.getLog().e("TIME OUT");
                        return -1;
                    }

                    if (1 == cancelFlag && 0 == buf.size()) {
                        StringBuffer command = new StringBuffer();
                        packCancelCommand(command);
                        connection.reset();
                        ret = connection.syncWrite(command.toString(), TIMEOUT_WRITE);
                        if (ret < 0) {
                            transResult.Msg = "SEND CANCEL CMD ERROR";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2;
                        LogStaticWrapper.getLog().v(Log.convert2Hex(command.toString(), 0));
                    }

                    rbuf = new byte[readLengthEach];
                    readRet = connection.syncRead(rbuf, readLengthEach, computeTimeout(readLengthEach));

                    if (readRet > 0) {
                        ArrayUtil.addByteArray(buf, rbuf, 0, readRet);
                        // read in growing chunks, capped at maxReadLength bytes
                        readLengthEach = Math.min(readLengthEach * 2, maxReadLength);
                    } else if (-1 == readRet) { // read error
                        return -3;
                    }
                } while (!isFrameComplete(buf));

                if (0 == buf.size()) {
                    connection.reset();
                    String sNAK = String.valueOf((char) NAK);
                    ret = connection.syncWrite(sNAK, ProcessWithCable.TIMEOUT_WRITE);
                    break;
                }

                boolean eotReceived = isEotReceived(buf);
                if (eotReceived) {
                    LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(buf), 0, buf.size(), 1));
                    if (responseBuilder.length() != 0) {
                        return 0;
                    }
                    return -2; // get EOT on no data received
                }

                mTemp = new String(ArrayUtil.byteListToArray(buf), "iso-8859-1");
                LogStaticWrapper.getLog().v(Log.convert2Hex(mTemp, 1));
                boolean checkLrc = POSLinkCommon.checkLrc(buf);
                if (checkLrc) {
                    String sLastPkg = mTemp;

                    if (sLastPkg.length() > 5 && sLastPkg.substring(3, 6).contentEquals("A35")) {
                        sLastPkg = sLastPkg.substring(3, sLastPkg.length() - 2);
                        String[] parts = sLastPkg.split(SEP);
                        if (!parts[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(parts[4]);
                            hasReportedStatus = true;

                            if (reportStatusListener != null) {
                                reportStatusListener.onReportStatus(reportedStatus);
                            }

                            --i;
                            continue;
                        }
                    }

                    if (mTemp.startsWith(String.valueOf((char) STX))) {
                        if (mTemp.length() > 5 && !mTemp.substring(3, 6).contentEquals("P00")) {
                            addResponse(mTemp);
                        }

                        rawResponse = mTemp;
                        if (!mTemp.substring(1).startsWith("PJ")) {
                            mTemp = mTemp.substring(3); // remove the leading frame header
                        } else {
                            mTemp = mTemp.substring(1);
                        }

                        if (mTemp.charAt(mTemp.length() - 2) == ETX) {
                            mTemp = mTemp.substring(0, mTemp.length() - 2); // remove ending ETX and the byte after it
                        }
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        sendPjAck(mTemp.substring(11, 14));
                        responseBuilder.append(mTemp.substring(15, mTemp.length() - 1));
                        if (isLastPackage) {
                            continue;
                        } else {
                            return 0;
                        }
                    }

                    responseBuilder.append(mTemp);

                    sendAck();
                    continue;
                } else {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    connection.reset();
                    String s_NAK = String.valueOf((char) NAK);
                    ret = connection.syncWrite(s_NAK, ProcessWithCable.TIMEOUT_WRITE);
                    break;
                }
            }
        }
        return 0;
    }

    void sendAck() {
        String ACK = String.valueOf((char) 0x06);
        connection.reset();
        connection.syncWrite(ACK, ProcessWithCable.TIMEOUT_WRITE);
        LogStaticWrapper.getLog().v(Log.convert2Hex(ACK, 0));
    }

    void sendPjAck(String s) {
        connection.reset();
        String packet = "PJ015000001" + s + "0" + "\u0006";
        connection.syncWrite(packet, ProcessWithCable.TIMEOUT_WRITE);
        LogStaticWrapper.getLog().v(Log.convert2Hex(packet, 0));
    }

    private static boolean isErrorCode(int code) {
        return (code < 0);
    }

    private boolean checkTimeout(boolean isLastPackage) {
        if (isLastPackage) {
            return isTimeoutForLastPackage();
        } else {
            return isTimeout();
        }
    }

    private boolean isFrameComplete(List<Byte> buffer) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isPjFrameComplete(buffer);
            } else {
                return isNonPjFrameComplete(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isEotReceived(List<Byte> buffer) {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ &&
                buffer.size() >= 16) {
            return buffer.get(15).byteValue() == 0x04;
        } else {
            return buffer.get(0).byteValue() == 0x04;
        }
    }

    private boolean isTransactionTimedOut() {
        if (isTimeout()) {
            LogStaticWrapper.getLog().v("Process Trans time out");
            return true;
        }
        return false;
    }

    private boolean isNonPjFrameComplete(List<Byte> buffer) {
        if (buffer.size() == 0) return false;
        if (buffer.contains((byte) 0x04) && buffer.size() == 1) {
            return true;
        }
        List<Byte> list;
        list = buffer.subList(0, buffer.size() - 1);
        if (list.contains((byte) 0x02)
                && list.lastIndexOf(Byte.valueOf((byte) 0x03)) == list.size() - 1) {
            return true;
        }
        return false;
    }

    private boolean isPjFrameComplete(List<Byte> buffer) throws UnsupportedEncodingException {
        if (buffer.size() == 0) return false;
        String s = new String(ArrayUtil.byteListToArray(buffer), "iso-8859-1");

        if (buffer.contains((byte) 0x04) && buffer.size() == 16) {
            return true;
        }
        List<Byte> list;
        list = buffer.subList(0, buffer.size() - 1);
        String fragment = s.substring(1);
        int markIndex = fragment.indexOf("PJ");
        String st;
        String headLengthStr;
        int expected;
        if (fragment.startsWith("PJ") && fragment.length() > 15) {
            st = fragment.substring(markIndex + 2, markIndex + 2 + 3);
            headLengthStr = fragment.substring(markIndex + 5, markIndex + 5 + 6);
            expected = Integer.parseInt(st) + Integer.parseInt(headLengthStr);
        } else {
            return false;
        }

        if (list.contains((byte) 0x02)
                && buffer.size() == (expected + 2)) {
            return true;
        }
        return false;
    }

    public static int computeTimeout(int size) {
        return 25 / (int) ((double) ((133 - size) / 33));
    }

    private interface ResponseListener {
        void onResponse(String response);
    }

    private boolean handleProxyResponse(final String rawResponse) {
        return filterResponse(rawResponse, new ResponseListener() {
            @Override
            public void onResponse(String proxyResponse) {
                if(!NumberUtils.isEmpty(proxyResponse)) {
                    addResponse(proxyResponse);
                }
            }
        });
    }

    @Override
    protected void addResponse(String resp) {
        super.addResponse(resp);
    }

    protected boolean filterResponse(String mTemp, ResponseListener listener) {
        String cmd = mTemp.substring(3, 6);
        if (cmd.equals("P00") && proxy != null) {
            if (mTemp.startsWith(String.valueOf((char) 0x02))) {
                mTemp = mTemp.substring(3); // remove the leading frame header
                if (mTemp.charAt(mTemp.length() - 2) == 3) {
                    mTemp = mTemp.substring(0, mTemp.length() - 2); // remove ending ETX and the byte after it
                }
            }
            String proxyProcess = proxy.proxyProcess(mTemp);
            if (proxyProcess.equals("HOST_CONNECT_ERROR")
                    || proxyProcess.equals("POS_CONNECT_ERROR")) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = "POSLINK PROXY ERROR: PROXY " + proxyProcess;
                return false;
            }
            listener.onResponse(proxyProcess);
        }
        listener.onResponse("");
        return true;
    }

    private String buildFilePackage(int i, String[] fields, InputStream photoStream, String packageFlag) throws IOException {
        String request;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String isLastPackage = "0";
            String content = PackManager.readBase64Chunk(photoStream, PJ_DATA_SIZE);
            String packageOffset = String.valueOf(i * PJ_DATA_SIZE);
            String requestInfo = PackManager.buildUploadResourceJson(fields[2], packageOffset, packageFlag, content);
            if (NumberUtils.isEmpty(requestInfo)) {
                return null;
            }
            request = PackManager.buildPjMessage(requestInfo, i, packageFlag, true);
        } else {
            String content = PackManager.readBase64Chunk(photoStream, 3000);
            request = PackManager.buildFileFrame(i, content, packageFlag, fields[2]);
        }
        return request;
    }
}
