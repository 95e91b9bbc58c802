/*
 * Manages the client side of the BroadPOS link through one application-wide instance. It binds to
 * the POSLink communication service of whichever BroadPOS package is installed, and it separately
 * drives card detection through the PaxQChipAIDL singleton. Binding results reach the caller
 * asynchronously through serviceConnection, which reports success to the most recently stored
 * StartListenerCallBack. The connected flag is shared by the binding calls, the connection
 * callbacks and the death recipient. Detection is handed off to DetectConnectCallback, which later
 * uses this instance's encodeBits and context.
 */
package com.pax.poslink.broadpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.aidl.PaxQChipAIDL;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class BroadPOSCommunicator {
    Context context;
    private static BroadPOSCommunicator instance;

    private boolean connected;

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is stored, so the instance outlives any Activity passed in.
     */
    public synchronized static BroadPOSCommunicator getInstance(Context context) {
        if (instance == null) {
            instance = new BroadPOSCommunicator(context.getApplicationContext());
        }
        return instance;
    }

    private BroadPOSCommunicator(Context context) {
        this.context = context;
        intent = new Intent();
    }

    /**
     * Packs a string of bit characters into a byte, the first character being the lowest bit.
     */
    byte encodeBits(String bits) {
        byte b = 0;
        if (StringUtils.isEmpty(bits)) return b;
        char[] binaryCharArray = bits.toCharArray();
        for (int i = 0; i < binaryCharArray.length; i++) {
            char bit = binaryCharArray[i];
            // Each character's parsed value is shifted left by its index and OR'd in, so "101"
            // becomes 1 | 0<<1 | 1<<2 = 5. Bits shifted past the eighth position are lost by the
            // byte cast.
            b = (byte) (b | StringUtils.parseIntOrZero(String.valueOf(bit)) << i);
        }
        return b;
    }

    private void disconnectPaxQChip() {
        PaxQChipAIDL.getInstance(context).disconnect();
    }

    private static String findBroadPosPackage(Context context) {
        List<String> packages = AndroidUtil.lookForApps(context, "com.pax.us.pay.std");
        packages.addAll(AndroidUtil.lookForApps(context, "com.pax.us.pay.native"));
        // Matches under the two prefixes are combined. Exactly one match is used. More than one
        // yields the "MultiHostException" sentinel, which startListeningService checks, and none
        // yields an empty string.
        if (packages.size() == 1) {
            return packages.get(0);
        } else if (packages.size() > 1) {
            return "MultiHostException";
        }
        return "";
    }

    private Intent intent;
    private StartListenerCallBack listener;

    public void startListeningService(StartListenerCallBack listener) {
        // The listener is stored before any early return because onServiceConnected reports
        // success to whichever listener is current when the bind completes.
        this.listener = listener;
        if (connected) {
            listener.onSuccess();
            return;
        }
        String packagePos = findBroadPosPackage(context);
        if ("MultiHostException".equals(packagePos)) {
            listener.onFail("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        }
        if (TextUtils.isEmpty(packagePos)) {
            listener.onFail("ERROR:BROADPOS NOT FOUND");
            return;
        }
        intent.setComponent(
                new ComponentName(packagePos, "com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService"));
        try {
            // A true return only means the bind was accepted; success is reported later from
            // onServiceConnected, not here.
            if (!context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                listener.onFail("start service fail");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            listener.onFail("start service fail");
        }
    }

    public void stopListeningService() {
        // Unbinding and stopping happen only while connected, so a call after the service died,
        // which clears the flag, does nothing.
        if (connected) {
            context.getApplicationContext().unbindService(serviceConnection);
            context.stopService(intent);
            connected = false;
        }
    }

    public void startDetectAnyTime(String detectMode, DetectAnyTimeListener listener) {
        LogStaticWrapper.getLog().v("StartDetectAnyTime --- detectMode: " + detectMode);
        // The connection is asynchronous; DetectConnectCallback starts detection once PaxQChipAIDL
        // reports that it is connected.
        PaxQChipAIDL.getInstance(context).connect(new DetectConnectCallback(this, listener, detectMode));
    }

    public void stopDetectAnyTime() {
        LogStaticWrapper.getLog().v("StopDetectAnyTime");
        // Detection is stopped before the AIDL connection is torn down.
        PaxQChipAIDL.getInstance(context).stopQChip();
        disconnectPaxQChip();
    }

    public interface DetectAnyTimeListener {
        int STATE_NO_CACHE = 0;
        /**
         * These are octal literals equal to 1 and 2. They are the values TransEndCallback passes
         * to onDetectCacheChange.
         */
        int STATE_HAS_INSERT_CACHE = 01;
        int STATE_HAS_SWIPE_CACHE = 02;
        void onConnectService();

        void onDetectCacheChange(int state);

        void onFail(int errorCode, String message);
    }

    public interface StartListenerCallBack {

        void onSuccess();

        void onFail(String message);
    }

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Clearing the flag makes the next startListeningService bind again instead of
            // reporting success for a dead service.
            connected = false;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The flag is set before linkToDeath. If linkToDeath throws, connected stays true
                // but the listener is not told of success.
                connected = true;
                service.linkToDeath(deathRecipient, 0);
                listener.onSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            connected = false;
        }
    };
}
