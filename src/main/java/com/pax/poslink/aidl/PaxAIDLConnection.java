/*
 * Connects to a BroadPOS payment app through the POSLinkBridge AIDL interface and, alongside it,
 * the shared MessengerConnection used for cancelling. connect picks the target package with
 * findBroadPosPackage, binds the bridge and waits, then connects the messenger to the same
 * package; the returned status depends only on the bridge. doCommunication is a synchronous JSON
 * round trip through bridge.doTrans, and cancelTrans sends a message over the messenger. The
 * static defaultPackage is shared with AIDLCallbackConnection and set by both constructors, so the
 * last one constructed decides it.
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

import com.pax.poslink.internal.DebugMode;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * core aidl implementation
 *
 */

public class PaxAIDLConnection implements IAIDLConnection {

    private Context context;
    private POSLinkBridge bridge;
    private ConditionVariable connectLock;
    private volatile boolean connected;
    private volatile boolean bound;
    /**
     * Empty means search the installed apps; otherwise only this package is accepted.
     */
    static String defaultPackage = "";
    private MessengerConnection messengerConnection;

    public static final String TRANSIT = "com.pax.us.pay.std.transit";
    public static final String VANTIV = "com.pax.us.pay.std.vantiv";
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.termlink";
    public static final String PACKAGE_P2PE = "com.pax.us.pay.std.broadpos.p2pe";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";
    public static final String NATIVE_BRIDGE_COMM ="com.pax.us.pay.native.bridgecomm";
    public static final String SIERRA ="com.pax.us.pay.std.sierra";

    /**
     * Packages treated specially when more than one app offers the bridge action; see
     * findBroadPosPackage.
     */
    private static final List<String> allowedPackages = new ArrayList<String>() {
        {
            add(PACKAGE_P2PE);
            add(FULL_INTEGRATION);
        }
    };

    public PaxAIDLConnection(Context context, String defaultBroadPosPackage) {
        this.context = context;
        setDefaultPackage(defaultBroadPosPackage);
        messengerConnection = MessengerConnection.getInstance(context);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // Only the flag is cleared, so the next connect call binds again rather than returning
            // "SUCC".
            connected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(service);
            connected = true;
            connectLock.open();
        }
    };

    static void setDefaultPackage(String defaultPackage) {
        PaxAIDLConnection.defaultPackage = defaultPackage;
    }

    @Override
    public String connect(int timeout) {
        connectLock = new ConditionVariable();
        // already connected
        if (connected) {
            return "SUCC";
        }

        // binding service
        String targetPackage = "";
        try {
            targetPackage = findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            // multiple BroadPOS detected
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }

        if (TextUtils.isEmpty(targetPackage)) {
            return "ERROR:BROADPOS NOT FOUND";
        }
        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.aidl");
        intent.setPackage(targetPackage);

        // The bridge service receives the caller's package name as the clientPackage extra.
        intent.putExtra("clientPackage", context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        // wait for the connection or the timeout
        connectLock.block(timeout);

        intent.setAction("com.pax.POSLinkMessengerService");

        // The messenger link is tried with the same timeout after the bridge wait, so connect can
        // take up to about twice the timeout; its result does not change the returned status.
        messengerConnection.connect(targetPackage, timeout);
        return  connected ? "SUCC" : "CONNECT TIMEOUT";
    }

    /**
     * With no default package, a single app offering the action is used as is. With several, debug
     * mode keeps only the allowed packages and normal mode drops them, and exactly one must remain
     * or MultipleBroadPosException is thrown; for example the termlink package plus one other
     * gives the other in normal mode and termlink in debug mode. No app gives "". A default
     * package is used only if it is installed, otherwise "".
     */
    static String findBroadPosPackage(Context context) throws MultipleBroadPosException {
        String targetPackage;
        if (TextUtils.isEmpty(defaultPackage)) {
            List<String> packageList = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            if (packageList.size() == 1) {
                targetPackage = packageList.get(0);
            } else {
                if (packageList.size() > 1) {
                    if (DebugMode.isEnabled()) {
                        packageList.retainAll(allowedPackages);
                    } else {
                        packageList.removeAll(allowedPackages);
                    }
                    if (packageList.size() == 1) {
                        targetPackage = packageList.get(0);
                    } else {
                        throw(new MultipleBroadPosException());
                    }
                } else {
                    targetPackage = "";
                }
            }
        } else {
            targetPackage = AndroidUtil.lookForApp(context, defaultPackage) ? defaultPackage : "";
        }

        return targetPackage;
    }

    @Override
    public String doCommunication(String requestMessage) {
        try {
            JSONObject request = new JSONObject();
            request.put("msg", requestMessage);
            addCommonFields(request);
            //avoid escape
            String reqStr = request.toString().replace("\\/", "/");
            String rsp = bridge.doTrans(reqStr);
            JSONObject o = new JSONObject(rsp);
            return o.getString("msg");
        } catch (DeadObjectException e) {
            // A dead or failing binder clears connected, so the next connect binds again.
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (RemoteException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return "ERROR:JSON ERROR";
    }

    /**
     * Makes up to three sends of message code 2, sleeping 200 ms after each failure, so a total
     * failure takes about 600 ms and returns false.
     */
    public boolean cancelTrans() {

        for (int i = 0; i < 3; i++) {
            if (messengerConnection.sendToService(buildCancelMessage(2))) {
                return true;
            }
            SystemClock.sleep(200);
        }
        return false;

    }

    private static Message buildCancelMessage(int msgId) {
        Message message = Message.obtain();
        message.what = msgId;
        return message;
    }

    private void addCommonFields(JSONObject request) throws JSONException {
        request.put("version", "1");
        request.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * Passes the message to the bridge as is, without the JSON wrapper; a RemoteException yields
     * "".
     */
    public String sendMsg(String requestMessage) {
        try {
            return bridge.sendMsg(requestMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void disconnect() {
        // Unbinds only when a bind was made. Because MessengerConnection is one shared instance,
        // disconnecting it here also closes it for every other PaxAIDLConnection.
        if (bound) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            messengerConnection.disconnect();
            connected = false;
            bound = false;
        }
    }
}
