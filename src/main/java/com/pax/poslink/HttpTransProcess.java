/*
 * Runs each request in the list over its own connection as an HTTP exchange: connect, write the
 * request, read the reply, close. receiveResponse reads until isHttpMessageComplete sees a framed
 * body after the header, requires a 200 status code, and strips the header. It then stores the
 * body's inner text in response, skipping over A35 status reports. Per-request state inherited
 * from ProcessBase (response, hasReportedStatus, the timer tick, cancelFlag) is reset around each
 * request, and transResult carries the outcome.
 */
package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;

class HttpTransProcess extends ProcessBase {
    private IConnection connection;

    protected HttpTransProcess() {
    }

    public HttpTransProcess(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        // send request data (maybe there are more than 1 requests in the list)
        for (int i = 0; i < requestsList.size(); ++i) {
            // Requests run strictly in order. The first failure returns transResult at once, and
            // later requests are never sent.
            hasReportedStatus = false;
            response = "";
            String request = requestsList.get(i);
            setTimerTick(0);

            //------------------START------------------tcp--------------
            int info = connection.connect();
            // Connect codes: -3 is reported as an invalid destination IP, and -1 or any other
            // negative code as a plain connect error.
            if (info < 0) {
                if (info == -1) {
                    transResult.Msg = "CONNECT ERROR";
                } else if (info == -3) {
                    // mean the dest ip is invalid.
                    transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
                } else {
                    transResult.Msg = "CONNECT ERROR";
                }
                // something wrong, just return error
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
            //---------------------END---------------tcp--------------

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // send out request data
            info = sendRequest(request, timeOut);
            // sendRequest only writes the bytes. No acknowledgement is awaited before the reply is
            // read.
            if (info < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + info);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            {
                //receive response
                info = receiveResponse(timeOut);
                // receiveResponse gives -1 on timeout and -3 on bad data or an unexpected status
                // code. Each code is logged with its message appended.
                if (info < 0) {
                    if (info == -2) {
                        transResult.Msg = "SESSION END";
                    } else if (info == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (info == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (info == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }

                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + info);
                    return transResult;
                }
                // A response shorter than 15 characters counts as a failure. The message is
                // replaced unless the result code reads "TIME OUT".
                if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return transResult;
                }

                //---------------------START--------------tcp---------------------
                connection.close();
                // The connection is closed only after an accepted response, and the pause comes
                // after the close. The early returns above leave the connection open.
                Thread.sleep(50);
                //---------------------END--------------tcp---------------------
            }

            //clear the cancel flag for the next request
            cancelFlag = 0;

        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    /**
     * Returns -1 only when the overall timeout has already passed. Write errors come out as
     * IOException.
     */
    private int sendRequest(String req, int timeout) throws IOException {
        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        connection.send(req);
        return 0;
    }

    /**
     * Receives the HTTP response. A reported status (A35) is recorded and receiving goes on.
     * @param timeout wait time per attempt, divided by 100 into timer ticks
     * @return 0 on success, -1 on timeout, -3 on bad data
     * @throws IOException
     */
    private int receiveResponse(int timeout) throws IOException {
        byte[] buffer = new byte[1024];
        StringBuilder message = new StringBuilder();
        int nRet;
        int NO_CODE_MAX = 6;
        int CYCLE_SLEEP = 200;
        int POLICY = 100;
        // There are up to six attempts, and only an A35 status report leads to another one; every
        // other outcome returns. Each attempt waits up to timeout / 100 timer ticks for data
        // (timeout 30000 gives 300), then reads regardless.
        for (int s = 0; s < NO_CODE_MAX; s++) {
            int beginTime = getTimerTick();
            //wait until data arrives or timeout
            while (getTimerTick() - beginTime < timeout / POLICY) {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }
                if (1 == cancelFlag) {//send cancel command
                    StringBuffer cancelCommand = new StringBuffer();
                    packCancelCommand(cancelCommand);
                    connection.send(cancelCommand.toString());
                    cancelFlag = 2; //means already send
                }
                try {
                    if (connection.ready()) {
                        break;
                    }
                    Thread.sleep(CYCLE_SLEEP);  //cycle 200ms
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
            try {
                // Reads 1024-byte chunks with a 40 ms pause until nothing is pending and
                // isHttpMessageComplete holds. ISO-8859-1 keeps each byte as one character. The
                // SocketTimeoutException thrown here on overall timeout gives -1, and any other
                // exception gives -3.
                do {
                    if (isTimeout()) {
                        throw new SocketTimeoutException();
                    }
                    nRet = connection.receive(buffer, 0, buffer.length);
                    if (nRet > 0) {
                        message.append(new String(buffer, 0, nRet, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                }
                while (connection.ready() || !isHttpMessageComplete(message));
            } catch (Exception e) {
                Log.exceptionLog(e);
                return (e instanceof SocketTimeoutException) ? -1 : -3;
            }
            LogStaticWrapper.getLog().v(Log.convert2Hex(message.toString(), 1));

            //ensure response message
            {
                if (message.length() <= 0) {
                    transResult.Msg = "BAD REQEUST";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -3;
                }
                String CONTROL_CODE = " ";
                // The status code is the three characters after the first space, so "HTTP/1.1 200
                // OK" yields "200". No space at all, or a space at index 0, is treated as a bad
                // reply.
                int indexFirst = message.indexOf(CONTROL_CODE);
                if (indexFirst <= 0) {
                    transResult.Msg = "BAD REQEUST";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -3;
                }
                if (!message.substring(indexFirst + CONTROL_CODE.length(), indexFirst + CONTROL_CODE.length() + 3).equals("200")) {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -3;
                }
            }

            //delete the http head in the message
            {
                final String HTTP_HEADER_END_SYMBOL = "\r\n\r\n";
                final String FS = "\u001c";
                int indexHttpHeaderEnd = message.lastIndexOf(HTTP_HEADER_END_SYMBOL);
                // Everything up to and including the last blank line is dropped, leaving the
                // framed body.
                message = new StringBuilder(message.substring(indexHttpHeaderEnd + HTTP_HEADER_END_SYMBOL.length()));

                // The body loses its first three and last two characters, and the first FS field
                // is the command code. For A35, field 4 is the status, and a non-numeric value is
                // only logged. Both response and message are then cleared before the next attempt.
                String content = message.substring(3, message.length() - 2);
                String[] transDatas = content.split(FS);
                if ("A35".equals(transDatas[0])) {
                    String reportedStatus = transDatas[4];
                    try {
                        this.reportedStatus = Integer.parseInt(reportedStatus);
                        this.hasReportedStatus = true;
                    } catch (NumberFormatException e) {
                        Log.exceptionLog(e);
                    }
                    response = "";
                    message.setLength(0);
                } else {
                    response = content;
                    // response holds the inner text, while addResponse gets the whole body with
                    // its framing.
                    addResponse(message.toString());
                    return 0;
                }
            }
        }
        // Reached only after six status reports in a row without a final reply.
        return -3;
    }

    /**
     * Looks from the first blank line onward, drops the last character (the LRC), and requires an
     * STX somewhere and an ETX as the final remaining character. Example: header, blank line, STX
     * … ETX LRC is complete. Before a blank line arrives, substring(-1) throws and the result is
     * false, so reading continues.
     */
    private static boolean isHttpMessageComplete(StringBuilder message) {
        final char STX = 0x02;
        final char ETX = 0x03;

        try {
            final String RESPONSE_MESSAGE_BEGIN_MARK = "\r\n\r\n";
            String last_message = message.substring(message.indexOf(RESPONSE_MESSAGE_BEGIN_MARK));
            last_message = last_message.substring(0, last_message.length() - 1);

            if (last_message.contains("" + STX)        // non-empty message must have a stx.
                    && last_message.lastIndexOf("" + ETX) == last_message.length() - 1     // last char of message must be a etx
            ) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
