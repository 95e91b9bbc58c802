/*
 * Declares the POS-side connection contract and a framing reader that fetches one message a byte
 * at a time through a callback. RecvHandler.doRecv skips input until STX (0x02). It then hands
 * bytes to MsgAfterSTXHandler, which collects everything through ETX (0x03) plus the following
 * byte as the LRC. The STX itself is dropped, so the text appended for the caller is payload, ETX
 * and LRC.
 */
package com.pax.poslink.proxy;

import java.util.Arrays;

public interface ProxyPosConnection {
    int open();

    int writeData(String strSend, int timeoutMs);

    int recvData(StringBuffer strbBuf, int timeoutMs);

    void close();

    int exchange(String strSend, StringBuffer strbRecv);

    interface RecvHandlerExecutor {
        /**
         * @param buf    the buffer for receive
         * @param length the number of bytes to receive
         * @return the number of bytes received, or a negative error code
         */
        int onDoRecv(byte[] buf, int length, int timeout);
    }

    class RecvHandler {
        /**
         * Has no overall deadline: it calls onDoRecv with the same timeout each time and stops
         * only on a negative return, which is passed back, or a complete frame, which returns 0.
         */
        public static int doRecv(StringBuffer strbRecv, int timeoutMs, RecvHandlerExecutor handlerExecutor) {
            byte[] buf = new byte[1];
            StringBuilder recv = new StringBuilder();
            boolean bSTXHit = false;
            boolean bETXHit = false;

            while (true) {
                // Zeroing before each read means that a read returning 0 bytes never leaves an
                // older byte in buf, such as a stale STX.
                Arrays.fill(buf, (byte) 0);
                int rcvLen = handlerExecutor.onDoRecv(buf, 1, timeoutMs);
                if (rcvLen < 0) {
                    return rcvLen;
                }
                if (!bSTXHit) {
                    int index = 0;
                    for (int i = 0; i < rcvLen; i++) {
                        if (buf[i] == 0x02) { // STX
                            bSTXHit = true;
                            index = i;
                            break;
                        }
                    }
                    if (!bSTXHit) {
                        continue;
                    }
                    // buf holds one byte, so index + 1 equals buf.length; the handler scans
                    // nothing and returns NO_ETX, and the payload arrives in later reads.
                    final int result = MsgAfterSTXHandler.handleMsgAfterSTX(buf, index + 1, recv);
                    if (result == MsgAfterSTXHandler.RECV_ALL) {
                        strbRecv.append(recv);
                        return 0;
                    } else if (result == MsgAfterSTXHandler.NO_ETX) {
                        continue;
                    } else {
                        bETXHit = true;
                    }
                } else {
                    // Once STX has been seen, empty reads are skipped; before STX, an empty read
                    // falls through the search loop and continues in the same way.
                    if (rcvLen == 0) {
                        continue;
                    }
                    // The byte right after ETX is taken as the LRC and ends the frame.
                    if (bETXHit) {
                        //receive lrc
                        recv.append((char) buf[0]);
                        strbRecv.append(recv);
                        return 0;
                    } else {
                        // With a one-byte buffer, a non-ETX byte is appended and gives NO_ETX. An
                        // ETX is appended and gives ETX_BUT_NO_LRC, because nextIndex 1 equals
                        // buf.length. RECV_ALL arises only with longer buffers.
                        final int result = MsgAfterSTXHandler.handleMsgAfterSTX(buf, 0, recv);
                        if (result == MsgAfterSTXHandler.RECV_ALL) {
                            strbRecv.append(recv);
                            return 0;
                        } else if (result == MsgAfterSTXHandler.NO_ETX) {
                            continue;
                        } else {
                            bETXHit = true;
                        }
                    }
                }
            }
        }
    }

    class MsgAfterSTXHandler {
        public static final int NO_ETX = 0x01;
        public static final int ETX_BUT_NO_LRC = 0x02;
        public static final int RECV_ALL = 0x03;

        /**
         * Appends bytes from offset up to and including ETX, plus one more byte if present. For
         * example, {'A','B',0x03,'L'} appends "AB", ETX and 'L' and returns RECV_ALL; {'A',0x03}
         * returns ETX_BUT_NO_LRC; {'A'} returns NO_ETX.
         */
        public static int handleMsgAfterSTX(byte[] buf, int offset, StringBuilder recv) {
            int index;
            for (index = offset; index < buf.length; ++index) {
                if (buf[index] == 0x03) // ETX
                    break;
                else {
                    recv.append((char) buf[index]);
                }
            }

            if (index == buf.length) {
                return NO_ETX;
            }
            //ETX:
            recv.append((char) buf[index]);
            int nextIndex = index + 1;
            if (nextIndex < buf.length) {
                recv.append((char) buf[nextIndex]);
                return RECV_ALL;
            }
            return ETX_BUT_NO_LRC;
        }
    }
}
