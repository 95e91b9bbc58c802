/*
 * Defines the POS-side link used by the proxy, where a negative int result means an error.
 * RecvHandler.doRecv builds one framed message from a reader supplied through RecvHandlerExecutor:
 * bytes before STX (0x02) are skipped, and bytes after it are collected by MsgAfterSTXHandler
 * until ETX (0x03) and the one byte after it are seen. The finished frame is then appended to the
 * caller's buffer.
 */
package com.pax.poslink.proxy;

import java.util.Arrays;

public interface ProxyPosConnection {
    int open();

    int writeData(String data, int timeout);

    void close();

    int exchange(String data, StringBuffer responseBuf);

    int recvData(StringBuffer recvBuf, int timeout);

    class RecvHandler {
        public static int doRecv(StringBuffer recvBuf, int timeout, RecvHandlerExecutor executor) {
            byte[] recv = new byte[1];
            StringBuilder fullRecv = new StringBuilder();
            boolean canRecv = false;
            boolean hasReachETX = false;
            // The only ways out are a negative read or a complete frame, so the timeout bounds
            // each read, not the whole message.
            while (true) {
                // This clears the byte before each read; a read that returns 0 bytes is skipped.
                Arrays.fill(recv, (byte)0);
                int ret = executor.onDoRecv(recv, recv.length, timeout);

                if (ret < 0) {
                    // connect error
                    return ret;
                }
                if (ret == 0) {
                    continue;
                }
                if (!canRecv) {
                    int indexSTX = 0;
                    for (int i = 0; i < ret; i++) {
                        // STX
                        if (recv[i] == 2) {
                            canRecv = true;
                            indexSTX = i;
                            break;
                        }
                    }
                    if (!canRecv) {
                        continue;
                    }
                    // Collection starts after the STX index, so STX itself is not stored; with a
                    // one-byte buffer the start is 1, nothing is scanned and the result is NO_ETX.
                    switch (MsgAfterSTXHandler.handleMsgAfterSTX(recv, indexSTX + 1, fullRecv)) {
                        case MsgAfterSTXHandler.RECV_ALL:
                            recvBuf.append(fullRecv);
                            return 0;
                        case MsgAfterSTXHandler.ETX_BUT_NO_LRC:
                            hasReachETX = true;
                            break;
                        case MsgAfterSTXHandler.NO_ETX:
                        default:
                            break;
                    }
                } else {
                    // Once ETX ended the previous read, the next byte is taken as the check byte
                    // and closes the frame; for example, bytes 02 41 03 7A leave "A", ETX, 'z' in
                    // recvBuf.
                    if (hasReachETX) {
                        fullRecv.append((char) recv[0]);
                        recvBuf.append(fullRecv);
                        return 0;
                    }

                    // With one-byte reads this either appends a data byte (NO_ETX) or sees ETX
                    // with no byte after it (ETX_BUT_NO_LRC); RECV_ALL needs a buffer of two or
                    // more bytes.
                    switch (MsgAfterSTXHandler.handleMsgAfterSTX(recv, 0, fullRecv)) {
                        case MsgAfterSTXHandler.RECV_ALL:
                            recvBuf.append(fullRecv);
                            return 0;
                        case MsgAfterSTXHandler.ETX_BUT_NO_LRC:
                            hasReachETX = true;
                            break;
                        case MsgAfterSTXHandler.NO_ETX:
                        default:
                            break;
                    }
                }
            }
        }
    }

    class MsgAfterSTXHandler {
        public static final int NO_ETX = 1;
        public static final int ETX_BUT_NO_LRC = 2;
        public static final int RECV_ALL = 3;

        /**
         * Appends each byte from start as a char, including ETX. If another byte follows ETX in
         * the buffer, it is appended as the check byte and RECV_ALL is returned; any bytes after
         * it are ignored.
         */
        public static int handleMsgAfterSTX(byte[] recv, int start, StringBuilder fullRecv) {
            for (int i = start; i < recv.length; i++) {
                // ETX
                if (recv[i] == 3) {
                    fullRecv.append((char) recv[i]);
                    if (i + 1 < recv.length) {
                        fullRecv.append((char) recv[i + 1]);
                        return RECV_ALL;
                    } else {
                        return ETX_BUT_NO_LRC;
                    }
                } else {
                    fullRecv.append((char) recv[i]);
                }
            }
            return NO_ETX;
        }
    }

    /**
     * doRecv treats the return as the count of bytes read, 0 as nothing read yet and a negative
     * value as a connection error.
     */
    interface RecvHandlerExecutor {
        int onDoRecv(byte[] buffer, int wantedSize, int timeout);
    }

}
