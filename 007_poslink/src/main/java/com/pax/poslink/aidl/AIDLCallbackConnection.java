/*
 * Binds to a payment service through a Messenger, sends one JSON request at a time and blocks the
 * caller until the service replies, while passing the service's event, notify, fail and forward
 * messages to an AIDLCallback. connect must run first: it binds, and onServiceConnected registers
 * a reply Messenger backed by CallbackHandler on a private HandlerThread. doCommunication and the
 * handler share connectCondition and response: the caller closes the condition, sends, and waits
 * until the handler stores a reply and opens it, or until a disconnect or failed send opens it.
 * Service info messages set the service version and the shared area-support flag that
 * MessageSender checks when answering events.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AIDLCallbackConnection implements IAIDLConnection{
    private Context context;
    private ConnectParam connectParam;
    private AIDLCallback callback;
    /**
     * Static, so the value last parsed by any instance is shared by all of them;
     * MessageSender.sendInputArea reads it and refuses to send while it is false.
     */
    private static boolean supportArea;
    /**
     * Service version from the what=5 service info message; stays 0 until one arrives and is
     * copied into each MessageSender built for an event.
     */
    private int versionCode;

    public static class ConnectParam {
        private String serviceActionId;

        public ConnectParam(String serviceActionID) {
            this.serviceActionId = serviceActionID;
        }

        public String getServiceActionID() {
            return serviceActionId;
        }
    }

    /**
     * Given to AIDLCallback.onEvent so the callback can answer over the service's Messenger; each
     * send carries the payload under MSG_JSON and the action under MSG_STATE.
     */
    public static class MessageSender {
        private Messenger messenger;
        private int versionCode;

        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        public MessageSender(Messenger messenger, int versionCode) {
            this.messenger = messenger;
            this.versionCode = versionCode;
        }

        public void send(String action, String json) {
            try {
                Message message = createMessage(3, json);
                message.getData().putString("MSG_STATE", action);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        public int getVersionCode() {
            return versionCode;
        }

        /**
         * Sends only when the service version is at least the required one: with a reported
         * version 2, a call requiring 3 returns without sending, and a sender built with the
         * one-argument constructor has version 0 and drops any requirement above 0.
         */
        public void send(String action, String json, int versionCode) {
            if (this.versionCode < versionCode) {
                return;
            }
            try {
                Message message = createMessage(3, json);
                message.getData().putString("MSG_STATE", action);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * Returns true only when the message was handed to the Messenger; it returns false without
         * sending while the shared supportArea flag is false, and also on RemoteException.
         */
        public boolean sendInputArea(String action, String json) {
            try {
                if (!supportArea) {
                    return false;
                }
                Message message = createMessage(8, json);
                message.getData().putString("MSG_STATE", action);
                messenger.send(message);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            return false;
        }
    }

    public interface AIDLCallback {
        void onEvent(String json, MessageSender sender);

        void onForward(String url);

        void onFail(String json);

        void onNotify(String json);
    }

    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private volatile boolean connected;
    /**
     * Recreated on every connect; doCommunication closes it before sending, and the what=4 reply,
     * the disconnect callback or a failed send opens it.
     */
    private ConditionVariable connectCondition;
    private final HandlerThread handlerThread = new HandlerThread("AIDLCallbackConnection");
    private CallbackHandler handler;
    private String response;
    private volatile boolean serviceDisconnected = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            serviceDisconnected = true;
            // Opening the condition wakes a waiting connect or doCommunication so it returns an
            // error instead of waiting for a reply that will not come.
            connectCondition.open();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            connected = true;
            serviceDisconnected = false;
            serviceMessenger = new Messenger(service);

            // register the reply messenger with the service
            Message msg = Message.obtain(null, 1);
            // The reply Messenger wraps the handler, so replies and events from the service are
            // handled on the HandlerThread, not the main thread.
            replyMessenger = new Messenger(handler);
            msg.replyTo = replyMessenger;
            // If this registration send fails, sendMessage marks the service disconnected, so
            // connect reports CONNECT TIMEOUT even though binding succeeded.
            sendMessage(msg);
            connectCondition.open();
        }
    };

    /**
     * Holds the connection weakly so queued messages do not keep it alive; messages arriving after
     * it is collected are dropped.
     */
    private static class CallbackHandler extends Handler {
        private WeakReference<AIDLCallbackConnection> connectionRef;

        public CallbackHandler(AIDLCallbackConnection connection, Looper looper) {
            super(looper);
            connectionRef = new WeakReference<AIDLCallbackConnection>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            AIDLCallbackConnection connection = connectionRef.get();
            if (null == connection) return;

            switch (msg.what) {
                // what=4 is the reply to a doCommunication request and is the only case here that
                // wakes the blocked caller.
                case 4: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.response = msgJson;
                    connection.connectCondition.open();
                    break;
                }
                case 5: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.parseServiceInfo(msgJson);
                    break;
                }
                case 3: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.callback.onEvent(msgJson, new MessageSender(connection.serviceMessenger, connection.versionCode));
                    break;
                }
                case 8: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.callback.onNotify(msgJson);
                    break;
                }
                case 7: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.callback.onFail(msgJson);
                    break;
                }
                case 6: {
                    String msgJson = msg.getData().getString("MSG_JSON");
                    connection.callback.onForward(msgJson);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private static Message createMessage(int what, String msgString) {
        Message message = Message.obtain();
        message.what = what;
        message.getData().putString("MSG_JSON", msgString);
        return message;
    }

    private void addCommonFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("version", "2");
        jsonObject.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * On RemoteException marks the service disconnected and opens the condition, so a caller
     * blocked in doCommunication returns ERROR: SERVICE CONNECT EXCEPTION.
     */
    private void sendMessage(Message message) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            serviceDisconnected = true;
            connectCondition.open();
        }
    }

    AIDLCallbackConnection(Context context, ConnectParam connectParam, String packageName,AIDLCallback callback) {
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
        // Sets the static package that PaxAIDLConnection.findBroadPosPackage uses, shared with
        // every PaxAIDLConnection in the process.
        PaxAIDLConnection.setDefaultPackage(packageName);
        handlerThread.start();
        handler = new CallbackHandler(this, handlerThread.getLooper());
    }

    @Override
    public String connect(int timeout) {
        connectCondition = new ConditionVariable();

        if (connected && !serviceDisconnected) {
            return "SUCC";
        }
        String targetPackage;
        try {
            targetPackage = PaxAIDLConnection.findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }

        if (TextUtils.isEmpty(targetPackage)) {
            return "ERROR:BROADPOS NOT FOUND";
        } else {
            Intent intent = new Intent();
            intent.setAction(connectParam.getServiceActionID());
            intent.setPackage(targetPackage);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Waits at most timeout milliseconds; a timeout and a disconnect during binding both end
        // as CONNECT TIMEOUT.
        connectCondition.block(timeout);
        return connected && !serviceDisconnected ? "SUCC" : "CONNECT TIMEOUT";
    }

    @Override
    public String doCommunication(String request) {
        // Closing first makes the later block wait for this request's reply rather than return at
        // once from an earlier open.
        connectCondition.close();
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("msg", request);
            addCommonFields(jsonRequest);
            Message message = createMessage(2, jsonRequest.toString());
            sendMessage(message);
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR:JSON ERROR";
        }
        // Blocks with no timeout until the what=4 reply, a disconnect or a failed send opens the
        // condition.
        connectCondition.block();
        if (serviceDisconnected) {
            return "ERROR: SERVICE CONNECT EXCEPTION";
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            return jsonResponse.getString("msg");
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR:JSON ERROR";
        }
    }

    @Override
    public void disconnect() {
        // The thread is quit whether or not a binding exists, so the handler stops processing even
        // when connect never succeeded.
        handlerThread.quit();
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
            callback = null;
            replyMessenger = null;
            serviceMessenger = null;
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void parseServiceInfo(String json) {
        // Reset first, so service info without a non-empty support_area key, or info that fails to
        // parse, leaves area input off.
        supportArea = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("support_area")) {
                String supportArea = jsonObject.optString("support_area");
                if (!TextUtils.isEmpty(supportArea)) {
                    // getBoolean accepts a JSON boolean or the strings true and false; any other
                    // value throws and the flag stays false.
                    AIDLCallbackConnection.supportArea = jsonObject.getBoolean("support_area");
                }
            }
            if (jsonObject.has("version_name")) {
                // optInt also converts numeric strings and yields 0 for a value that is not a
                // number.
                versionCode = jsonObject.optInt("version_name");
            }
            LogStaticWrapper.getLog().v("BroadPOSVersion: " + versionCode);
        } catch (JSONException e) {
            // malformed service info is ignored
        }
    }
}
