/*
 * Binds to the one installed app that answers the qchip AIDL action and forwards QChip start and
 * stop requests to it through the QChipBridge remote interface. One instance per process holds the
 * application context, the binding and a volatile connected flag. connect must have reported
 * onConnect before doQchip is called, because doQchip uses the bridge stored in
 * onServiceConnected. A RemoteException from either remote call clears the flag, so the next
 * connect binds again.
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

    /**
     * Volatile so that a value written in the service callback is seen by threads calling connect
     * or doQchip.
     */
    private volatile boolean connected;
    private Context context;
    private QChipBridge qchipBridge;
    private ServiceConnection serviceConnection;
    private ConditionVariable connectCondition;
    private static PaxQChipAIDL instance = null;

    /**
     * Creates the instance lazily under the class lock and keeps the application context, so the
     * context argument of any later call is ignored.
     */
    public synchronized static PaxQChipAIDL getInstance(Context context) {
        if (instance == null) {
            instance = new PaxQChipAIDL(context.getApplicationContext());
        }
        return instance;
    }

    private PaxQChipAIDL(Context context) {
        this.context = context;
    }


    /**
     * Calls onConnect at once when already bound. Otherwise it resolves the host package, turns a
     * missing or ambiguous host into an onError message, and starts an asynchronous bind whose
     * outcome arrives through the ServiceConnection.
     */
    public void connect(final ConnectCallback connectCallback) {
        connectCondition = new ConditionVariable();

        if (connected) {
            connectCallback.onConnect();
            return;
        }

        String host;
        try {
            host = findQchipPackage(context);
        } catch (MultipleBroadPosException e) {
            connectCallback.onError("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        }
        // An empty host means no app offers qchip. If some app still answers the general poslink
        // action, the payment app exists but lacks qchip, which is why the message differs.
        if (host.isEmpty()) {
            List<String> apps = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            if (apps.isEmpty()) {
                connectCallback.onError("ERROR:BROADPOS NOT FOUND");
            } else {
                connectCallback.onError("ERROR:BROADPOS NOT SUPPORT.");
            }
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
                // Passes the flag before disconnect clears it, so true tells the callback that the
                // link was live when it dropped.
                connectCallback.onDisconnect(connected);
                disconnect();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
                // The bridge and the flag are set before onConnect, so the callback can call
                // doQchip straight away.
                qchipBridge = QChipBridge.Stub.asInterface(service);
                connected = true;
                connectCallback.onConnect();
            }
        };

        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.ecr.aidl.qchip");
        intent.setPackage(host);
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(serviceConnection);
            connectCallback.onError("ERROR:BROADPOS NOT SUPPORT.");
        }
    }


    /**
     * Returns the single package offering qchip, or an empty string when none does, and throws
     * when two or more do.
     */
    static String findQchipPackage(Context context) throws MultipleBroadPosException {
        String host;
        List<String> list = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.ecr.aidl.qchip");
        if (list.size() == 1) {
            host = list.get(0);
        } else if (list.size() > 1) {
            // more than 1 broad pos can offer Qchip
            throw new MultipleBroadPosException();
        } else {  // no package offers Qchip
            host = "";
        }
        return host;
    }


    /**
     * Sends the mode as JSON and maps the synchronous reply. A null or empty reply means the
     * service is unsupported, UNSUPPORT means the mode is unsupported, and any other text becomes
     * successMessage.
     */
    public String doQchip(final byte qchipMode, final QChipListener detectListener) {
        try {
            LogStaticWrapper.getLog().d("Qchip mode:" + qchipMode);
            String detectMode = buildModeJson(qchipMode);
            String result = qchipBridge.doQChip(detectListener, detectMode);
            if (TextUtils.isEmpty(result)) {
                result = "ERROR:BROADPOS NOT SUPPORT.";
            } else if ("UNSUPPORT".equals(result)) {
                result = "ERROR:BroadPOS does not support this Detect mode.";
            } else {
                result = successMessage;
            }
            return result;
        } catch (RemoteException e) {
            connected = false;
            return "ERROR: SERVICE CONNECT EXCEPTION";
        }
    }


    final public static String JSON_KEY_QCHIP_MODE = "qchipMode";
    /**
     * For mode 2 the result is {"msg":{"qchipMode":2}}.
     */
    private String buildModeJson(byte qchipMode) {
        JSONObject jsonObject = new JSONObject();
        JSONObject detectJson = new JSONObject();
        try {
            jsonObject.put(JSON_KEY_QCHIP_MODE, qchipMode);
            detectJson.put("msg", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return detectJson.toString();
    }


    /**
     * Does nothing before the first bind has set the bridge.
     */
    public void stopQChip() {
        if (qchipBridge == null) {
            return;
        }
        try {
            qchipBridge.stopQChip("");
        } catch (RemoteException e) {
            connected = false;
            e.printStackTrace();
        }
    }


    /**
     * The flag guard keeps a second call, such as one from onServiceDisconnected, from unbinding
     * twice.
     */
    public synchronized void disconnect() {
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            connected = false;
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }


    public interface ConnectCallback {

        void onConnect();

        void onDisconnect(boolean unexpected);

        void onError(String errorMessage);

    }

    String successMessage = "SUCC";
    String timeoutMessage = "CONNECT TIMEOUT";
}
