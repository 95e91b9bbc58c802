/*
 * Keeps one shared USB host connection for the application and sends and receives bytes over it.
 * open and testOpen each create a new host object for a device chosen by name or as the first
 * flagged device. realSend probes the link and reopens it when it has dropped. realRead drains
 * chunks from non-blocking receives, carrying any unread tail across calls in readBuffer and
 * readOffset. connectionLock serialises opening, closing and buffer refills, and connected lets a
 * close end a read loop running on another thread.
 */
package com.pax.poslink.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.connection.AbstractUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PaxUsbConnection extends AbstractUsbConnection {

    /***
     * 连接
     */
    private boolean connected;
    /**
     * USB连接
     */
    private IComm comm;
    private Context context;
    /**
     * USB读取缓冲区
     */
    private byte[] readBuffer;
    /**
     * 上次USB读取缓冲区的已读入位置
     */
    private int readOffset;

    /**
     * Null or empty selects the first flagged device rather than a named one.
     */
    private String deviceName;

    private Lock connectionLock = new ReentrantLock();

    /**
     * The first caller's application context is kept, and contexts passed on later calls are
     * ignored.
     */
    public static synchronized PaxUsbConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxUsbConnection(context.getApplicationContext());
        }
        return instance;
    }

    private static volatile PaxUsbConnection instance;

    private PaxUsbConnection(Context context) {
        this.context = context;
    }


    /**
     * Probes the link by sending an empty array, then reading the status. A DISCONNECTED status or
     * a CommException clears connected. comm must already be set by open.
     */
    private boolean isDeviceResponsive() {
        try {
            comm.send(new byte[]{});
            IComm.EConnectStatus connectStatus = comm.getConnectStatus();
            if (connectStatus.equals(IComm.EConnectStatus.DISCONNECTED)) {
                connected = false;
                return false;
            } else {
                return true;
            }
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
    }

    public void setUsbDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Each call replaces comm with a new host object, even when no device is found and -1 is
     * returned; connected is left unchanged in that case. The finally block releases the lock on
     * every path.
     */
    @Override
    public int open() {
        int ret;
        try {
            connectionLock.lock();
            ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
            GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
            this.comm = commUsbHost;
            UsbDevice device = TextUtils.isEmpty(deviceName) ? UsbUtil.getDevice(context) : UsbUtil.getDevice(context, deviceName);
            if (device == null) {
                return -1;
            }
            commUsbHost.setUsbDevice(device, null, 0);
            comm.connect();
            ret = 0;
            connected = true;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            ret = -1;
        } finally {
            connectionLock.unlock();
        }
        return ret;
    }


    /**
     * Runs the same steps as open but leaves connected and the debug level untouched. It still
     * replaces the shared comm.
     */
    public int testOpen(String deviceName) {
        int ret;
        try {
            connectionLock.lock();
            ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
            this.comm = commUsbHost;
            UsbDevice device = TextUtils.isEmpty(deviceName) ? UsbUtil.getDevice(context) : UsbUtil.getDevice(context, deviceName);
            if (device == null) {
                return -1;
            }
            commUsbHost.setUsbDevice(device, null, 0);
            comm.connect();
            ret = 0;
        } catch (CommException e) {
            ret = -1;
        } finally {
            connectionLock.unlock();
        }
        return ret;
    }

    @Override
    public void reset() {
        comm.reset();
        readBuffer = null;
        readOffset = 0;
    }

    /**
     * Returns bytes.length on success or -1 on failure. After a reconnect, reset drops bytes
     * buffered from the old link so they are not read as replies.
     */
    @Override
    protected int realSend(byte[] bytes, int timeoutMs) {
        try {
            if (!isDeviceResponsive()){
                LogStaticWrapper.getLog().v("Usb lose connect， Try to reconnect.");
                int ret = open();
                if (ret != 0){
                    LogStaticWrapper.getLog().v("USB CONNECT ERROR.");
                    return -1;
                }
                reset();
                LogStaticWrapper.getLog().v("Reconnect success");
            }
            comm.setSendTimeout(timeoutMs);
            comm.send(bytes);
            return bytes.length;
        } catch (CommException e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    /**
     * Returns the byte count read, -1 when disconnected, unresponsive or on an exception, and -2
     * when the timeout passes with nothing read. With bytesToRead 10 and chunks of 6 and then 8
     * bytes, it copies 6 and then 4, leaving offset 4 of 8 for the next call.
     */
    @Override
    protected int realRead(byte[] bytes, int bytesToRead, int timeoutMs) {
        try {
            int readLen = 0;
            long startMillis = System.currentTimeMillis();
            while (connected
                    && readLen < bytesToRead
                    && (System.currentTimeMillis() - startMillis < timeoutMs)) {
                try {
                    connectionLock.lock();
                    if (readBuffer == null || readOffset >= readBuffer.length) {
                        readBuffer = comm.recvNonBlocking();
                        readOffset = 0;
                        if (!isDeviceResponsive()) {
                            return -1;
                        }
                    }
                } finally {
                    connectionLock.unlock();
                }
                // An empty receive waits 15 ms when the timeout is Integer.MAX_VALUE and 1 ms
                // otherwise before polling again.
                if (readBuffer == null || readBuffer.length == 0) {
                    readBuffer = null;
                    if (timeoutMs == Integer.MAX_VALUE) {
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);

                    }
                    continue;
                }
                int bytesFromBuffer = Math.min(
                        Math.min(readBuffer.length - readOffset, bytes.length),
                        bytesToRead - readLen);
                System.arraycopy(readBuffer, readOffset, bytes, readLen, bytesFromBuffer);

                readOffset += bytesFromBuffer;
                readLen += bytesFromBuffer;
            }
            if (!connected) {
                return -1;
            }
            if (readLen > 0) {
                return readLen;
            }
            // Nothing was read before the timeout
            return -2;
        } catch (CommException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Pending receives are cancelled before disconnecting. connected is cleared in finally, so
        // an open realRead loop ends even if disconnecting throws.
        if (comm == null) {
            return;
        }
        LogStaticWrapper.getLog().d("PAX USB close");
        try {

            connectionLock.lock();
            LogStaticWrapper.getLog().d("PAX USB cancel Recv");
            comm.cancelRecv();
            comm.disconnect();
            LogStaticWrapper.getLog().d("PAX USB disconnect succ");
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            connectionLock.unlock();
            connected = false;
            LogStaticWrapper.getLog().d("PAX USB close finished");
        }
    }

    @Override
    public boolean portTxPoolCheck() {
        // Always reports success.
        return true;
    }
}
