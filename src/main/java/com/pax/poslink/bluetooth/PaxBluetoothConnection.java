/*
 * Wraps a PAX GL Bluetooth IComm as a process-wide singleton behind IBluetoothConnection. connect
 * resets the existing link when already connected to the same MAC address; otherwise it creates
 * and connects a new one and records the address. A failed connect or send, or a disconnect,
 * clears that record so the next connect builds a fresh link. The timeout setters, reset, send and
 * recv all act on comm, so connect must have created it first.
 */
package com.pax.poslink.bluetooth;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

public class PaxBluetoothConnection implements IBluetoothConnection {
    /**
     * volatile together with the synchronized getInstance makes the single instance visible to
     * every thread.
     */
    private static volatile PaxBluetoothConnection instance;

    private Context context;
    private IComm comm = null;
    private boolean connected;
    private String macAddress = "";

    private PaxBluetoothConnection(Context context) {
        this.context = context;
    }

    /**
     * Only the Context from the first call is kept; contexts passed later are ignored.
     */
    public static synchronized PaxBluetoothConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxBluetoothConnection(context);
        }

        return instance;
    }

    @Override
    public void setRecvTimeout(int timeout) {
        comm.setRecvTimeout(timeout);
    }

    @Override
    public void setSendTimeout(int timeout) {
        comm.setSendTimeout(timeout);
    }

    @Override
    public void connect(int connTimeout, String macAddress) throws BluetoothException {

        // For example, connect(t, "A") twice resets the first link on the second call, while
        // connect(t, "B") afterwards creates a new link.
        if (connected && this.macAddress.equals(macAddress)) {
            comm.reset();
        } else {
            comm = PaxGLComm.getInstance(context).createBt(macAddress);
            comm.setConnectTimeout(connTimeout);
            try {
                comm.connect();
                this.macAddress = macAddress;
                connected = true;
            } catch (CommException e) {
                e.printStackTrace();
                connected = false;
                this.macAddress = "";
                throw new BluetoothException("connect error");
            }
        }
    }

    @Override
    public void disconnect() {
        LogStaticWrapper.getLog().d("PAX BT close start");
        try {
            if (comm != null) {
                comm.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
        } finally {
            connected = false;
            this.macAddress = "";
            LogStaticWrapper.getLog().d("PAX BT close finish");
        }
    }

    @Override
    public void reset() {
        try {
            comm.reset();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void send(byte[] data) throws BluetoothException {
        try {
            comm.send(data);
        } catch (Exception e) {
            // Disconnecting on a send failure forces the next connect to rebuild the link. A recv
            // failure, by contrast, leaves the connection state as it was.
            disconnect();
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("send error");
        }
    }

    @Override
    public byte[] recv(int max) throws BluetoothException {
        byte[] responseData = null;
        try {
            responseData = comm.recv(max);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("recv error");
        }

        return responseData;
    }

    @Override
    public void checkIsConnect() {
        try {
            if (comm != null && comm.getConnectStatus().equals(IComm.EConnectStatus.CONNECTED)) {
                // Reads one byte with a short timeout to probe the link without waiting long.
                comm.setRecvTimeout(10);
                comm.recv(1);
            } else {
                // This method can only clear connected; only a successful connect sets it to true.
                connected = false;
            }
        } catch (CommException e) {
            connected = false;
            Log.exceptionLog(e);
        }
    }

}
