/*
 * Provides one shared connection over a built-in device port opened at "115200,8,N,1". realRead
 * polls port.recv in chunks of at most 100 bytes until it has the requested count, the timeout
 * passes or the port closes. When a poll returns nothing it sleeps, then probes the port with an
 * empty send and treats a failed probe as a closed port. portLock serializes open, close and each
 * recv call, and the opened flag is shared by reads, close and the probe, which clears it on
 * failure.
 */
package com.pax.poslink.connection;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poslink.internal.DevicePort;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PaxIntegrateDeviceConnection implements the data transmit by Pax Android device itself.
 */
public class PaxIntegrateDeviceConnection extends AbstractUsbConnection {
    private static PaxIntegrateDeviceConnection instance;

    private final DevicePort port;
    private boolean opened;

    private Lock portLock = new ReentrantLock();

    private PaxIntegrateDeviceConnection(Context applicationContext) {
        port = new DevicePort(applicationContext, (byte) 19);
    }

    /**
     * The instance is created on the first call from the application context; contexts passed to
     * later calls are ignored.
     */
    public static PaxIntegrateDeviceConnection getInstance(Context context) {
        if (null == instance) {
            instance = new PaxIntegrateDeviceConnection(context.getApplicationContext());
        }

        return instance;
    }

    private static boolean isTimedOut(int timeout, long beginTime) {
        // Timeout is in milliseconds against wall-clock time and only counts as passed when
        // strictly exceeded.
        return System.currentTimeMillis() - beginTime > timeout;
    }

    private boolean isPortAlive() {
        try {
            //send empty data to check if port is closed;
            port.sendStrict(new byte[0]);
        } catch (Exception e) {
            try {
                // Reads a public exceptionCode field from the cause by reflection only to log it;
                // any failure there, such as a null cause or no such field, is swallowed.
                int errorCode = e.getCause().getClass().getField("exceptionCode").getInt(e.getCause());
                LogStaticWrapper.getLog().e("PortManager Error=" + errorCode);
            } catch (Exception e1) {
            }
            e.printStackTrace();

            //If device not exist, treat as port close.
            LogStaticWrapper.getLog().e("Port close when recv data.");
            opened = false;
            return false;
        }
        return true;
    }

    @Override
    protected int realSend(byte[] buf, int timeout) {
        // The timeout is not used, and the send always reports 0.
        port.send(buf);
        return 0;
    }

    @Override
    protected int realRead(byte[] buffer, int bytesToRead, int timeout) {
        int maxSingleRecv = 100;
        int recvd = 0;
        long stime = System.currentTimeMillis();
        byte[] allData;
        // Example: bytesToRead 250 with data ready reads chunks of 100, 100 and 50, then stops.
        while (opened && !isTimedOut(timeout, stime) && recvd < bytesToRead) {
            try {
                portLock.lock();
                allData = port.recv(Math.min(maxSingleRecv, bytesToRead - recvd), 0);
            } finally {
                portLock.unlock();
            }

            // Data is appended at offset recvd, so the caller's buffer must hold at least
            // bytesToRead bytes.
            if (allData.length > 0) {
                System.arraycopy(allData, 0, buffer, recvd, allData.length);
                recvd += allData.length;
                continue;
            }

            //if timeout is no limit, poll less often
            if (timeout == Integer.MAX_VALUE) {
                SystemClock.sleep(15);
            } else {
                SystemClock.sleep(1);
            }
            //check if the port handle is still opened, if closed, return -1.
            boolean isAlive = isPortAlive();
            if (!isAlive) {
                return -1;
            }
        }

        if (!opened) {
            return -1;
        }

        // Returns -1 if the port closed, -2 if the timeout passed with nothing received, otherwise
        // the count received, which can be below bytesToRead on timeout.
        return recvd > 0 ? recvd : -2;
    }

    @Override
    public int open() {
        try {
            portLock.lock();
            int ret = port.open("115200,8,N,1");
            LogStaticWrapper.getLog().v("Open ret=" + ret);
            // A negative open result returns -1 with opened left false; the finally block still
            // releases the lock.
            if (ret < 0) {
                return -1;
            }
            opened = true;
        } finally {
            portLock.unlock();
        }

        return 0;
    }

    @Override
    public void reset() {
        port.reset();
    }

    @Override
    public void close() {
        // Closing when not opened returns without touching the port.
        if (!opened) {
            return;
        }
        try {
            portLock.lock();
            opened = false;
            port.close();
        } finally {
            portLock.unlock();
        }
    }

    @Override
    public boolean portTxPoolCheck() {
        return port.txPoolCheck();
    }
}
