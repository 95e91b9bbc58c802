/*
 * Wraps a single PaxGL IComm channel in a process-wide singleton and remembers which MAC address
 * it last connected to, so a repeated connect to the same device only resets the open channel.
 * connect picks a classic or BLE channel from the type the Bluetooth adapter reports for the
 * device. The timeout setters, send, recv and reset all use the comm created by connect, so
 * connect must have run first. The connected flag and connectedMacAddress are cleared by
 * disconnect, by a failed send or connect, and by checkIsConnect when its probe finds the link
 * down.
 */
package com.pax.poslink.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

public class PaxBluetoothConnection implements IBluetoothConnection {

    private static volatile PaxBluetoothConnection instance = null;
    private Context context;
    private IComm comm = null;
    private String connectedMacAddress = "";
    private boolean connected;

    private PaxBluetoothConnection(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; context arguments on later calls are ignored once the
     * instance exists.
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void connect(int timeout, String macAddress) throws BluetoothException {
        // Only a live link to the same address is reused, by resetting it; any other address
        // builds a new channel.
        if(connected && connectedMacAddress.equals(macAddress)) {
            comm.reset();
            return;
        }
        comm = PaxGLComm.getInstance(context).createBt(macAddress);
        // Only devices reported as DEVICE_TYPE_CLASSIC get a classic channel; LE, dual-mode and
        // unknown types all go to createBle. BluetoothDevice.getType needs API 18, which is what
        // the TargetApi annotation covers.
        if (BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            comm = PaxGLComm.getInstance(context)
                    .createBt(macAddress);
        } else {
            comm = PaxGLComm.getInstance(context)
                    .createBle(macAddress);
        }
        comm.setConnectTimeout(timeout);

        try {
            comm.connect();
            this.connectedMacAddress = macAddress;
            connected = true;
        } catch (CommException e) {
            e.printStackTrace();
            // On failure the remembered state is cleared so the next connect does not treat this
            // address as connected.
            connected = false;
            this.connectedMacAddress = "";
            throw new BluetoothException("connect error");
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
        }  finally {
            // Runs in finally so the state is cleared even when comm.disconnect throws.
            connected = false;
            this.connectedMacAddress = "";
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
            // A send failure tears the link down, so the next connect builds a fresh channel
            // rather than reusing the broken one.
            disconnect();
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("send error");
        }
    }

    @Override
    public byte[] recv(int expectedLen) throws BluetoothException {
        try {
            return comm.recv(expectedLen);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("recv error");
        }
    }

    @Override
    public void checkIsConnect() {
        try {
            // A null comm or any status other than CONNECTED marks the link as down. The probe
            // leaves the receive timeout at 10 ms, which is why callers such as syncRead set their
            // own timeout before reading.
            if (comm != null && comm.getConnectStatus().equals(IComm.EConnectStatus.CONNECTED)) {
                // probe the link with a short read; a failing read marks it as disconnected
                comm.setRecvTimeout(10);
                comm.recv(1);
                return;
            }
            connected = false;
        } catch (CommException e) {
            connected = false;
            Log.exceptionLog(e);
        }
    }
}
