/*
 * Binds to a payment service's POSLinkBridge interface in the package chosen by
 * findBroadPosPackage, and passes each request to it as a synchronous JSON call. When the bound
 * service reports a version below 1, connect also opens a MessengerConnection, and cancelTrans
 * uses it instead of the bridge's abortTrans. connect must come first: onServiceConnected stores
 * the bridge and reads the service version before opening connectCondition, which connect waits
 * on.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.poslink.internal.PosLinkMode;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxAIDLConnection implements IAIDLConnection {
    private Context context;

    public PaxAIDLConnection(Context context, String packageName) {
        this.context = context;
        setDefaultPackage(packageName);
        messengerConnection = MessengerConnection.getInstance(context);
    }

    private static Message createMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        return message;
    }

    private void addCommonFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("version", "2");
        jsonObject.put("app_unique", AndroidUtil.getPackageName(context));
    }

    private MessengerConnection messengerConnection;
    private POSLinkBridge bridge;
    private volatile boolean connected;
    private ConditionVariable connectCondition;
    /**
     * Read from version_name by loadServiceInfo; stays 0 when init reports no public_key or fails,
     * which selects the Messenger path in connect and cancelTrans.
     */
    private int version;
    private volatile boolean bound;
    /**
     * Static and shared by every instance in the process, including AIDLCallbackConnection; when
     * non-empty it replaces the package search in findBroadPosPackage.
     */
    static String defaultPackageName = "";

    static void setDefaultPackage(String packageName) {
        defaultPackageName = packageName;
    }

    public static final String TRANSIT = "com.pax.us.pay.std.transit";
    public static final String VANTIV = "com.pax.us.pay.std.vantiv";
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.termlink";
    public static final String PACKAGE_P2PE = "com.pax.us.pay.std.broadpos.p2pe";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";
    public static final String NATIVE_BRIDGE_COMM = "com.pax.us.pay.native.bridgecomm";
    public static final String SIERRA = "com.pax.us.pay.std.sierra";

    /**
     * The two packages kept in integrated mode, and removed in other modes, when several
     * candidates are installed.
     */
    private static final List<String> allowedPackages = new ArrayList<String>() {{
        add(PACKAGE_P2PE);
        add(FULL_INTEGRATION);
    }};


    /**
     * Returns the package to bind or an empty string. Example: with transit, termlink and p2pe
     * installed and no default, integrated mode keeps termlink and p2pe and throws
     * MultipleBroadPosException, while other modes keep only transit and return it. A non-empty
     * default is returned only if that app is found.
     */
    static String findBroadPosPackage(Context context) throws MultipleBroadPosException {
        if (TextUtils.isEmpty(defaultPackageName)) {
            List<String> packageList = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            if (packageList.size() == 1) {
                return packageList.get(0);
            } else if (packageList.size() > 1) {
                if (PosLinkMode.isIntegratedMode()) {
                    packageList.retainAll(allowedPackages);
                } else {
                    packageList.removeAll(allowedPackages);
                }
                if (packageList.size() != 1) {
                    throw new MultipleBroadPosException();
                } else {
                    return packageList.get(0);
                }
            }
        } else if (AndroidUtil.lookForApp(context, defaultPackageName)) {
            return defaultPackageName;
        }
        return "";
    }

    private void loadServiceInfo() {
        try {
            JSONObject jsonObject = new JSONObject(bridge.init());
            // fails when the service reports no public key
            jsonObject.getString("public_key");
            // optInt gives 0 when version_name is missing or not a number, so such a service is
            // handled like version 0.
            version = jsonObject.optInt("version_name");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs: connected stays true until a failed doCommunication call or disconnect
            // clears it.
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(service);
            connected = true;
            loadServiceInfo();
            // Opened after loadServiceInfo, so a connect that wakes in time already sees the
            // service version.
            connectCondition.open();
        }
    };


    @Override
    public String connect(int timeout) {
        connectCondition = new ConditionVariable();

        if (connected) {
            return "SUCC";
        }
        String targetPackage;
        try {
            targetPackage = findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }

        if (TextUtils.isEmpty(targetPackage)) {
            return "ERROR:BROADPOS NOT FOUND";
        }
        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.aidl");
        intent.setPackage(targetPackage);
        intent.putExtra("clientPackage", context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        // Waits up to timeout milliseconds; if binding has not finished by then, version keeps its
        // previous value, 0 on a first call, and the Messenger link is attempted too.
        connectCondition.block(timeout);
        intent.setAction("com.pax.POSLinkMessengerService");
        if (version < 1) {
            messengerConnection.connect(targetPackage, timeout);
        }
        return connected ? "SUCC" : "CONNECT TIMEOUT";
    }

    @Override
    public String doCommunication(String request) {
        String resp;

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("msg", request);
            addCommonFields(jsonRequest);
            // The bridge call blocks until the service answers. The replace undoes the escaping of
            // forward slashes that JSONObject.toString applies, so URLs reach the service
            // unescaped.
            resp = bridge.doTrans(jsonRequest.toString().replace("\\/", "/"));
            JSONObject jsonResponse = new JSONObject(resp);
            return jsonResponse.getString("msg");
        } catch (DeadObjectException e) {
            // Clearing connected makes the next connect bind again instead of returning SUCC.
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (RemoteException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR:JSON ERROR";
        }
    }

    public boolean cancelTrans() {
        if (version >= 1) {
            try {
                bridge.abortTrans();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Up to three tries, each failed one followed by a 200 ms sleep, so a cancel that
            // never reaches the Messenger service returns false after about 600 ms of sleeping.
            for (int i = 0; i < 3; i++) {
                if (messengerConnection.sendToService(createMessage(2))) {
                    return true;
                }
                SystemClock.sleep(200);
            }
        }
        return false;
    }

    @Override
    public void disconnect() {
        // Keyed on bound rather than connected, so a binding that timed out is still released; the
        // MessengerConnection is disconnected whether or not it was opened.
        if (bound) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            messengerConnection.disconnect();
            connected = false;
            bound = false;
        }
    }
}
