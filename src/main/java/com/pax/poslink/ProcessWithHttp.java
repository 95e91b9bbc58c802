package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;

class ProcessWithHttp extends ProcessBase {
    private IConnection connection;

    /**
     * create a http processor
     */
    protected ProcessWithHttp() {
    }

    public ProcessWithHttp(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public ProcessTransResult process() throws IOException {
        int iRet = -1, i;
        initTran();
        StringBuffer Request;
        for (i = 0; i < requestsList.size(); i++) {
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            Request = new StringBuffer();

            Request.append(requestsList.get(i));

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
            iRet = sendRequest(Request, timeOut);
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

    private int sendRequest(StringBuffer Request, int timeOut) throws IOException {
        int iRet = 0;
        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        connection.send(Request.toString());
        return iRet;
    }

    private int receiveResponse(int timeOut) throws IOException {
        byte[] TPRT = new byte[1024];
        int indLen;
        int iRet;
        StringBuilder response1 = new StringBuilder();

        for (int i = 0; i < 6; i++) {
            final int delay = timeOut / 100;
            int n = getTimerTick();
            while (getTimerTick() - n < delay) {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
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

            // keep reading while data is pending or the frame is not complete yet
            try {
                do {
                    if (isTimeout()) {
                        throw new SocketTimeoutException();
                    }
                    iRet = connection.receive(TPRT, 0, TPRT.length);
                    if (iRet > 0) {
                        response1.append(new String(TPRT, 0, iRet, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                }
                while (connection.ready() || !isFrameComplete(response1));
            } catch (Exception e) {
                Log.exceptionLog(e);
                return (e instanceof SocketTimeoutException) ? -1 : -3;
            }

            LogStaticWrapper.getLog().v(Log.Convert2Hex(response1.toString(), 1));

            if (response1.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            // the HTTP status code follows the first space of the status line
            indLen = response1.indexOf(" ");
            if (indLen <= 0) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }
            if (response1.length() < indLen + 4 || !response1.substring(indLen + 1, indLen + 4).equals("200")) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            indLen = response1.lastIndexOf("\r\n\r\n");
            response1 = new StringBuilder(response1.substring(indLen + 4));

            if (response1.length() < 5) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            String res = response1.substring(3, response1.length() - 2);

            String[] fields  = res.split("\u001c");
            if (!"A35".equals(fields[0])) {
                response = res;
                return 0;
            }
            if (fields.length < 5) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }
            try {
                reportedStatus = Integer.parseInt(fields[4]);
                hasReportedStatus = true;
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
            }
            response = "";
            response1.setLength(0);
        }
        return -3;
    }

    private static boolean isFrameComplete(StringBuilder response) {
        try {
            String str = response.substring(response.indexOf("\r\n\r\n"));
            String str1 = str.substring(0, str.length() - 1);
            if (!str1.contains("\u0002") || (str1.lastIndexOf("\u0003") != str1.length() - 1)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
