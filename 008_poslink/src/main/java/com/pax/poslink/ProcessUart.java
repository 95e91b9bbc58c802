/*
 * Sends each queued request string to a payment device over a serial port and checks each reply
 * before moving on. The process method picks a serial-port implementation from whichever external
 * UART class is loaded, opens the port, and then handles one request at a time. For each request
 * it sends the frame (UARTSendLimit/UARTSend, waiting for an ACK byte) and reads the reply
 * (UARTRecv, built on RecvUartByETX, RecvUartByETXwithoutSTX and uart_read). The helpers share
 * state through the inherited fields: transResult holds the error text, response holds the reply,
 * and cancelFlag and reportedStatus are updated by the receive loops. The port is closed on every
 * exit path after a successful open.
 */
package com.pax.poslink;

import java.util.Arrays;

class ProcessUart extends ProcessBase {

    /**
     * Set only inside process; every private helper writes and reads through it, so they must not
     * be called before process has assigned and opened it.
     */
    private ASerialPort m_uart = null;
    private String portNum = "";
    private String baudRate = "";

    /**
     * Both values are kept as strings and passed unchanged to the port's open call; no format
     * check is done here.
     */
    public ProcessUart(String portNum, String baudRate) {
        super();
        this.portNum = portNum;
        this.baudRate = baudRate;
    }

    /**
     * Returns transResult with Code OK and Msg SUCC only when every request in requestsList was
     * acknowledged and got a valid reply; any earlier return leaves Code as initTran or a helper
     * set it, with Msg describing the failing step.
     */
    @Override
    public ProcessTransResult process() throws Exception {
        int ret;
        int i;
        String recv;
        String request;
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "CommType = UART, SerialPort = " + portNum + ", Baudrate = "
                + baudRate + ", timeOut = " + timeOut);

        // Exactly one of the two external UART classes must be present: the VR100 alone selects
        // serialPort_VR100, the VR7000 alone selects serialPort_VR7000, and both or neither ends
        // the transaction before the port is touched.
        if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null) {
            if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
                m_uart = new serialPort_VR100();
            } else {
                transResult.Msg = "Loaded Multiple External UART Jar";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
        } else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            m_uart = new serialPort_VR7000();
        } else {
            transResult.Msg = "No External UART Jar";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }
        initTran();

        // A negative result from open is appended to the message, e.g. a return of -1 gives "OPEN
        // SERIAL PORT FAILED-1".
        ret = m_uart.open(portNum, baudRate);
        if (ret < 0) {
            transResult.Msg = "OPEN SERIAL PORT FAILED" + ret;
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        if (isTimeout()) {
            m_uart.close();
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        for ( i=0; i<requestsList.size(); i++ ) {
            // Per-request state is reset so nothing carries over from the previous exchange: no
            // reported status, no pending cancel, an empty response and the tick counter set back
            // to 0.
            reportedStatusFlag = -1;
            cancelFlag = 0;
            response = "";
            setTimerTick(0);

            request = requestsList.get(i);
            // Every negative result from the send helpers (-1 timeout, -2 write failure, -3 no ACK
            // after three tries) collapses to the same message here, overwriting the more specific
            // text the helper set.
            ret = UARTSendLimit(request);
            if (ret < 0) {
                transResult.Msg = "SEND1 DATA ERROR";
                m_uart.close();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            if (isTimeout()) {
                m_uart.close();
                return transResult;
            }

            recv = "";
            // Java passes the String reference by value, so anything UARTRecv assigns to its recv
            // parameter is not visible here; the reply is read from the response field that
            // UARTRecv fills.
            ret = UARTRecv(recv, timeOut);
            if (ret == -2) {
                transResult.Msg = "UART RECV EOT ERROR";
                m_uart.close();
                response = "";
                return transResult;
            } else if (ret < 0) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                m_uart.close();
                response = "";
                return transResult;
            } else if ( response.length() < 15 || !response.substring(9,15).contains("000000") ) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                m_uart.close();
                return transResult;
            }
        }

        m_uart.close();
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    /**
     * Frames longer than 255 characters are split into 255-character chunks written back to back,
     * and the whole burst is repeated up to three times until a single 0x06 byte comes back;
     * shorter frames go to UARTSend. Returns 0 on ACK, -1 when isTimeout fires, -2 on a write
     * failure and -3 when three attempts get no ACK.
     */
    private int UARTSendLimit(String buf) // sends in packets of 255 bytes
    {
        int i, j;
        int count;
        int offsetcount = 0;
        int iRet = 0;
        byte[] bRecv = new byte[2];
        String temp;

        if (buf.length() > 255) {
            m_uart.reset();
            // Chunk count is the ceiling of length / 255: a 600-character frame gives 600 / 255 =
            // 2 with remainder 90, so count becomes 3 and the chunks cover 0-255, 255-510 and
            // 510-600.
            count = buf.length() / 255;
            if (buf.length() % 255 != 0) {
                count++;
            }

            for (i = 0; i < 3; i++) {
                offsetcount = 0;
                for (j = 0; j < count; j++) //分包发送
                {
                    temp = "";
                    // The last chunk takes the rest of the string, so it may be shorter than 255
                    // characters without going past the end.
                    if (j == count - 1) {
                        temp = buf.substring(offsetcount);
                    } else {
                        temp = buf.substring(offsetcount, offsetcount + 255);
                    }

                    if (isTimeout()) {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }

                    iRet = m_uart.writeData(temp);
                    if (iRet < 0) {
                        transResult.Msg = "Send Data Error";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -2;
                    }

                    offsetcount += 255;
                }

                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
                // The reply slot is cleared before waiting, so a byte left over from an earlier
                // attempt cannot be mistaken for an ACK.
                bRecv[0] = 0;
                int iReaded = 0;	// already readed length
                int iStart = getTimerTick();
                // Polls one byte at a time until a byte arrives or 30 ticks pass; the tick
                // arithmetic in this class treats one tick as 100 ms, as uart_read's timems / 100
                // conversion shows.
                do {
                    if (isTimeout()) {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }

                    iReaded = m_uart.readData(bRecv, 1);
                    if (iReaded == 1) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR" + bRecv[0]);
                        break;
                    } else {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR ERROR");
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR LEN" + String.valueOf(iReaded));
                    }

                } while (((getTimerTick() - iStart)) < 30);//3 seconds

                String sTmp = "";
                //添加 数据收发log
                sTmp = new String(bRecv);
                sTmp = sTmp.substring(0, 1);
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sTmp, 1));

                // Only 0x06 counts as success; any other byte, or none, starts the next of the
                // three attempts by resending every chunk.
                if (bRecv[0] == 0x06) {
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++ACK RECEIVED" + (getTimerTick() - iStart));
                    return 0;
                }
            }

            if (i == 3) {
                transResult.Msg = "SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            return 0;
        } else {
            iRet = UARTSend(buf);
            if (iRet < 0) {
                return iRet;
            } else {
                return 0;
            }
        }
    }


    /**
     * Writes the whole frame, then waits up to 30 ticks for one reply byte, repeating up to three
     * times; the port is reset before each write. Returns 0 when 0x06 arrives, -1 on timeout, -2
     * on write failure and -3 after three attempts without an ACK.
     */
    private int UARTSend(String buf)
    {
        int i = 0;
        int iReaded = 0;	// already readed length
        String sTmp = "";
        byte[] bRecv = new byte[2];
        int iRet = -1;
        int iStart;

        for (i = 0; i < 3; i++) {
            // Cleared at the start of each attempt so the ACK test below sees only a byte read in
            // this attempt.
            bRecv[0] = 0;

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }

            iRet = 0;
            m_uart.reset();

            iRet = m_uart.writeData(buf);
            if (iRet < 0) {
                transResult.Msg = "SEND DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -2;
            }

            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
            iReaded = 0;
            iStart = getTimerTick();

            do {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }

                iReaded = m_uart.readData(bRecv, 1);
                if (iReaded == 1) //存在一个字符
                {
                    break;
                }
            } while ((getTimerTick() - iStart) < 30);//3 seconds
            sTmp = "";

            //add datarecsend log
            sTmp = new String(bRecv);
            sTmp = sTmp.substring(0, 1);
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sTmp, 1));

            if (bRecv[0] == 0x06) {
                return 0;
            }
        }

        // Reaching this point means all three attempts ran, so i is 3 here.
        if (i == 3) {
            transResult.Msg = "SEND4 DATA ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -3;
        }

        transResult.Msg = "SEND DATA ERROR";
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -1;
    }


    /**
     * Receives one complete reply, which may span several frames, and stores its text in response
     * with the leading two bytes of each frame and the ETX removed. The first frame comes from
     * RecvUartByETX; then the method waits for either EOT, which ends the reply, or STX, which
     * starts a continuation frame read by RecvUartByETXwithoutSTX. Returns 0 on success, -1 on
     * read or framing errors, -2 when isTimeout fires or the device sends EOT first, and -3 on
     * timeout or too many retries.
     */
    private int UARTRecv(String recv, int iTimeOut)   //new splite
    {
        int iRet = 0;
        int[] iRecvLen = new int[2];
        byte[] sRecvBuf = new byte[5120];
        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
        byte[] sRecvBufStatus;
        int statusLen = 0;
        iRecvLen[0] = 5120;
        iRet = RecvUartByETX(sRecvBuf, iRecvLen, iTimeOut);
        int reqlen = 0;
        // Fields of the first frame are split on the 0x1C field separator; the split runs over the
        // whole zero-padded 5120-byte buffer.
        String seq = String.valueOf((char)0x1c);
        String temp = new String(sRecvBuf);
        String[] items = temp.split(seq);
        reqlen = 20480;
        // When the reply is an A09 with at least seven fields, field 5 (the total length) sizes the result buffers.
        // Otherwise, or when the field is non-numeric or out of range, 20480 is used. The
        // MAX_VALUE - 100 bound keeps reqlen + 100 from overflowing.
        if (items.length >= 7 && items[1].equals("A09")) {
            try {
                int parsedLen = Integer.parseInt(items[5].trim());
                if (parsedLen >= 0 && parsedLen <= Integer.MAX_VALUE - 100) {
                    reqlen = parsedLen;
                }
            } catch (NumberFormatException e) {
                reqlen = 20480;
            }
        }
        // The extra 100 bytes leave room beyond the announced length, including the ETX byte
        // appended when the reply is assembled.
        byte[] returnBuf = new byte[reqlen + 100];
        sRecvBufStatus = new byte[reqlen + 100];
        Arrays.fill(returnBuf, 0, returnBuf.length, (byte)0);
        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte)0);

        if (iRet == 0) {
            int iTmp;
            int iNak = 0;
            String sTmp = "";
            byte[] sTemp = new byte[2];
            String sSednTmp = "";
            int ii;

            // Up to five consecutive bad or silent rounds are tolerated; a good frame resets the
            // counter to 0.
            while (iNak < 5) {
                if (isTimeout()) {
                    transResult.Msg = "UART RECV EOT ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }

                // Waits up to 3000 ms (30 ticks) for the byte that follows the acknowledged frame.
                iTmp = uart_read(sTemp, 1, 3 * 1000);
                // Silence or a read error counts as a failed round and the ACK is sent again, so
                // the device gets another chance to see that its frame was accepted.
                if (iTmp <= 0) {
                    iNak++;
                    m_uart.reset();
                    sSednTmp = "";
                    sSednTmp += (char) 0x06;
                    m_uart.writeData(sSednTmp);
                    continue;
                }
                if (sTemp[0] == 0x04) {
                    sTmp = "";
                    //数据收发log
                    sTmp = new String(sTemp);
                    sTmp = sTmp.substring(0, 1);
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sTmp, 1));
                    // The copy takes iRecvLen - 3 bytes from offset 2, so both the destination
                    // (with one byte left for the appended ETX) and the source range must fit
                    // before any arraycopy runs.
                    if (!fitsInBuffer(statusLen, iRecvLen[0] - 3, sRecvBufStatus.length)
                            || iRecvLen[0] - 3 > sRecvBuf.length - 2) {
                        transResult.Msg = "Recv Error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    // Single-frame reply: with iRecvLen 20, the 17 bytes at indices 2 to 18 are
                    // copied, dropping the two leading bytes and the ETX at index 19, and 0x03 is
                    // written at index 17 of returnBuf.
                    if (statusLen == 0) {
                        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iRecvLen[0] - 3);
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] - 3);
                        returnBuf[iRecvLen[0] - 3] = 0x03;
                        iRecvLen[0] = iRecvLen[0] - 2;
                    } else {
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                        statusLen = statusLen + iRecvLen[0] - 3;
                        sRecvBufStatus[statusLen] = 0x03;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, statusLen + 1);
                        iRecvLen[0] = statusLen + 1;
                    }
                    iNak = 0;
                    break;

                } else if (sTemp[0] == 0x02) {
                    // A continuation frame is accepted only when the frame just received starts
                    // with the character '1'; any other first byte ends the exchange with an
                    // error.
                    if (sRecvBuf[0] == '1') {
                        if (!fitsInBuffer(statusLen, iRecvLen[0] - 3, sRecvBufStatus.length)
                                || iRecvLen[0] - 3 > sRecvBuf.length - 2) {
                            transResult.Msg = "Recv Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                        statusLen = statusLen + iRecvLen[0] - 3;
                        iNak = 0;
                        // Capacity is restored to 5120 because the receive helper reads its limit
                        // from iRecvLen[0], and the buffer is cleared so the next frame starts
                        // clean.
                        iRecvLen[0] = 5120;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                        ii = RecvUartByETXwithoutSTX(sRecvBuf, iRecvLen, iTimeOut);
                        // A -1 from the frame reader passes through; its timeout, EOT-timeout and
                        // retry failures (-2 and -3) both become -3 here.
                        if (ii != 0) {
                            if (ii == -1) {
                                return -1;
                            } else {
                                return -3;
                            }
                        }
                    } else {
                        transResult.Msg = "Recv Error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                } else {
                    // Any byte other than EOT or STX is answered with NAK (0x15) and counts toward
                    // the five-round limit.
                    iNak++;
                    m_uart.reset();
                    sSednTmp = "";
                    sSednTmp += (char) 0x15;
                    m_uart.writeData(sSednTmp);
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sSednTmp, 0));
                }
            }

            if (iNak == 5) {
                return -3;
            }

            response = "";
            String sReturnBuf = new String(returnBuf);
            recv = "";
            recv = sReturnBuf;
            // The first zero byte marks the end of the assembled text; the buffer was zero-filled,
            // so this is the index just after the appended ETX.
            int rsp_len = sReturnBuf.indexOf(0x0);
            if (rsp_len < 0) {
                rsp_len = sReturnBuf.length();
            }
            // The last character, the appended ETX, is dropped: in the 17-byte example the first
            // zero is at 18, so response takes characters 0 to 16.
            response = rsp_len > 0 ? sReturnBuf.substring(0, rsp_len - 1) : "";
        } else if (iRet == -1) {
            transResult.Msg = "Recv First Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        } else if (iRet == -2) {
            transResult.Msg = "Session End";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -2;
        } else {
            transResult.Msg = "Recv timeout";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -3;
        }

        return 0;
    }

    /**
     * Written as len < capacity - offset so that offset + len is never computed and cannot
     * overflow; the strict comparison keeps one byte free. Example: offset 100, len 50, capacity
     * 151 gives 50 < 51, true, leaving index 150 for the ETX.
     */
    private boolean fitsInBuffer(int offset, int len, int capacity) {
        return offset >= 0 && len >= 0 && len < capacity - offset;
    }

    /**
     * Reads one STX..ETX+LRC frame byte by byte, answers ACK when the LRC matches and NAK
     * otherwise, and copies the frame without its STX and LRC into sRecvBuf, setting iRecvLen[0]
     * to that length. iRecvLen[0] on entry is the maximum frame size. A NAK uses one of three
     * passes, and all passes share one time window that starts at entry. Returns 0 on success, -1
     * on read or write errors, -2 on isTimeout or a leading EOT, and -3 when time or passes run
     * out.
     */
    private int RecvUartByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut)
    {
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0x00;
        byte[] sRecved = new byte[20480];
        byte[] sRecv = new byte[2];
        byte[] bTmp;
        String sTmp = "";
        String sLrc = "";
        String sep = String.valueOf((char) 0x1c);

        int iRet = 0;
        String sSendTmp = "";
        int iRetries = 0;
        int iStart;
        int iMax;

        iStart = getTimerTick();
        iMax = iRecvLen[0];
        Arrays.fill(sRecved, 0, sRecved.length, (byte)0);

        while (iRetries++ < 3) {
            // iTimeOut is in milliseconds and ticks are 100 ms, so a 60000 ms timeout allows 600
            // ticks from iStart.
            while ((getTimerTick() - iStart) < iTimeOut / 100) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }
                // A pending cancel request (flag 1) is sent once while waiting; setting the flag
                // to 2 stops it from being sent again in later iterations.
                if (1 == cancelFlag)	{
                    StringBuffer cancelReq = new StringBuffer();
                    packCancelCommand(cancelReq);
                    m_uart.reset();
                    iRet = m_uart.writeData(cancelReq.toString());
                    if ( iRet < 0 ) {
                        transResult.Msg = "Send cancel command error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(cancelReq.toString(), 0));
                }

                Arrays.fill(sRecv, 0, sRecv.length, (byte)0);
                // Each poll waits at most 500 ms for one byte; a 0 return only lets the loop
                // recheck timeout and cancel before polling again.
                int i = uart_read(sRecv, 1, 500);
                switch (i) {
                    case 0:  // timeout
                        break;
                    case 1: // recv 1 byte
                        // Until a frame has started, EOT ends the session with -2, STX is stored
                        // as the first byte, and any other byte is discarded without being stored.
                        if (iRecved == 0) // first byte should be STX or EOT
                        {
                            // if got EOT, log it
                            if (sRecv[0] == 0x04) {
                                // log
                                sTmp = "";
                                //add datarecsend log
                                sTmp = new String(sRecv);
                                sTmp = sTmp.substring(0, 1);
                                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sTmp, 1));

                                return -2;

                                // if got STX, still running
                            } else if (sRecv[0] == 0x02) {
                                // next state
                            }
                            // first byte should be STX or EOT
                            else {
                                continue;
                            }
                        } else {
                            // still got not LRC char
                            if (iGotETX == 1) {
                                iGotLRC = 1;
                            }

                            if (sRecv[0] == 0x03) {
                                iGotETX = 1;
                            }
                        }

                        sRecved[iRecved++] = sRecv[0];
                        break;
                    default:
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv data error");
                        return -1;
                }

                // Reaching the caller-supplied maximum forces a NAK and discards the partial
                // frame; the 20480-byte scratch buffer keeps the stores in bounds as long as that
                // maximum is no larger.
                if (iMax == iRecved) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv size beyond Max size 4096 bytes");
                    cRecvCh = 0x15;
                }

                if ((cRecvCh != 0) || (iGotLRC != 0)) {
                    if (iGotLRC != 0) {
                        sTmp = new String(sRecved);
                        sTmp = sTmp.substring(0, iRecved);
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sTmp, 1));

                        sLrc = new String(sRecved);
                        // The LRC covers every byte between STX and the LRC itself, ETX included:
                        // for STX + 10 payload bytes + ETX + LRC (13 bytes), indices 1 to 11 are
                        // checked against index 12.
                        sLrc = sLrc.substring(1, iRecved - 1);
                        if (sRecved[iRecved - 1] != common.lrc(sLrc)) {
                            transResult.Msg = "LRC Verify Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            cRecvCh = 0x15;
                        } else {
                            // A frame whose command at offsets 2-4 is A35 and that has a non-empty
                            // fifth field is a status report: the field is stored in
                            // reportedStatusFlag, reportedStatus becomes 1, no ACK or NAK is sent,
                            // and the time window restarts while waiting for the real reply.
                            if (sLrc.substring(2, 5).contentEquals("A35")) {
                                String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if(items.length > 4 && !items[4].isEmpty()) {
                                    reportedStatusFlag = Integer.parseInt(items[4]);
                                    reportedStatus = 1;
                                    cRecvCh = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = getTimerTick();
                                    continue;   //ignore this packet and continue to reve other packet
                                }
                            }
                            cRecvCh = 0x06;
                        }
                    }

                    // The port is reset before the single ACK or NAK byte is written.
                    m_uart.reset();

                    bTmp = new byte[1];
                    bTmp[0] = cRecvCh;
                    sSendTmp = "";
                    sSendTmp = new String(bTmp);
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(sSendTmp, 0));
                    iRet = m_uart.writeData(sSendTmp);
                    if (iRet < 0) {
                        transResult.Msg = "send data Error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }

                    if (cRecvCh == 0x06) {
                        // Drops STX and LRC: in the 13-byte example iRecvLen becomes 11, and the
                        // payload with its ETX is copied from index 1; zeroing one extra byte
                        // leaves a terminator after it.
                        iRecvLen[0] = iRecved - 2;
                        Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte)0);
                        System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);	// remove STX and LRC
                        return 0;
                    }

                    // After a NAK the frame state is cleared and the inner loop exits, using up
                    // one of the three passes; the next pass keeps the same iStart, so it only
                    // runs if the time window has not yet expired.
                    cRecvCh = 0x00;
                    iRecved = 0;
                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                    iGotLRC = 0;
                    iGotETX = 0;
                    break;
                }
            }
        }

        // timeout
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -3;
    }

    /**
     * Same frame reader as RecvUartByETX, for frames whose STX the caller has already consumed: no
     * cancel or EOT handling, the LRC covers every stored byte before it, and only the LRC is
     * removed from the copied result. A status report here stores the parsed field directly in
     * reportedStatus. Returns 0, -1, -2 or -3 with the same meanings as RecvUartByETX.
     */
    private int RecvUartByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut)
    {
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0x00;
        byte[] sRecved = new byte[20480];
        byte[] sRecv = new byte[2];
        byte[] bTmp;
        String sLrc = "";
        String sep = String.valueOf((char) 0x1c);

        int iRet = 0;
        String sSendTmp = "";
        int iRetries = 0;
        int iStart;
        int iMax;

        iStart = getTimerTick();
        iMax = iRecvLen[0];
        Arrays.fill(sRecved, 0, sRecved.length, (byte)0);

        while (iRetries++ < 3) {
            while ((getTimerTick() - iStart) < iTimeOut / 100) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }

                Arrays.fill(sRecv, 0, sRecv.length, (byte)0);
                int i = uart_read(sRecv, 1, 500);
                switch (i) {
                    case 0:  // timeout
                        break;

                    case 1: // recv 1 byte
                        // The nested if only skips a byte that is STX and arrives before anything
                        // is stored; every other byte, the first one included, goes through the
                        // ETX/LRC tracking below and is stored.
                        if (iRecved == 0)
                            if(sRecv[0] == 0x02) {
                                continue;}
                                if (iGotETX == 1) {
                                iGotLRC = 1;}

                            if (sRecv[0] == 0x03) {
                            iGotETX = 1;}

                            sRecved[iRecved++] = sRecv[0];
                            break;

                    default:
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv error");
                        return -1;
                }

                if (iMax == iRecved) {
                    cRecvCh = 0x15;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv size beyond Max size");
                }

                if ((cRecvCh != 0) || (iGotLRC != 0)) {
                    if (iGotLRC != 0) {
                        sLrc = new String(sRecved);
                        // With no STX stored, the LRC input is indices 0 to iRecved - 2, so the
                        // frame's two leading bytes are at 0 and 1 and the command is found at
                        // offsets 2-4, the same layout as in RecvUartByETX.
                        sLrc = sLrc.substring(0, iRecved - 1);
                        if (sRecved[iRecved - 1] != common.lrc(sLrc)) {
                            transResult.Msg = "LRC Verify Error";
                            cRecvCh = 0x15;
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        } else {
                            if (sLrc.substring(2, 5).contentEquals("A35")) {
                                String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if(items.length > 4 && !items[4].isEmpty()) {
                                    reportedStatus = Integer.parseInt(items[4]);
                                    cRecvCh = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = getTimerTick();
                                    continue;   //ignore this packet and continue to reve other packet
                                }
                            }
                            cRecvCh = 0x06;
                        }
                    }

                    m_uart.reset();

                    bTmp = new byte[1];
                    bTmp[0] = cRecvCh;
                    sSendTmp = "";
                    sSendTmp = new String(bTmp);
                    iRet = m_uart.writeData(sSendTmp);
                    if (iRet < 0) {
                        transResult.Msg = "send data Error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }

                    if (cRecvCh == 0x06) {
                        // Only the LRC is removed: 12 stored bytes (payload and ETX plus LRC) give
                        // iRecvLen 11, which matches the layout UARTRecv expects from the first
                        // frame.
                        iRecvLen[0] = iRecved - 1;
                        Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte)0);
                        System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);	// remove LRC
                        return 0;
                    }

                    cRecvCh = 0x00;
                    iRecved = 0;
                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                    iGotLRC = 0;
                    iGotETX = 0;
                    break;
                }
            }
        }

        // timeout
        iRecvLen[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -3;
    }


    /**
     * Collects up to expLen bytes into buf, polling readData until enough arrive or timems / 100
     * ticks pass; e.g. timems 500 allows 5 ticks. Returns the count read (0 on timeout, possibly
     * fewer than expLen) or -1 as soon as readData reports an error. buf must hold expLen bytes.
     */
    private int uart_read(byte[] buf, int expLen, int timems) {
        int iStart = getTimerTick();
        int iRecvLen = 0;
        byte[] recv = new byte[1024];
        int iRet;

        while ((getTimerTick() - iStart) < timems / 100 && iRecvLen < expLen) {
            // Each read asks only for the bytes still missing, capped at the 1024-byte scratch
            // size, so the copy into buf never goes past expLen.
            iRet = m_uart.readData(recv, Math.min(recv.length, expLen - iRecvLen));
            if (iRet > 0) {
                System.arraycopy(recv, 0, buf, iRecvLen, iRet);
                iRecvLen += iRet;
            } else if (iRet < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ReadData error");
                return -1;
            }
        }

        return iRecvLen;
    }
}
