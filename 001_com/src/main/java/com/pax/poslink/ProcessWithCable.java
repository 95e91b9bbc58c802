/*
 * Runs a list of requests over a cable connection one at a time: process opens the connection,
 * sends a request, waits for an ACK byte (0x06), then reads the framed reply and answers it. Reply
 * frames run from STX (0x02) through ETX (0x03) and end with an LRC byte. The host answers each
 * frame with ACK, or NAK (0x15), and the terminal closes a reply with EOT (0x04). receiveResponse
 * reads the first frame with receiveByEtx and any follow-on frames with receiveByTimer, then joins
 * their payloads. Failures come back as negative return codes with a message in the inherited
 * transResult, and most loops also poll the inherited isTimeout.
 */
package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ProcessWithCable extends ProcessBase
{
    /**
     * Returned by the receive methods when isTimeout fires or an EOT arrives before any frame;
     * process reports it as SESSION END.
     */
    public static final int TIMEOUT_ERROR = -2;

    /**
     * Opened once per request in process; close() is the only place in this class that closes it.
     */
    private INormalConnection connection = null;


    /**
     * When field 1 of the first reply frame equals this code, receiveResponse reads field 5 as the
     * expected size of the whole reply.
     */
    public static final String CMD_A_09 = "A09";

    /**
     * Per-byte read wait in milliseconds for sendAndAwaitAck and both frame readers; TIMEOUT_L
     * covers the chunked ACK wait and the EOT wait, and TIMEOUT_WRITE covers every write.
     */
    public static final int TIMEOUT_S = 800;
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_WRITE = 5000;


    /**
     * Only stores the connection; nothing is opened until process runs.
     */
    public ProcessWithCable(INormalConnection normalConnection) {
        connection = normalConnection;
    }

    /**
     * Walks requestsList in order, and each request gets a fresh reportedStatus, response and
     * timer tick before it is opened, sent and received. The first failure returns transResult at
     * once, so later requests are not sent; Code becomes OK only after every reply has passed.
     */
    @Override
    public ProcessTransResult process() throws UnsupportedEncodingException {
        initTran();

        int i = 0;

        while (i < requestsList.size()) {
            reportedStatus = -1;
            response = "";

            // Resets the tick counter that receiveByTimer reads through getTimerTick to time its
            // window.
            setTimerTick(0);

            int ret = connection.open();

            if (isFailure(ret))
            {
                // -9 and -10 are distinct open failures with their own messages; any other
                // negative value is reported as a USB connect error.
                if (ret == -9) {
                    transResult.Msg = "Loaded Multiple External UART Jar";
                } else if (ret == -10) {
                    transResult.Msg = "Machine not support UART";
                } else {
                    transResult.Msg = "USB CONNECT ERROR";
                }
                LogStaticWrapper.getLog().v("ProcessUsb: usb connect error when processing usb");
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                return transResult;
            }

            // Checked after opening and again after sending, so a run that has used up its time
            // stops before the next blocking step.
            if (checkTimeout()) {
                return transResult;
            }

            if (isFailure(sendRequest(requestsList.get(i)))) {
                LogStaticWrapper.getLog().v("Process Trans Send Error");
                return transResult;
            }

            if (checkTimeout()) {
                return transResult;
            }

            StringBuilder responseString = new StringBuilder();
            // receiveResponse appends to responseString only on success, so response stays empty
            // whenever ret is negative.
            ret = receiveResponse(responseString, timeOut);
            response = responseString.toString();

            if (ret < 0)
            {
                // Overwrites the message receiveResponse set: -2 (timeout or early EOT) becomes
                // SESSION END, -4 (timeout while waiting for EOT) becomes RECV EOT ERROR, and -1,
                // -3 or any other value becomes RECV DATA ERROR; Code is not changed here.
                if (ret == TIMEOUT_ERROR) {
                    transResult.Msg = "SESSION END";
                } else if (ret == -3) {
                    transResult.Msg = "RECV DATA ERROR";
                } else if (ret == -4) {
                    transResult.Msg = "RECV EOT ERROR";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                }

                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + ret);
                return transResult;
            }

            // receiveResponse has already removed the header bytes and the ETX, so this limit
            // counts payload characters only.
            if (response.length() < 15)
            {
                transResult.Msg = "RECV DATA ERROR";
                LogStaticWrapper.getLog().v(transResult.Msg);

                return transResult;
            }

            i++;
            // Clears cancelFlag before the next request, including the 2 that receiveByEtx leaves
            // after it sends a cancel.
            cancelFlag = 0;
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    /**
     * Closes the connection that process left open; does nothing if the constructor was given
     * null.
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Sends one request and waits for the terminal's ACK. Returns 0 on ACK and -1 when isTimeout
     * fires. For long requests it returns -2 on a failed write or -3 after three unacknowledged
     * tries; short requests return whatever sendAndAwaitAck returns.
     */
    private int sendRequest(String request)
    {
        int ret = 0;

        // requests longer than 255 characters are written in 255-character chunks
        if (request.length() > 255)
        {
            connection.reset();

            // The chunk count is the length divided by 255, rounded up: 600 characters give 2 full
            // chunks plus a 90-character remainder, so iCount is 3 and the chunks are [0,255),
            // [255,510) and [510,600).
            int iCount = request.length() / 255;

            if (request.length() % 255 != 0) {
                iCount++;
            }

            // Each try rewrites every chunk and then waits once for a single ACK byte; the
            // connection is reset only once, before the first try.
            int iTrys = 0;
            while (iTrys < 3)
            {
                int lastPos = 0;
                int iIndex = 0;
                while (iIndex < iCount)
                {
                    String strData = "";
                    // The last chunk takes everything from lastPos, which also works when the
                    // length is an exact multiple of 255.
                    if (iIndex == iCount - 1) {
                        strData = request.substring(lastPos);
                    } else
                    {
                        strData = request.substring(lastPos, lastPos + 255);
                    }
                    lastPos += 255;

                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }

                    ret = connection.syncWrite(strData, TIMEOUT_WRITE);
                    if (ret < 0)
                    {
                        transResult.Msg = "SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        LogStaticWrapper.getLog().v(transResult.Msg);

                        return -2;
                    }
                    iIndex++;
                }

                LogStaticWrapper.getLog().v(Log.Convert2Hex(request, 0));

                // Reads one byte at a time with a 1000 ms wait, until a byte arrives or 4000 ms
                // have passed since readStart; a try in which no byte arrives leaves getACK as it
                // was.
                long readStart = System.currentTimeMillis();
                byte[] getACK = new byte[2];

                while (true)
                {
                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }

                    if (connection.syncRead(getACK,1,TIMEOUT_L) == 1) break;
                    if (isTimeout(readStart, 4000)) {
                        break;
                    }
                }

                LogStaticWrapper.getLog().v(Log.convert2Hex(getACK, 0, 1, 1));

                // ACK
                if (getACK[0] == 0x06) {
                    return 0;
                }

                // No byte, or any byte other than 0x06, counts as a failed try, and the next try
                // resends all the chunks.
                iTrys++;
            }

            if (iTrys == 3)
            {
                transResult.Msg = "SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -3;
            }
        }
        else
        {
            // Requests of 255 characters or fewer go out in a single write, with their own retry
            // loop.
            ret = sendAndAwaitAck(request);
            if (ret < 0) {
                return ret;
            }
        }

        return 0;
    }

    /**
     * Writes the whole string and waits for ACK, up to three times. Returns 0 on ACK, the negative
     * write result when a write fails, and -1 on timeout or after three tries without ACK (message
     * RECV ACK ERROR).
     */
    private int sendAndAwaitAck(String writeData)
    {
        int ret = -1;
        int i = 0;

        byte[] getACK = new byte[2];

        while (i < 3)
        {
            // Cleared on each try so that a byte left from an earlier try cannot pass as ACK; a
            // try in which no byte arrives then keeps 0 and fails.
            getACK[0] = 0;

            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }

            connection.reset();

            if ((ret = connection.syncWrite(writeData, TIMEOUT_WRITE)) < 0)
            {
                transResult.Msg = "SEND DATA ERROR, RET = "+ret;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return ret;
            }

            LogStaticWrapper.getLog().v(Log.Convert2Hex(writeData, 0));

            // The window is the same 4000 ms as the chunked path, but each read here waits 800 ms.
            long readStart = System.currentTimeMillis();

            while (true)
            {
                if (isTimeout()) {
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }

                if (connection.syncRead(getACK,1,TIMEOUT_S) == 1) break;
                if (isTimeout(readStart, 4000)) {
                    break;
                }
            }

            LogStaticWrapper.getLog().v(Log.convert2Hex(getACK, 0, 1, 1));

            // ACK
            if (getACK[0] == 0x06) {
                return 0;
            }

            i++;
        }

        transResult.Msg = "RECV ACK ERROR";

        return -1;
    }


    /**
     * Reads the first frame, then waits for EOT to finish or for STX, which announces another
     * frame when the first header byte is '1'. Payloads are joined in tmpResponse with an ETX
     * appended, and the text without header and ETX goes into recvData. Returns 0, -1, -2, -3 or
     * -4 (the EOT wait timed out), and sets transResult.Msg on some failures.
     */
    private int receiveResponse(StringBuilder recvData, int timeOut)
            throws UnsupportedEncodingException {
        int[] ret = new int[2];
        // ret[0] carries the 5120-byte limit into the reader and comes back as the number of bytes
        // stored, from the header through ETX, with STX and LRC removed.
        ret[0] = 5 * 1024;
        byte[] RecvData = new byte[ret[0]];

        int iRet = receiveByEtx(RecvData, ret, timeOut);
        // ISO-8859-1 maps each byte to one char; splitting on FS (0x1C) exposes the command code
        // in field 1.
        String[] codes = new String(RecvData, 0, ret[0], "iso-8859-1").split("\u001C");
        int packetSize = 10 * 1024;
        // Example: a first frame whose field 1 is A09 and field 5 is 20000 sizes both buffers at
        // 20100 bytes; otherwise they are 10340 bytes (10240 plus 100).
        if (codes.length >= 7 && codes[1].equals(CMD_A_09)) packetSize = Math.max(Integer.parseInt(codes[5]), packetSize);

        byte[] response = new byte[packetSize+100];
        byte[] tmpResponse = new byte[packetSize+100];

        int offset = 0;
        if (iRet >= 0) {
            byte[] resp = new byte[2];

            int trys = 0;
            // Allows up to five failed waits: each read with no byte resends ACK for the last
            // frame, and each unexpected byte sends NAK. A successfully read follow-on frame
            // resets the count.
            while (trys < 5) {
                if (isTimeout()) {
                    transResult.Msg = "RECV EOT ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -4;
                }

                // A result of 0 or less is treated as no byte, including read errors.
                if (this.connection.syncRead(resp,1,TIMEOUT_L) <= 0) {
                    trys++;

                    connection.reset();

                    // ACK
                    String msg = String.valueOf((char)(byte) 0x06);
                    this.connection.syncWrite(msg, TIMEOUT_WRITE);
                    continue;
                }

                // EOT: the response is complete
                if (resp[0] == 4) {
                    // The payload is ret[0] - 3 bytes: the stored bytes minus the two header bytes
                    // and the trailing ETX. fitsIn also keeps one slot free for the ETX written
                    // after it.
                    if (!fitsIn(tmpResponse, offset, ret[0] - 3)) {
                        transResult.Msg = "RECV DATA ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -3;
                    }
                    // For a single frame the payload goes straight to response. For example, 50
                    // stored bytes give a 47-byte payload, an ETX at index 47, and ret[0] of 48.
                    if (offset == 0) {
                        Arrays.fill(tmpResponse, 0, RecvData.length, (byte) 0);
                        System.arraycopy(RecvData, 2, tmpResponse, 0, ret[0] - 3);
                        Arrays.fill(RecvData,(byte) 0);
                        System.arraycopy(tmpResponse, 0, response, 0, ret[0] - 3);
                        response[(ret[0] - 3)] = 3;
                        ret[0] -= 2;
                        offset = 0;
                        break;
                    } else {
                        // Appends the last frame of a multi-frame reply after offset. Earlier
                        // payloads of 4000 bytes and a final stored frame of 1003 bytes give
                        // tmpLen 5000, an ETX at index 5000, and ret[0] of 5001.
                        System.arraycopy(RecvData, 2, tmpResponse, offset, ret[0] - 3);
                        int tmpLen = offset + ret[0] - 3;
                        tmpResponse[tmpLen] = 3;
                        Arrays.fill(RecvData, 0, RecvData.length, (byte) 0);
                        System.arraycopy(tmpResponse, 0, response, 0, tmpLen + 1);
                        ret[0] = (tmpLen + 1);
                        offset = 0;
                        break;
                    }
                // STX: another packet follows when the multi-packet flag is set
                } else if (resp[0] == 2) {
                    // Header byte '1' (49) marks that more frames follow; an STX after a frame
                    // without that mark ends the read with -1.
                    if (RecvData[0] == 49) {
                        if (!fitsIn(tmpResponse, offset, ret[0] - 3)) {
                            transResult.Msg = "RECV DATA ERROR";
                            LogStaticWrapper.getLog().v(transResult.Msg);
                            return -3;
                        }
                        // Stores this frame's payload, then reads the next frame with
                        // receiveByTimer, which skips a leading STX; the STX that announced this
                        // frame was already read above.
                        System.arraycopy(RecvData, 2, tmpResponse, offset, ret[0] - 3);
                        offset += ret[0] - 3;
                        trys = 0;

                        // Restores the 5120 limit, because ret[0] still holds the previous frame's
                        // length.
                        ret[0] = (5 * 1024);
                        Arrays.fill(RecvData, 0, RecvData.length, (byte) 0);
                        iRet = receiveByTimer(RecvData, ret, timeOut);
                        // On 0, ret[0] holds the new frame's length and the loop waits again for
                        // EOT or STX. -1 from the reader is passed on, and any other failure,
                        // including its -2, becomes -3.
                        if (iRet == 0) {
                            continue;
                        }
                        if (iRet == -1) {
                            return -1;
                        }
                        return -3;
                    } else {
                        return -1;
                    }
                } else {
                    // Any byte other than EOT or STX is answered with NAK and counts as a failed
                    // wait.
                    trys++;

                    connection.reset();

                    // NAK
                    String msg = String.valueOf((char)(byte) 0x15);
                    this.connection.syncWrite(msg, TIMEOUT_WRITE);
                }

            }

            // The loop ends either by a break on EOT or with trys at 5; the latter returns -3
            // without setting a message.
            if (trys == 5) {
                return -3;
            }

            String syncData = new String(response, "iso-8859-1");
            // Cuts at the first zero byte, which follows the appended ETX, and drops one more char
            // to remove that ETX: payload ABC is stored as ABC, ETX, 0 and yields ABC.
            syncData = syncData.substring(0, syncData.indexOf(0) - (1));
            recvData.append(syncData);

            return 0;
        }

        // For receiveByEtx failures, -1 gets RECV DATA ERROR, -2 returns at once as TIME OUT, and
        // anything else, such as its -3, gets Unknown error; each code is returned unchanged.
        if (iRet == -1) {
            transResult.Msg = "RECV DATA ERROR";
        } else if (iRet == -2) {
            transResult.Msg = "TIME OUT";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return -2;
        } else {
            transResult.Msg = "Unknown error";
            LogStaticWrapper.getLog().v(transResult.Msg);
        }

        return iRet;
    }

    /**
     * Reads one frame a byte at a time, checks its LRC and answers ACK or NAK. On ACK it copies
     * the bytes between STX and LRC into ReceivedData, sets len[0] to their count and returns 0;
     * status reports (A35 with a value) are recorded and skipped. Returns TIMEOUT_ERROR on
     * isTimeout or an early EOT, -1 on a read or write error, and -3 with Code TimeOut once
     * retries or the window run out.
     */
    private int receiveByEtx(byte[] ReceivedData, int[] len, int timeOutMillis)
            throws UnsupportedEncodingException {
        int ret = 0;

        byte[] DataBuffer = new byte[10 * 1024];
        int CountRcv = 0;
        int RetryNum = 0;
        boolean blRecvETX = false;

        byte[] tmp = new byte[2];
        byte[] bEot = new byte[1];

        byte[] bNak = new byte[1];

        String synData = "" + '\u001c';

        long milliTick = System.currentTimeMillis();

        // len[0] enters as the largest frame to accept and leaves as the stored length, or 0 on
        // the timeout paths.
        int maxLen = len[0];
        Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);

        // Each NAK breaks out to this loop, which allows three rejected frames. A NAK does not
        // restart the window from milliTick, so once the window has passed, the remaining passes
        // end at once.
        while (RetryNum++ < 3)
        {
            while (!isTimeout(milliTick, timeOut))
            {
                if (isTimeout()) {
                    len[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return TIMEOUT_ERROR;
                }

                LogStaticWrapper.getLog().d("ProcessUsb recvByETX cancelFlag:" + cancelFlag);
                // cancelFlag 1 asks for a cancel, which is sent only while isArrayClean holds for
                // DataBuffer; setting the flag to 2 keeps it from being sent again.
                if ((1 == cancelFlag) && ArrayUtil.isArrayClean(DataBuffer))
                {
                    StringBuffer SendPackage = new StringBuffer();

                    packCancelCommand(SendPackage);

                    connection.reset();

                    if ((ret = connection.syncWrite(SendPackage.toString(), TIMEOUT_WRITE)) < 0)
                    {
                        transResult.Msg = "SEND CANCEL CMD ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;
                    LogStaticWrapper.getLog().v(Log.Convert2Hex(SendPackage.toString(), 0));
                }

                Arrays.fill(tmp, 0, tmp.length, (byte) 0);
                int iRet = this.connection.syncRead(tmp,1,TIMEOUT_S);

                LogStaticWrapper.getLog().d("ProcessUsb recvByETX iRet:" + iRet);

                // A syncRead result of -2 retries the read at once, 0 falls through to the checks
                // with nothing stored, 1 means a byte arrived, and anything else ends the read
                // with -1.
                switch (iRet) {
                    case -2:
                        continue;
                    case 0:
                        break;
                    case 1:
                        if (CountRcv == 0) {
                            // EOT before any data
                            if ((tmp[0] == 4)) {
                                LogStaticWrapper.getLog().v(Log.convert2Hex(tmp, 0, 1, 1));
                                return TIMEOUT_ERROR;
                            }
                            // wait for STX
                            if (tmp[0] != 2) {
                                continue;
                            }
                        } else {
                            // the byte after ETX is the LRC
                            if (blRecvETX)
                                bEot[0] = 6;
                            if (tmp[0] == 3) {
                                blRecvETX = true;
                            }
                        }
                        // STX is stored at index 0, so DataBuffer holds STX, header, body, ETX and
                        // LRC in order.
                        DataBuffer[(CountRcv++)] = tmp[0];
                        break;
                    default:
                        return -1;
                }
                // Reaching maxLen bytes forces a NAK, unless that same byte is a valid LRC, which
                // sets ACK below.
                if (maxLen == CountRcv)
                {
                    LogStaticWrapper.getLog().v("Recv size beyond Max size 4096 bytes");
                    bNak[0] = 21;
                }
                // There is nothing to answer until the LRC byte has arrived or the size limit is
                // hit.
                if ((bNak[0] == 0) && (bEot[0] == 0))
                {
                    continue;
                }

                if (bEot[0] != 0)
                {
                    LogStaticWrapper.getLog().v(Log.convert2Hex(DataBuffer, 0, CountRcv, 1));
                    int iLrc = 1;
                    // The LRC covers index 1 through the ETX: for the frame STX a b ETX LRC,
                    // CountRcv is 5, and lrc runs over 3 bytes from index 1 and is compared with
                    // DataBuffer[4].
                    if (DataBuffer[(CountRcv - 1)] != POSLinkCommon.lrc(DataBuffer, iLrc, CountRcv - 1 - 1 - iLrc + 1))
                    {
                        transResult.Msg = "LRC VERIFY ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        bNak[0] = 21;
                    }
                    else
                    {
                        String strData = new String(DataBuffer, "iso-8859-1");
                        // strData keeps header, body and ETX; the two header chars come first, so
                        // the command code sits at [2,5).
                        strData = strData.substring(1, CountRcv - 1);

                        // status report: record it and keep waiting for the response
                        if (strData.substring(2, 5).contentEquals("A35"))
                        {
                            // Drops the header and the ETX, then splits on FS; field 4 holds the
                            // reported status.
                            String[] detail = strData.substring(2, strData.length() - 1).split(synData);

                            // A non-empty status is recorded, the frame is cleared and the window
                            // restarts, so the reader keeps waiting for the actual reply; if the
                            // field is empty, the frame is accepted as the reply.
                            if (!(detail[4]).isEmpty())
                            {
                                reportedStatusFlag = Integer.parseInt(detail[4]);
                                reportedStatus = 1;

                                bNak[0] = 0;
                                CountRcv = 0;

                                Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);

                                bEot[0] = 0;
                                blRecvETX = false;

                                milliTick = System.currentTimeMillis();

                                continue;
                            }
                        }

                        bNak[0] = 6;
                    }

                }

                // Writes the single answer byte: 6 for ACK, 21 for NAK.
                String msg = String.valueOf((char)bNak[0]);

                LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));
                connection.reset();
                if ((ret = connection.syncWrite(msg, TIMEOUT_WRITE)) < 0)
                {
                    transResult.Msg = "SEND DATA ERROR, RET = "+ret;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }


                if (bNak[0] == 6)
                {
                    // The stored length drops STX and LRC but keeps ETX: CountRcv 5 gives len 3,
                    // copied from DataBuffer[1].
                    len[0] = (CountRcv - 2);
                    Arrays.fill(ReceivedData, 0, len[0] + 1, (byte) 0);
                    System.arraycopy(DataBuffer, 1, ReceivedData, 0, len[0]);
                    return 0;
                }

                // After a NAK the frame is discarded and the state cleared before the next pass.
                bNak[0] = 0;
                CountRcv = 0;
                Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);
                bEot[0] = 0;
                blRecvETX = false;
                break;
            }
        }

        len[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;
    }

    /**
     * Reads one follow-on frame the same way as receiveByEtx, with these differences: the window
     * is counted in getTimerTick units, and a leading STX is skipped so the header starts at index
     * 0. Any read result other than 0 or 1 returns -1, no cancel is ever sent, and an A35 report
     * stores its value in reportedStatus.
     */
    private int receiveByTimer(byte[] ReceivedData, int[] len, int timeOutMillis) throws UnsupportedEncodingException {
        byte[] DataBuffer = new byte[20 * 1024];
        int CountRcv = 0;
        int RetryNum = 0;
        boolean blRecvETX = false;

        byte[] tmp = new byte[2];
        byte[] bEot = new byte[1];

        byte[] bNak = new byte[1];

        String synData = "" + '\u001c';

        int tick = getTimerTick();

        int maxLen = len[0];
        Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);

        while (RetryNum++ < 3)
        {
            // Example: timeOutMillis 60000 allows 600 ticks after tick, and tick is restarted
            // whenever a status report is skipped.
            while ((getTimerTick() - tick) < (timeOutMillis / 100))
            {
                if (isTimeout()) {
                    len[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return TIMEOUT_ERROR;
                }

                Arrays.fill(tmp, 0, tmp.length, (byte) 0);
                int iRet = this.connection.syncRead(tmp,1,TIMEOUT_S);
                switch (iRet) {
                    case 1:
                        // skip the leading STX
                        if ((CountRcv == 0) && (tmp[0] == 2)){
                            continue;
                        }
                        // the byte after ETX is the LRC
                        if (blRecvETX)
                            bEot[0] = 6;
                        if (tmp[0] == 3) {
                            blRecvETX = true;
                        }

                        // With no STX stored, DataBuffer holds header, body, ETX and LRC from
                        // index 0.
                        DataBuffer[(CountRcv++)] = tmp[0];
                        break;
                    case 0:
                        break;
                    default:
                        LogStaticWrapper.getLog().v("Recv error");
                        return -1;
                }

                if (maxLen == CountRcv)
                {
                    bNak[0] = 21;
                    LogStaticWrapper.getLog().v("Recv size beyond Max size");
                }
                if ((bNak[0] == 0) && (bEot[0] == 0))
                {
                    continue;
                }

                if (bEot[0] != 0)
                {
                    // iLrc is 0 because no STX is stored; the LRC still covers header through ETX,
                    // which is CountRcv - 1 bytes.
                    int iLrc = 0;
                    if (DataBuffer[(CountRcv - 1)] != POSLinkCommon.lrc(DataBuffer, iLrc, CountRcv - 1 - 1 - iLrc + 1))
                    {
                        transResult.Msg = "LRC VERIFY ERROR";
                        bNak[0] = 21;
                        LogStaticWrapper.getLog().v(transResult.Msg);
                    }
                    else {
                        String strData = new String(DataBuffer, "iso-8859-1");
                        strData = (strData.substring(0, CountRcv - 1));
                        // status report: record it and keep waiting for the response
                        if (strData.substring(2, 5).contentEquals("A35"))
                        {
                            String[] detail = strData.substring(2, strData.length() - 1).split(synData);

                            if (!(detail[4]).isEmpty())
                            {
                                // Unlike receiveByEtx, the parsed status goes into reportedStatus
                                // itself, and reportedStatusFlag is not touched.
                                reportedStatus = Integer.parseInt(detail[4]);

                                bNak[0] = 0;
                                CountRcv = 0;
                                Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);
                                bEot[0] = 0;
                                blRecvETX = false;

                                tick = getTimerTick();

                                continue;
                            }
                        }
                        bNak[0] = 6;
                    }

                }

                connection.reset();

                byte[] bData = new byte[1];
                bData[0] = bNak[0];

                String msg = new String(bData, "iso-8859-1");

                if (connection.syncWrite(msg, TIMEOUT_WRITE) < 0)
                {
                    transResult.Msg = "SEND DATA ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }


                if (bNak[0] == 6)
                {
                    // With no STX to drop, the length is CountRcv - 1, which keeps ETX and drops
                    // LRC.
                    len[0] = (CountRcv - 1);
                    Arrays.fill(ReceivedData, 0, len[0] + 1, (byte) 0);
                    System.arraycopy(DataBuffer, 0, ReceivedData, 0, len[0]);
                    return 0;
                }

                bNak[0] = 0;
                CountRcv = 0;
                Arrays.fill(DataBuffer, 0, DataBuffer.length, (byte) 0);
                bEot[0] = 0;
                blRecvETX = false;
                break;
            }
        }
        len[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;
    }

    /**
     * Logs and reports isTimeout; process returns transResult at once on true.
     */
    private boolean checkTimeout() {
        if (isTimeout()) {
            LogStaticWrapper.getLog().v("Process Trans time out");
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when length bytes from offset leave at least one free slot after them for the ETX
     * written next. The sum is taken in long so a large offset cannot wrap negative: for a
     * 10340-byte buffer, offset 10000 and length 339 give 10339, which passes.
     */
    private static boolean fitsIn(byte[] buffer, int offset, int length) {
        return offset >= 0 && length >= 0 && (long) offset + length < buffer.length;
    }

    /**
     * Any negative return code counts as failure; 0 and positive values pass.
     */
    private static boolean isFailure(int ret) {
        if (ret < 0) {
            return true;
        } else {
            return false;
        }
    }
}
