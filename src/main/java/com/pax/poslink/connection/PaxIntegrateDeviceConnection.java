/*
 * Implements the connection over the terminal's built-in DevicePort, shared as one instance. open
 * and close toggle the opened flag under a lock that also guards each receive call, so close
 * cannot interleave with a receive in progress. realRead polls the port in chunks until it has the
 * requested length, the timeout passes or the port is found dead. After each empty poll it checks
 * that the port is alive with an empty send. Writes go straight to the port without the lock.
 */
package com.pax.poslink.connection;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poslink.internal.DevicePort;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper for the {@link DevicePort}.
 */
public class PaxIntegrateDeviceConnection extends AbstractUsbConnection {

    private boolean opened;
    private final DevicePort port;
    private static PaxIntegrateDeviceConnection instance;

    private PaxIntegrateDeviceConnection(Context context) {
        port = new DevicePort(context, (byte) 0x13);
    }

    /**
     * Returns the shared <code>PaxIntegrateDeviceConnection</code> instance, creating it on first use.
     *
     * @param context the context whose application context backs the connection.
     * @return  the instance of <code>PaxIntegrateDeviceConnection</code>.
     */
    public static PaxIntegrateDeviceConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxIntegrateDeviceConnection(context.getApplicationContext());
        }
        return instance;
    }

    private static boolean isTimedOut(int timeout, long startTime) {
        // The comparison is strict, so a read with a 0 ms timeout still polls once if it starts
        // and checks within the same millisecond.
        return System.currentTimeMillis() - startTime > timeout;
    }

    private Lock lock = new ReentrantLock();

    private boolean checkPortAlive() {
        try {
            // An empty send serves as the liveness probe. Any exception marks the port as not
            // opened, which later reads and close observe.
            port.sendOrThrow(new byte[0]);
            return true;
        } catch (Exception e) {
            try {
                // Reflection failures, such as a null cause or a missing public exceptionCode
                // field, are ignored so the probe still returns false.
                logPortError(e.getCause());
            } catch (Exception e1) {
                // pass
            }
            e.printStackTrace();
            LogStaticWrapper.getLog().e("Port close when recv data.");
            opened = false;
            return false;
        }
    }

    private void logPortError(Throwable cause)
            throws NoSuchFieldException, IllegalAccessException {
        Throwable t = cause;
        Field exceptionCodeField = t.getClass().getField("exceptionCode");
        int exception = exceptionCodeField.getInt(t);
        LogStaticWrapper.getLog().e("PortManager Error=" + exception);
    }

    @Override
    protected int realSend(byte[] payloadsToSend, int timeout) {
        port.send(payloadsToSend);
        // Reports 0 for every send; only realRead detects a dead port.
        return 0;
    }

    /**
     * Upper bound on the bytes requested per receive call. For a length of 250 the loop asks for
     * 100, then 100, then 50, or less when the port returns fewer bytes.
     */
    private int available = 100;

    @Override
    protected int realRead(byte[] recv, int length, int timeout) {
        long startTimeMillis = System.currentTimeMillis();
        int recvReadBufferIndex = 0;
        while (opened && !isTimedOut(timeout, startTimeMillis) && recvReadBufferIndex < length) {
            byte[] currentData;
            try {
                lock.lock();
                currentData = port.receive(Math.min(available, length - recvReadBufferIndex), 0);
            } finally {
                lock.unlock();
            }
            if (0 < currentData.length) {
                System.arraycopy(currentData, 0, recv, recvReadBufferIndex, currentData.length);
                recvReadBufferIndex += currentData.length;
            } else {

                // Integer.MAX_VALUE acts as wait-forever, so idle polls back off to 15 ms instead
                // of 1 ms.
                if (timeout == Integer.MAX_VALUE) {
                    SystemClock.sleep(15);
                } else {
                    SystemClock.sleep(1);
                }
                boolean isAlive = checkPortAlive();
                if (!isAlive) {
                    return -1;
                }
            }
        }
        // Returns -1 if the port was closed or died, and the byte count if anything arrived, even
        // a partial read cut off by the timeout. TIME_OUT_ERROR is returned only when nothing
        // arrived.
        if (!opened) {
            return -1;
        } else if (0 < recvReadBufferIndex) {
            return recvReadBufferIndex;
        } else {
            return TIME_OUT_ERROR;
        }
    }

    @Override
    public int open() {
        try {
            lock.lock();
            // These are standard serial settings: 115200 baud, 8 data bits, no parity and 1 stop
            // bit. A failed open returns -1 and leaves opened unchanged.
            int result = port.open("115200,8,N,1");
            LogStaticWrapper.getLog().v("Open ret=" + result);
            if (result < 0) return -1;
            opened = true;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    @Override
    public void reset() {
        port.reset();
    }

    @Override
    public void close() {
        // Closing an unopened connection does nothing, so the factory's probe close has no effect
        // after a failed open.
        if (!opened) return;
        try {
            lock.lock();
            opened = false;
            port.close();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean portTxPoolCheck() {
        return port.txPoolCheck();
    }
}
