/*
 * Base class for connections that read and write through two hooks. syncRead passes straight to
 * realRead, while syncWrite first turns the payload string into a send buffer with
 * CommUtil.getSendBuf and then calls realSend.
 */
package com.pax.poslink.connection;

import com.pax.poslink.internal.util.CommUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class AbstractUsbConnection implements INormalConnection {

    /**
     * Return code when a read times out.
     */
    public static final int TIME_OUT_ERROR = -2;

    public AbstractUsbConnection() {
        new ScheduledThreadPoolExecutor(1);
    }

    protected abstract int realSend(byte[] payloadsToSend, int timeout);

    protected abstract int realRead(byte[] recv, int length, int timeout);

    @Override
    public int syncRead(byte[] recv, int length, int timeout) {
        return realRead(recv, length, timeout);
    }

    @Override
    public int syncWrite(String payloads, int timeout) {
        try {
            byte[] buffer = CommUtil.getSendBuf(payloads);
            return realSend(buffer, timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -11;
    }

}
