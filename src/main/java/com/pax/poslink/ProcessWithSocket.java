package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class ProcessWithSocket extends ProcessBase {
    private IConnection connection;

    /**
     * create a socket processor
     */
    protected ProcessWithSocket() {
    }

    public ProcessWithSocket(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public ProcessTransResult process() throws IOException, InterruptedException {
        int iRet = -1, i;
        initTran();
        StringBuffer Request;
        for (i = 0; i < requestsList.size(); i++) {
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            Request = new StringBuffer();

            Request.append(requestsList.get(i));

            if (i > 0) {
                Thread.sleep(300);
            }

            iRet = connection.connect();
            if (iRet < 0) {
                if (iRet == -1) {
                    transResult.Msg = "CONNECT ERROR";
                } else if (iRet == -3) {
                    transResult.Msg = "IP FORMAT ERROR";
                } else {
                    transResult.Msg = "CONNECT ERROR";
                }
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
            iRet = sendAndAwaitAck(Request);
            if (iRet < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            iRet = receiveResponse(timeOut);

            if (iRet < 0) {
                if (iRet == -2) {
                    transResult.Msg = "SESSION END";
                } else if (iRet == -3) {
                    transResult.Msg = "RECV DATA ERROR";
                } else if (iRet == -4) {
                    transResult.Msg = "SOCKET RECV EOT ERROR";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                }
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                return transResult;
            }

            if (response.length() >= 15) {
                connection.close();
                cancelFlag = 0;
            } else {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    private int sendAndAwaitAck(StringBuffer Request) throws IOException {
        byte[] TPRT = new byte[2];
        TPRT[0] = 0;
        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        connection.send(Request.toString());
        final int delay = 90;
        int n = getTimerTick();
        while (getTimerTick() - n < delay) {
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }
            if (connection.ready()) {
                connection.receive(TPRT, 0, 1);
                break;
            }
        }

        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf(TPRT[0]), 1));
        // 0x06 is ACK
        if (TPRT[0] == 6) {
            return 0;
        } else {
            transResult.Msg = "RECV ACK ERROR";
            return -1;
        }
    }

    private int receiveResponse(int timeOut) throws IOException {
        int trySize = 4096;
        byte[] TPRT = new byte[trySize];
        int iRet;
        String delimiter = String.valueOf('\u001c');
        boolean receiveACK = false;
        for (int i = 0; i < 6; i++) {
            final int delay = timeOut / 100;
            int n = getTimerTick();
            while (getTimerTick() - n < delay) {
                if (isTimeout()) {
                    if (receiveACK) {
                        return 0;
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                }

                if (1 == cancelFlag) //cancel
                {
                    StringBuffer Request = new StringBuffer();
                    packCancelCommand(Request);
                    connection.send(Request.toString());
                    cancelFlag = 2;
                }

                try {
                    if (!connection.ready()) {
                        Thread.sleep(200);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            if (i == 5) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
                return -1;
            }

            List<Byte> responseOut = new ArrayList<>(trySize);

            // keep reading while data is pending or the frame is not complete yet
            try {
                do {
                    if (isTimeout()) {
                        throw new SocketTimeoutException();
                    }
                    iRet = connection.receive(TPRT, 0, TPRT.length);
                    if (iRet > 0) {
                        ArrayUtil.addByteArray(responseOut, TPRT, 0, iRet);
                    }
                    Thread.sleep(20);
                } while (connection.ready() || !isFrameComplete(responseOut));
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

            if (responseOut.size() == 0) {
                connection.reset();
                connection.send(String.valueOf('\u0015'));
                break;
            }
            // 0x04 is EOT
            if (responseOut.get(0) == 4) {
                if (receiveACK) {
                    return 0;
                } else {
                    return -2;
                }
            }

            // more than one STX: keep only the data before the last one
            Byte[] cmd = responseOut.subList(0, responseOut.size() - 1).toArray(new Byte[responseOut.size() - 1]);
            int stxIndex = ArrayUtil.countOccurrences(cmd, (byte) 2);
            if (stxIndex >= 2) {
                responseOut = responseOut.subList(0, responseOut.lastIndexOf((byte) 2));
            }

            if (!POSLinkCommon.checkLrc(responseOut)) {
                connection.reset();
                connection.send(String.valueOf('\u0015'));
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
                continue;
            }
            String curReportsString = new String(ArrayUtil.byteListToArray(responseOut), "iso-8859-1");
            LogStaticWrapper.getLog().v(Log.Convert2Hex(curReportsString, 1));
            receiveACK = true;

            if (curReportsString.length() >= 3 + 3 && curReportsString.substring(3, 3 + 3).contentEquals("A35"))
            {
                String msgId = curReportsString.substring(3, curReportsString.length() - 2);
                String[] seg = msgId.split(delimiter);
                if (seg.length > 4 && !seg[4].isEmpty()) //status flag
                {
                    reportedStatus = Integer.parseInt(seg[4]);
                    hasReportedStatus = true;
                    n = getTimerTick();
                    i--;
                    receiveACK = false;
                    continue;
                }
            }

            if ((curReportsString).startsWith("\u0002")) { //first frame
                response = curReportsString.substring(Math.min(3, curReportsString.length()));
                if (response.length() >= 2 && response.charAt(response.length() - 2) == '\u0003') {
                    response = response.substring(0, response.length() - 2);
                    connection.send(String.valueOf('\u0006'));
                    return 0;
                }
            } else {
                if (curReportsString.length() >= 2 && (curReportsString.charAt(curReportsString.length() - 2) == '\u0003')) {
                    response += curReportsString.substring(0, curReportsString.length() - 2);
                    connection.send(String.valueOf('\u0006'));
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf('\u0006'), 0));
                    return 0;
                }
                response += curReportsString;
            }
        }
        response = "";
        return -3;
    }

    private static boolean isFrameComplete(List<Byte> buffer) {
        try {
            if ((buffer.contains((byte) 4)) && (buffer.size() == 1)) {
                return true;
            }

            List<Byte> frame = buffer.subList(0, buffer.size() - 1);
            if (!frame.contains((byte) 2) || (frame.lastIndexOf((byte) 3) != frame.size() - 1)) {
                return false;
            }
            if (!POSLinkCommon.checkLrc(buffer)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
