/*
 * Runs a list of framed request strings over an IConnection, where each request sent must be
 * answered by a single ACK byte before any response is read. process picks a mode from the second
 * character of the first request: "0" or "1" keeps one connection open for the whole list, and any
 * other character opens and closes a connection per request. receiveMessages reads frames through
 * receiveBytes until isFrameComplete holds, checks the LRC, answers with ACK or NAK, gathers
 * segments into the inherited response field and records A35 status reports. State inherited from
 * ProcessBase (transResult, response, cancelFlag, the timer tick) is reset per request and holds
 * the outcome.
 */
package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class AckTransProcess extends ProcessBase {
    /**
     * Used by every method here for connect, send, ready, receive, reset and close, so one
     * instance carries the whole exchange.
     */
    private IConnection connection;

    protected AckTransProcess() {
    }

    public AckTransProcess(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        // The mode check reads requestsList.get(0).substring(1, 2), so an empty list or a first
        // request shorter than two characters throws here.
        initTran();
        // Only the first request sets the mode. With "1" or "0" all requests share one connection;
        // any other character gives one connection per request.
        String style = requestsList.get(0).substring(1, 2);
        if ("1".equals(style) || "0".equals(style)) {
            return processSingle();
        } else {
            return processMultiple();
        }
    }

    /**
     * Process multiple requests. Each request is sent over its own connection, receiving response after each request.
     *
     * @return Result of multiple requests
     * @throws Exception on I/O errors or interruption.
     */
    private ProcessTransResult processMultiple() throws Exception {
        // These codes match what receiveMessages returns: -1 is the overall timeout, -2 is an EOT
        // before any data, and -3 is missing or bad data.
        final int TIMEOUT_EXCEPTION = -1;
        final int RECV_EOT_RESP = -2;
        final int RECEIVE_DATA_ERROR = -3;
        final int SOCET_RECV_EOT_RESP = -4;

        // send request data (maybe there are more than 1 requests in the list)
        for (int i = 0; i < requestsList.size(); ++i) {
            // The status-report flag and the response text start fresh, and the timer tick
            // restarts from 0 for each request.
            hasReportedStatus = false;
            response = "";
            String request = requestsList.get(i);
            setTimerTick(0);

            // connect
            if (!connect()) return transResult;

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // send out request data
            int sendResult = sendAndWaitAck(request);
            // A negative result means no ACK arrived or the overall timeout hit. transResult.Msg
            // then holds any reason sendAndWaitAck set.
            if (sendResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + sendResult);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            //receive response
            int resp = receiveMessages(timeOut);
            // In this mode every request waits for a response, whatever its second character.
            if (resp < 0) {
                if (resp == TIMEOUT_EXCEPTION) {
                    transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                } else if (resp == RECEIVE_DATA_ERROR) {
                    transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                } else if (resp == SOCET_RECV_EOT_RESP) {
                    transResult.Msg = "SOCKET RECV EOT ERROR";
                } else if (resp == RECV_EOT_RESP) {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                } else {
                    transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                }

                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + resp);

                return transResult;
            }
            // A response shorter than 15 characters counts as a failure. The message is
            // overwritten unless the result code already reads "TIME OUT", so a timeout reason is
            // kept.
            if (response.length() < 15) {
                if (!"TIME OUT".equals(transResult.Code.toString())) {
                    transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                }

                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);

                return transResult;
            }

            // A close failure is only logged, so the loop still goes on to the next request.
            try {
                Thread.sleep(50);
                connection.close();
            } catch (IOException e) {
                LogStaticWrapper.getLog().debugExceptionPrint(e);
            }

            //clear the cancel flag for the next request
            cancelFlag = 0;

        }

        //everything is ok
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        // Reached only after every request in the list got an accepted response. Any failure above
        // returns early with transResult as it stands.
        transResult.Msg = "SUCC";
        return transResult;
    }

    private ProcessTransResult processSingle() throws Exception {
        final int TIMEOUT_EXCEPTION = -1;
        final int RECV_EOT_RESP = -2;
        final int RECEIVE_DATA_ERROR = -3;
        final int SOCET_RECV_EOT_RESP = -4;

        // connect
        if (!connect()) {
            // One connection serves the whole list and is closed only after the last request, so
            // any early return leaves it open.
            return transResult;
        }

        // send request data (maybe there are more than 1 requests in the list)
        for (int i = 0; i < requestsList.size(); ++i) {
            hasReportedStatus = false;
            response = "";
            String request = requestsList.get(i);
            setTimerTick(0);

            // Only requests whose second character is "0" wait for a response. The others are
            // finished once their ACK arrives.
            boolean requireResponse = "0".equals(request.substring(1, 2));

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // send out request data
            int sendResult = sendAndWaitAck(request);
            if (sendResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + sendResult);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // receive response
            if (requireResponse) {
                int resp = receiveMessages(timeOut);
                if (resp < 0) {
                    if (resp == TIMEOUT_EXCEPTION) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else if (resp == RECEIVE_DATA_ERROR) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (resp == SOCET_RECV_EOT_RESP) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (resp == RECV_EOT_RESP) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + resp);
                    return transResult;
                }
                if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return transResult;
                }
            }

            //clear the cancel flag for the next request
            cancelFlag = 0;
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

    /**
     * Returns false with transResult.Msg set when connect gives a negative code. -3 is reported as
     * an invalid destination IP, and -1 or any other negative code as a plain connect error. Zero
     * or a positive code counts as success.
     */
    private boolean connect() {
        int info = connection.connect();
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
            return false;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    /**
     * Sends req, then polls connection.ready() for up to 90 timer ticks and reads exactly one
     * byte. The result is 0 only if that byte is ACK. If nothing arrives, command[0] stays at its
     * default 0, which fails the same check and sets the ACK error message. It returns -1 early,
     * without a new message, when isTimeout trips.
     */
    private int sendAndWaitAck(String req) throws IOException {
        final int TIME_OUT = 90;
        final byte ACK = 0x06;

        byte[] command = new byte[2];
        // 0 - receive nothing
        // 1 - receive ack
        byte isACKReturn = 0;

        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }

        // send this request.
        connection.send(req);

        // receive the sent-back ACK.
        int beginTime = getTimerTick();

        //wait until data arrives or timeout
        while (getTimerTick() - beginTime < TIME_OUT) {
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }
            if (connection.ready()) {
                connection.receive(command, 0, 1);
                isACKReturn = 1;    //receive ack.
                break;
            }
        }

        String temp = "";
        if (isACKReturn != 0) {
            // The byte is converted only when one arrived, so the log shows an empty string for a
            // missed ACK.
            temp = new String(command, 0, 1, "iso-8859-1");
        }
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.convert2Hex(temp, 1));
        if (command[0] != ACK) {
            transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
            return -1;
        }

        return 0;
    }

    /**
     * Reads the device's reply for one request into response. Up to six rounds each wait
     * timeout/100 timer ticks for data. The round with index 5 ends in TIMEOUT_EXCEPTION, so at
     * most five rounds actually read. It returns 0 for an assembled response or for an EOT after
     * accepted data, and RECV_EOT_RESP for an EOT that comes first. It returns TIMEOUT_EXCEPTION
     * on overall timeout, and -3 with response cleared on an empty read or when the rounds run
     * out. Example: timeout 30000 gives 300-tick waits.
     */
    private int receiveMessages(int timeout) throws IOException {
        // isResultReturn: 1 once response data has been received.

        final int MAX_NO_DATA = 6;
        final int TIMEOUT_EXCEPTION = -1;
        final int RECV_EOT_RESP = -2;

        //ACK  0x06
        //EOT  0x04
        //NAK  0x15
        //STX  0x02
        //ETX  0x03

        final byte ACK = 0x06;
        final byte EOT = 0x04;
        final byte NAK = 0x15;
        final byte STX = 0x02;
        final byte ETX = 0x03;

        final char FS = 0x1c;
        final int POLICY = 100;

        int isResultReturn = 0;
        int countNoData = 0;
        String FSStrBuf = FS + "";

        // An LRC error or an unfinished segment ends a round. An A35 status report decrements
        // countNoData, so reports don't use up rounds.
        for (countNoData = 0; countNoData < MAX_NO_DATA; countNoData++) {
            int beginTime = getTimerTick();
            // if return is return data, or time out then exit loop.
            // which mean if receive data then not timeout.
            while (getTimerTick() - beginTime < timeout / POLICY) {
                if (isTimeout()) {
                    // An overall timeout after data was already accepted still counts as success,
                    // keeping the partial response.
                    if (isResultReturn == 1) {
                        return 0;
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return TIMEOUT_EXCEPTION;
                }
                // The cancel command goes out at most once per request: the flag moves from 1 to 2
                // here, and the callers set it back to 0 after each request.
                if (1 == cancelFlag)//send cancel command
                {
                    StringBuffer cancelCommand = new StringBuffer();
                    packCancelCommand(cancelCommand);
                    connection.send(cancelCommand.toString());
                    cancelFlag = 2; //means already send
                }
                try {
                    if (connection.ready()) {
                        break;
                    }
                    Thread.sleep(200);  //cycle 200ms
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            // This is checked after the wait, so the sixth round never reads, even if data is
            // ready.
            if (countNoData == 5) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
                return TIMEOUT_EXCEPTION;
            }

            // Local to the round, so segments gathered in an earlier round are not carried over.
            StringBuilder message = new StringBuilder();            // entire message
            while (true) {
                final int recvBufLen = 4096;

                // on timeout, go on with what has been received so far
                if (!isTimeout()) {
                    // Receive data
                    List<Byte> recvByteList = new ArrayList<Byte>(recvBufLen);
                    receiveBytes(recvByteList);

                    // receiveBytes swallows its own errors and timeouts, so an empty list is the
                    // sign of failure. It is answered with a connection reset and a NAK, and the
                    // whole receive ends with -3.
                    if (recvByteList.size() == 0)// nothing received
                    {
                        connection.reset();
                        connection.send(String.valueOf((char) NAK));
                        response = "";
                        return -3;
                    }

                    // An EOT as the first byte ends the exchange. It is a success only if a data
                    // frame was already accepted in this call.
                    if (recvByteList.get(0) == EOT)//other side answer about EOT
                    {
                        if (isResultReturn == 1) {
                            return 0;
                        }
                        return RECV_EOT_RESP;
                    }

                    // With more than one STX before the LRC, keep only the data before the last STX.
                    if (ArrayUtil.countOccurrences(recvByteList.subList(0, recvByteList.size() - /* LRC */ 1).toArray(new Byte[recvByteList.size() - 1]), STX) >= 2) {
                        // Example: bytes STX a b STX c ETX LRC hold two STX before the LRC, so
                        // only STX a b remain, and the LRC check below runs on that shorter list.
                        recvByteList = recvByteList.subList(0, recvByteList.lastIndexOf(STX));
                    }

                    // ISO-8859-1 maps each byte to one char, so the character indexes below match
                    // byte positions in the frame.
                    String transData = new String(ArrayUtil.byteListToArray(recvByteList), "iso-8859-1");

                    LogStaticWrapper.getLog().v(Log.convert2Hex(transData, 1));

                    // LRC mismatch: send NAK and wait again.
                    if (!POSLinkCommon.checkLrc(recvByteList)) {
                        connection.reset();
                        connection.send(String.valueOf((char) NAK));
                        transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTransResult Msg: " + transResult.Msg);
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
                        // The break leaves the read loop and starts the next round. A
                        // retransmission after the NAK is read there and counts against the round
                        // limit.
                        break;
                    }

                    // A35 carries a reported status; record it and wait for the response.
                    String CONTROL_CODE_A35 = "A35";
                    // Characters 3 to 5 hold the command code. content drops the first three and
                    // last two characters, and field 4 after splitting on FS is the status. An
                    // empty field lets the frame fall through and be handled as an ordinary
                    // response. A non-numeric one makes parseInt throw out of this method.
                    if (transData.length() > 5 && transData.substring(3, 6).contentEquals(CONTROL_CODE_A35)) {
                        String content = transData.substring(3, transData.length() - 2);
                        String[] transDatas = content.split(FSStrBuf);
                        String reportedStatus = transDatas[4];
                        if (!reportedStatus.isEmpty()) {
                            // Received status report.
                            this.reportedStatus = Integer.parseInt(reportedStatus);
                            this.hasReportedStatus = true;
                            // The decrement before break cancels the loop's increment. Resetting
                            // isResultReturn means a following lone EOT isn't taken as success.
                            countNoData--;
                            isResultReturn = 0;
                            break;
                        }
                    }

                    String strStatus;
                    strStatus = transData.substring(1, 2);

                    // addResponse gets the raw frame with its control bytes and LRC, while
                    // response gets the trimmed text built below.
                    addResponse(transData);

                    // received a message and the message is a first part of the segment message
                    if (transData.startsWith(String.valueOf((char) STX))) {
                        // Example: a 20-char frame with STX at 0, ETX at 18 and the LRC at 19
                        // gives toDelete of chars 3–19. Its second-last char is the ETX, so chars
                        // 3–17 are kept, dropping the header, ETX and LRC.
                        String toDelete = transData.substring(3);  // in case of enquiry_h but return segment data
                        if (toDelete.charAt(toDelete.length() - 2) == ETX) {
                            toDelete = toDelete.substring(0, toDelete.length() - 2);
                        }
                        message.append(toDelete);
                    }
                    // received a message but not the first part of the segment message
                    else {
                        message.append(transData);
                    }
                    isResultReturn = 1;   // maybe return data.

                    // a status other than "0" means more segments follow: ACK and keep receiving
                    if (!"0".equals(strStatus)) {
                        // Each intermediate segment is acknowledged directly, and the loop reads
                        // the next one into the same message.
                        connection.send(String.valueOf((char) ACK));
                        continue;
                    }
                    // The last segment is acknowledged here, and the code then falls through to
                    // move message into response.
                    sendAck();
                }

                // append new message into response
                String maybeSegmentData = message.toString();   // not sure if it is segment message
                // Reached after the final segment, or after an overall timeout with whatever was
                // gathered. An empty message returns 0 with response unchanged, which the caller's
                // 15-character check then rejects.
                if (!maybeSegmentData.startsWith(String.valueOf((char) STX))) {//normal one message
                    // isEmpty is tested first, so charAt is never called on an empty string. Text
                    // not ending in ETX plus one character is appended as is.
                    if (maybeSegmentData.isEmpty() || maybeSegmentData.charAt(maybeSegmentData.length() - 2) != ETX) {
                        // normal but not end.
                        response += maybeSegmentData;
                        return 0;
                    } else {
                        // end
                        response += maybeSegmentData.substring(0, maybeSegmentData.length() - 2);
                        // The ETX and the trailing character were dropped above. This ACK may
                        // follow the one already sent for the last segment.
                        sendAck();

                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.convert2Hex(String.valueOf((char) ACK), 0));

                        return 0;
                    }
                } else {//segment message sample :02 01 00 ec 30 .... 34 30 31 1c 00 42 ad 1c	 03
                    // The three leading characters are dropped. Without a trailing ETX, the break
                    // below starts another round instead of returning.
                    response = maybeSegmentData.substring(3);
                    if (response.charAt(response.length() - 2) == ETX) {
                        response = response.substring(0, response.length() - 2);
                        sendAck();
                        return 0;
                    }
                }
                break;
            }
        }

        // Reached only when every round ends without an accepted reply.
        response = "";
        return -3;
    }

    /**
     * Send failures are ignored, so a lost ACK never undoes a response that was already received.
     */
    private void sendAck() {
        final byte ACK = 0x06;
        try {
            connection.send(String.valueOf((char) ACK));
        } catch (Exception ignore) {
        }
    }

    /**
     * Appends bytes until nothing is pending and isFrameComplete holds, reading up to 4096 bytes
     * per call with a 20 ms pause between calls. An overall timeout or any other exception ends it
     * quietly, leaving the caller whatever was appended so far.
     */
    private void receiveBytes(List<Byte> recvByteList) {
        final int recvBufLen = 4096;
        final int CYCLE_SLEEP = 20;
        byte[] buffer = new byte[recvBufLen];
        int nRet;

        try {
            do {
                if (isTimeout()) {
                    throw new SocketTimeoutException();
                }
                nRet = connection.receive(buffer, 0, buffer.length);
                if (nRet > 0) {
                    ArrayUtil.addByteArray(recvByteList, buffer, 0, nRet);
                }
                Thread.sleep(CYCLE_SLEEP);  //try to avoid flow control
            }
            while (connection.ready() || !isFrameComplete(recvByteList));
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * A frame is complete when it is exactly one EOT byte, or when, ignoring the final LRC byte,
     * it contains STX and its last byte is ETX. Example: STX '0' … ETX LRC is complete, while STX
     * '0' … without ETX is not. An empty list makes subList throw and yields false, so reading
     * continues.
     */
    private static boolean isFrameComplete(List<Byte> message) {
        final byte STX = 0x02;
        final byte ETX = 0x03;
        final byte EOT = 0x04;

        try {
            if (message.contains(EOT) && message.size() == 1) {
                return true;
            } else {
                List<Byte> frame = message.subList(0, message.size() - /* LRC */ 1);
                if (!frame.contains(STX) || frame.lastIndexOf(ETX) != frame.size() - 1) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
