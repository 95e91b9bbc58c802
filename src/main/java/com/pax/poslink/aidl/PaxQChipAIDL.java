/*
 * Process-wide singleton that binds to the single installed app exposing the
 * com.pax.us.std.ecr.aidl.qchip action and drives QChip detection through the resulting
 * QChipBridge. connect resolves the package and binds. Unless a binding already exists, onConnect
 * arrives later from the binding callback rather than from connect itself. doQchip and stopQChip
 * rely on the bridge set by a completed connect, and a RemoteException from either clears
 * connected. disconnect unbinds and also runs when the service drops.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipBridge;
import com.pax.us.pay.std.ecr.QChipListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxQChipAIDL {

    private ServiceConnection serviceConnection;

    private QChipBridge bridge;

    /**
     * Set only in onServiceConnected and cleared by disconnect or a RemoteException; connect uses
     * it to skip rebinding, and disconnect unbinds only while it is set.
     */
    private volatile boolean connected;

    private Context context;

    String successResult = "SUCC";

    private static PaxQChipAIDL instance;

    public static final String JSON_KEY_QCHIP_MODE = "qchipMode";

    public interface ConnectCallback {
        void onConnect();

        void onError(String error);

        void onDisconnect(boolean good);
    }

    /**
     * Stores the application context rather than the caller's; later calls return the first
     * instance whatever context they pass.
     */
    public static synchronized PaxQChipAIDL getInstance(Context context) {
        if (instance == null) {
            instance = new PaxQChipAIDL(context.getApplicationContext());
        }
        return instance;
    }

    private PaxQChipAIDL(Context context) {
        this.context = context;
    }

    /**
     * Exactly one match returns its package name, more than one throws, and none returns an empty
     * string, which connect treats as no QChip service.
     */
    static String getBroadPosPackage(Context context) throws MultipleBroadPosException {
        List<String> packages = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.ecr.aidl.qchip");
        if (packages.size() == 1)
            return packages.get(0);
        else if (packages.size() > 1)
            throw new MultipleBroadPosException();
        return "";
    }

    /**
     * Mode 2, for example, becomes {"msg":{"qchipMode":2}}.
     */
    private String buildModeJson(byte qchipMode) {
        JSONObject rs = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put(JSON_KEY_QCHIP_MODE, qchipMode);
            rs.put("msg", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rs.toString();
    }

    public void connect(final ConnectCallback connectCallback) {
        final ConditionVariable connectCondition = new ConditionVariable();
        // An existing binding reports onConnect at once, without a package lookup.
        if (connected) {
            connectCallback.onConnect();
            return;
        }
        String targetPackage = "";
        try {
            targetPackage = getBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            connectCallback.onError("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        }
        // If the general com.pax.us.std.poslink.aidl action is also absent, the app is reported
        // missing; otherwise it is reported as lacking QChip support.
        if (targetPackage.isEmpty()) {
            if (AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl").isEmpty()) {
                connectCallback.onError("ERROR:BROADPOS NOT FOUND");
            } else {
                connectCallback.onError("ERROR:BROADPOS NOT SUPPORT.");
            }
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                LogStaticWrapper.getLog().d("AIDL:" + "onServiceDisconnected");
                // onDisconnect receives the flag before disconnect clears it, so it is true when a
                // live binding dropped.
                connectCallback.onDisconnect(connected);
                disconnect();
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                LogStaticWrapper.getLog().d("AIDL:" + "onServiceDisconnected");
                bridge = QChipBridge.Stub.asInterface(iBinder);
                connected = true;
                connectCallback.onConnect();
            }
        };
        Intent bindIntent = new Intent();
        bindIntent.setAction("com.pax.us.std.ecr.aidl.qchip");
        bindIntent.setPackage(targetPackage);
        // When bindService returns false no binding exists; the error is reported and onConnect
        // never follows.
        if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(serviceConnection);
            connectCallback.onError("ERROR:BROADPOS NOT SUPPORT.");
        }
    }

    public String doQchip(byte qchipMode, QChipListener qChipListener) {
        String rs;
        try {
            LogStaticWrapper.getLog().d("Qchip mode:" + qchipMode);
            rs = bridge.doQChip(qChipListener, buildModeJson(qchipMode));
            // An empty or null reply maps to not supported, UNSUPPORT to an unsupported mode, and
            // any other text to SUCC.
            if (TextUtils.isEmpty(rs))
                return "ERROR:BROADPOS NOT SUPPORT.";
            else if ("UNSUPPORT".equals(rs))
                return "ERROR:BroadPOS does not support this Detect mode.";
            else
                return successResult;
        } catch (RemoteException e) {
            connected = false;
            return "ERROR: SERVICE CONNECT EXCEPTION";
        }
    }

    public void stopQChip() {
        // Does nothing until a connection has supplied a bridge.
        if (null == bridge)
            return;

        try {
            bridge.stopQChip("");
        } catch (RemoteException e) {
            connected = false;
            e.printStackTrace();
        }

    }

    /**
     * Synchronized and checked against connected, so the service-disconnect callback and an
     * explicit call cannot both unbind; bridge is left in place.
     */
    public synchronized void disconnect() {
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:" + "disconnect");
            connected = false;
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
}
