/*
 * Keeps one process-wide USB host link to a PAX device through the PAX GL comm helper and
 * implements the realSend and realRead overrides of AbstractUsbConnection. open picks the device
 * (by usbDeviceName when set, otherwise the first PAX device found) and connects. realSend probes
 * the link before each send and reopens it when it is lost. realRead polls non-blocking receives
 * and keeps the last chunk, so bytes beyond the caller's limit come back on later reads. One lock
 * serializes open, testOpen, close and chunk refills, and the connected flag lets close or a
 * failed probe end a read in progress.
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

    private Context context;
    private IComm comm;
    /**
     * Set true only by a successful open and cleared by a failed probe in isConnected or by close;
     * realRead loops only while it is true.
     */
    private boolean connected;
    private Lock lock = new ReentrantLock();
    /**
     * Last chunk returned by recvNonBlocking; bufferOffset is the index of its first byte not yet
     * handed to a caller, so leftover bytes survive between realRead calls until reset drops them.
     */
    private byte[] buffer;
    private int bufferOffset;
    private String usbDeviceName;
    private volatile static PaxUsbConnection instance = null;

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static synchronized PaxUsbConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxUsbConnection(context.getApplicationContext());
        }
        return instance;
    }

    private PaxUsbConnection(Context context) {
        this.context = context;
    }

    /**
     * A failed empty send or a DISCONNECTED status clears connected as well as returning false,
     * which also stops any realRead loop.
     */
    private boolean isConnected() {
        try {
            // probe the link with an empty send before reading the status
            comm.send(new byte[0]);
            boolean tmp = !comm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED);
            if (!tmp) {
                connected = false;
            }
            return tmp;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    @Override
    public int open() {
        try {
            lock.lock();
            ICommUsbHost thisComm = PaxGLComm.getInstance(context).createUsbHost();
            GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
            comm = thisComm;
            UsbDevice device = TextUtils.isEmpty(usbDeviceName) ?
                    UsbUtil.getDevice(context) :
                    UsbUtil.getDevice(context, usbDeviceName);
            if (device == null) {
                return -1;
            }
            thisComm.setUsbDevice(device, null, 0);
            comm.connect();
            connected = true;
            return 0;
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        connected = false;
        return -1;
    }

    /**
     * Connects to the named device (or the first PAX device when the name is empty) with a new
     * host object stored in comm, but leaves connected unchanged; returns 0 on success, -1
     * otherwise.
     */
    public int testOpen(String usbDeviceName) {
        try {
            lock.lock();
            ICommUsbHost tmpComm = PaxGLComm.getInstance(context).createUsbHost();
            comm = tmpComm;
            UsbDevice device = TextUtils.isEmpty(usbDeviceName) ?
                    UsbUtil.getDevice(context) :
                    UsbUtil.getDevice(context, usbDeviceName);
            if (device == null) {
                return -1;
            }
            tmpComm.setUsbDevice(device, null, 0);
            comm.connect();
            return 0;
        } catch (CommException commException) {
            return -1;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reset() {
        comm.reset();
        buffer = null;
        bufferOffset = 0;
    }

    @Override
    protected int realSend(byte[] dataOut, int iTimeout) {
        try {
            if (!isConnected()) {
                LogStaticWrapper.getLog().v("Usb lose connect， Try to reconnect.");
                if (open() != 0) {
                    LogStaticWrapper.getLog().v("USB CONNECT ERROR.");
                    return -1;
                } else {
                    // After a reopen the chunk cached from the old link is discarded, so stale
                    // bytes are not returned by the next read.
                    reset();
                }
                LogStaticWrapper.getLog().v("Reconnect success");
            }
            comm.setSendTimeout(iTimeout);
            comm.send(dataOut);
            return dataOut.length;
        } catch (CommException ex) {
            Log.exceptionLog(ex);
            return -1;
        }
    }

    @Override
    protected int realRead(byte[] buffer, int iMax, int iTimeout) {
        try {
            long startTime = System.currentTimeMillis();
            int actualRead = 0;

            while (connected && actualRead < iMax && System.currentTimeMillis() - startTime < iTimeout) {
                try {
                    lock.lock();
                    // A new chunk is fetched only once the cached one is used up; for example,
                    // with a 150-byte chunk and iMax 100, 50 bytes stay cached for the next call.
                    if (this.buffer == null || bufferOffset >= this.buffer.length) {
                        this.buffer = comm.recvNonBlocking();
                        bufferOffset = 0;

                        // check the connect status after each non-blocking receive
                        if (!isConnected()) {
                            return -1;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                if (this.buffer == null || this.buffer.length == 0) {
                    this.buffer = null;
                    // poll less often when the timeout is infinite
                    if (iTimeout == Integer.MAX_VALUE) {
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);
                    }
                    continue;
                }

                // Caps the copy by the target array length, iMax, the unread part of the chunk and
                // the room left: with iMax 100, actualRead 60 and 64 unread bytes, 40 bytes are
                // copied.
                int copyLength = Math.min(buffer.length, iMax);
                copyLength = Math.min(this.buffer.length - bufferOffset, copyLength);
                copyLength = Math.min(iMax - actualRead, copyLength);
                System.arraycopy(this.buffer, bufferOffset, buffer, actualRead, copyLength);
                bufferOffset += copyLength;
                actualRead += copyLength;
            }
            // -1 means the link was lost or closed, and -2 means the timeout passed with no bytes
            // read.
            if (!connected) {
                return -1;
            } else if (actualRead > 0) {
                return actualRead;
            } else {
                return -2;
            }
        } catch (CommException ex) {
            LogStaticWrapper.getLog().d("PaxUsbConnection real Read error");
            return -1;
        }
    }


    @Override
    public void close() {
        if (null == comm) {
            return;
        }
        LogStaticWrapper.getLog().d("PAX USB close");
        try {
            lock.lock();
            LogStaticWrapper.getLog().d("PAX USB cancel Recv");
            comm.cancelRecv();
            comm.disconnect();
            LogStaticWrapper.getLog().d("PAX USB disconnect succ");
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            // Cleared in finally so a running read loop stops even when disconnect throws.
            connected = false;
            LogStaticWrapper.getLog().d("PAX USB close finished");
        }
    }
}
