/*
 * Connects to a BroadPOS host through a bound AIDL service and runs each request as one
 * synchronous doTrans call on the POSLinkBridge binder. connect finds the host package, binds, and
 * waits on openCondition until onServiceConnected stores the bridge. doCommunication wraps the
 * request in JSON with a header, calls the bridge and returns the msg field of the reply. The
 * static hostPackage is shared with AIDLCallbackConnection, so a default package set by either
 * class decides which host findHostPackage picks for both.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxAIDLConnection implements IAIDLConnection {
    /**
     * Host app package names; passing one as defaultPackage makes findHostPackage accept only that
     * app.
     */
    public static final String TRANSIT = "com.pax.us.pay.std.transit";
    public static final String VANTIV = "com.pax.us.pay.std.vantiv";
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.fullintegration";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";
    public static final String NATIVE_BRIDGE_COMM = "com.pax.us.pay.native.bridgecomm";
    /**
     * Static, so the most recent constructor of either connection class sets it for all of them.
     * Empty means the installed apps are searched instead.
     */
    static String hostPackage = "";
    private POSLinkBridge bridge;
    private Context context;
    private volatile boolean connected;
    /**
     * Recreated on each connect call and opened by onServiceConnected once the bridge is set.
     */
    private ConditionVariable openCondition;

    public PaxAIDLConnection(Context context, String defaultPackage) {
        this.context = context;
        setDefaultPackage(defaultPackage);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // disconnect unbinds and clears connected, so the next connect binds again.
            disconnect();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(service);
            connected = true;
            openCondition.open();
        }
    };

    static void setDefaultPackage(String defaultPackage) {
        hostPackage = defaultPackage;
    }

    @Override
    public String connect(int timeOut) {
        openCondition = new ConditionVariable();
        // Returns at once while a bridge is bound. connected is cleared by disconnect or by a
        // remote failure in doCommunication.
        if (connected) {
            return IAIDLConnection.CONNECT_SUCC;

        }
        String packageName = "";
        try {
            packageName = findHostPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return IAIDLConnection.ERROR_MULTIPLE_BROADPOS_FOUND;
        }
        if (TextUtils.isEmpty(packageName)) {
            return IAIDLConnection.ERROR_BROADPOS_NOT_FOUND;
        }

        Intent i = new Intent();
        i.setAction("com.pax.us.std.poslink.aidl");
        i.setPackage(packageName);
        context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        // Waits up to timeOut milliseconds. If onServiceConnected has not run by then, connected
        // stays false and the result is CONNECT_TIMOUT.
        openCondition.block(timeOut);

        if (connected) {
            return IAIDLConnection.CONNECT_SUCC;
        } else {
            return IAIDLConnection.CONNECT_TIMOUT;
        }
    }

    /**
     * With no default package, the lists for both search names are merged. Exactly one app is
     * chosen, two or more throw MultipleBroadPosException, and none gives an empty string. A
     * default package is returned only if lookForApp reports it present, otherwise the result is
     * empty.
     */
    static String findHostPackage(Context context) throws MultipleBroadPosException {
        String host = "";
        if (TextUtils.isEmpty(hostPackage)) {
            List<String> l = AndroidUtil.lookForApps(context, "com.pax.us.pay.std");
            l.addAll(AndroidUtil.lookForApps(context, "com.pax.us.pay.native"));
            if (l.size() == 1) {
                host = l.get(0);
            } else if (l.size() > 1) {
                throw new MultipleBroadPosException();
            } else {
                host = "";
            }
        } else {
            if (AndroidUtil.lookForApp(context, hostPackage)) {
                host = hostPackage;
            } else {
                host = "";
            }
        }
        return host;
    }

    @Override
    public String doCommunication(String request) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg", request);
            addHeader(json);
            String request_str = json.toString();
            // Blocks the caller until the host returns. The reply must be JSON whose msg field
            // holds the response.
            String response_str = bridge.doTrans(request_str);
            json = new JSONObject(response_str);
            String response = json.getString("msg");

            return response;
        } catch (DeadObjectException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return IAIDLConnection.ERROR_SERVICE_CONNECT_EXCEPTION;
        } catch (RemoteException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return IAIDLConnection.ERROR_SERVICE_CONNECT_EXCEPTION;
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return IAIDLConnection.ERROR_JSON_ERROR;
        }
    }

    /**
     * Adds version "1" and this app's package name as app_unique next to msg, the same header
     * AIDLCallbackConnection sends.
     */
    private void addHeader(JSONObject json) throws JSONException {
        json.put("version", "1");
        json.put("app_unique", AndroidUtil.getPackageName(this.context));
    }

    @Override
    public void disconnect() {
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
        }
    }
}
