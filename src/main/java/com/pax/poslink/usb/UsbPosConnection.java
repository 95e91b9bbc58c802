package com.pax.poslink.usb;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class UsbPosConnection implements ProxyPosConnection {
    /**
     * Used for both the write and the receive in exchange, so one exchange can take about 30 s
     * before it logs timings.
     */
    public static final int TIMEOUT = 15000;
    private final INormalConnection usbConnection;

    public UsbPosConnection(INormalConnection usbConnection) {
        this.usbConnection = usbConnection;
    }

    @Override
    public int open() {
        return usbConnection.open();
    }

    @Override
    public int writeData(String data, int timeout) {
        // Clears leftover input so the reply read next belongs to this request.
        usbConnection.reset();
        return usbConnection.syncWrite(data, timeout);
    }

    @Override
    public void close() {
        usbConnection.close();
    }


    /**
     * wrap up (writeData) and (recvData)
     *
     * @param request input message string
     * @param reply   input message object,appended response message will be put in its
     *                buffer,please use {@link StringBuffer#toString()} method to get
     *                it
     * @return the negative write result if sending fails, else the result of recvData
     */
    @Override
    public int exchange(String request, StringBuffer reply) {
        long t = System.currentTimeMillis();
        int iRet = writeData(request, TIMEOUT);
        long t1 = 0;
        if (iRet < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return iRet;
        }
        t1 = System.currentTimeMillis();
        iRet = recvData(reply, TIMEOUT);
        if (iRet < 0) {
            String strRet = "TIME OUT";
            // -1 means a connection error; other negative results are logged as a timeout,
            // matching realRead's -2.
            if (iRet == -1) {
                strRet = "CONNECT ERROR";
            }
            LogStaticWrapper.getLog().v("receive data from pos error ret: " + strRet);
        }

        long t2 = System.currentTimeMillis();
        // Times are logged only when the exchange took more than 30 s.
        if (t2 - t > 30000) {
            LogStaticWrapper.getLog().v("Exchange write Time: " + (t1 - t) + " Recv Time:" + (t2 - t1));
        }

        return iRet;
    }

    @Override
    public int recvData(final StringBuffer msgBuf, int timeoutInMillis) {
        return RecvHandler.doRecv(
                msgBuf,
                timeoutInMillis,
                new RecvHandlerExecutor() {
                    @Override
                    public int onDoRecv(byte[] buff, int length, int timeoutInMillis) {
                        // Always reads into the whole buffer from index 0; the length argument is
                        // not used.
                        return usbConnection.syncRead(buff, buff.length, timeoutInMillis);
                    }
                }
        );
    }
}
