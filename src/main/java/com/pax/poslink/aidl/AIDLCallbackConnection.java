/*
 * Talks to a BroadPOS service over Messengers, with replies and events arriving on a private
 * HandlerThread. connect finds the target package, binds with the action from ConnectParam and
 * waits; on connection a reply Messenger for CallbackHandler is registered by sending message code
 * 1. doCommunication sends a request as message code 2 and blocks on connectLock until
 * CallbackHandler stores the reply from message code 4, or until a failure or disconnect opens the
 * lock. Other incoming codes go to the AIDLCallback, and MessageSender lets the callback send
 * messages back. connectLock and serviceFailed are shared by the binder callbacks, the handler
 * thread and the calling thread.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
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

public class AIDLCallbackConnection implements IAIDLConnection {

    private volatile boolean connected;

    private final HandlerThread handlerThread = new HandlerThread("AIDLCallbackConnection");
    private CallbackHandler callbackHandler;
    private Context context;
    private AIDLCallback callback;
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    /**
     * Shared gate, opened by a connection, a reply, a send failure, a service disconnect or
     * disconnect; connect replaces it and doCommunication closes it before each request.
     */
    private ConditionVariable connectLock;
    private String reply;
    private volatile boolean serviceFailed = false;
    /**
     * Static, so the value from the latest version message is seen by every MessageSender,
     * whichever connection created it.
     */
    private static boolean supportsInputArea;
    private ConnectParam connectParam;
    /**
     * Set from message code 5 and stays 0 until such a message arrives.
     */
    private int versionCode;

    /**
     * connect parameter object.
     */
    public static class ConnectParam {
        private String serviceActionId;

        public ConnectParam(String serviceActionId) {
            this.serviceActionId = serviceActionId;
        }

        public String getServiceActionID() {
            return serviceActionId;
        }
    }

    AIDLCallbackConnection(Context context, ConnectParam connectParam, String defaultBroadPosPackage, AIDLCallback callback) {
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
        PaxAIDLConnection.setDefaultPackage(defaultBroadPosPackage);
        handlerThread.start();
        callbackHandler = new CallbackHandler(this, handlerThread.getLooper());
    }

    /**
     * Holds its owner weakly, so messages arriving after the connection has been collected are
     * dropped instead of keeping it alive.
     */
    private static class CallbackHandler extends Handler {
        private WeakReference<AIDLCallbackConnection> owner;

        public CallbackHandler(AIDLCallbackConnection owner, Looper looper) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bd;
            AIDLCallbackConnection callbackProxy = owner.get();
            if (callbackProxy != null) {
                switch (msg.what) {
                // Code 4 carries the reply for doCommunication; it is stored before the lock
                // opens, so the waiting thread reads the new value.
                case 4:
                    callbackProxy.reply = msg.getData().getString("MSG_JSON");
                    callbackProxy.connectLock.open();
                    break;
                case 3:
                    bd = msg.getData();
                    // Each event gets a MessageSender built from the current service Messenger and
                    // the version known at that moment, so a later version message does not change
                    // an existing sender.
                    callbackProxy.callback.onEvent(bd.getString("MSG_JSON"), new MessageSender(callbackProxy.serviceMessenger, callbackProxy.versionCode));
                    break;
                case 6:
                    bd = msg.getData();
                    callbackProxy.callback.onForward(bd.getString("MSG_JSON"));
                    break;
                case 7:
                    bd = msg.getData();
                    callbackProxy.callback.onFail(bd.getString("MSG_JSON"));
                    break;
                case 8:
                    bd = msg.getData();
                    callbackProxy.callback.onNotify(bd.getString("MSG_JSON"));
                    break;
                case 5:
                    callbackProxy.parseVersionInfo(msg.getData().getString("MSG_JSON"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * AIDL service connection callback
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // The failure flag is set before the lock opens, so a blocked doCommunication returns
            // the service error instead of parsing a stale reply. The flag is reset when the
            // service connects again.
            serviceFailed = true;
            connectLock.open();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            // A new connection clears any earlier failure, so a connection that failed before can
            // succeed again on reconnect.
            serviceFailed = false;
            connected = true;
            serviceMessenger = new Messenger(service);

            // register callback
            Message msg = Message.obtain(null, 1);
            replyMessenger = new Messenger(callbackHandler);
            msg.replyTo = replyMessenger;
            // If this registration send fails, sendMessage sets serviceFailed, and connect then
            // returns "CONNECT TIMEOUT" even though the service is bound.
            sendMessage(msg);

            connectLock.open();
        }
    };

    /**
     * Results: "SUCC" when already or newly connected without failure, "ERROR:MULTIPLE BROADPOS
     * NOT ALLOWED" or "ERROR:BROADPOS NOT FOUND" from the package lookup, and otherwise "CONNECT
     * TIMEOUT" once timeout milliseconds pass.
     */
    @Override
    public String connect(int timeout) {
        connectLock = new ConditionVariable();
        // already connected
        if (connected && !serviceFailed) {
            return "SUCC";
        }

        // binding service
        String targetPackage = "";
        try {
            targetPackage = PaxAIDLConnection.findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            // multiple BroadPOS detected
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }

        if (TextUtils.isEmpty(targetPackage)) {
            return "ERROR:BROADPOS NOT FOUND";
        }
        Intent intent = new Intent();
        intent.setAction(connectParam.getServiceActionID());
        intent.setPackage(targetPackage);

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // wait for the connection or the timeout
        connectLock.block(timeout);

        return connected && !serviceFailed ? "SUCC" : "CONNECT TIMEOUT";
    }

    /**
     * On RemoteException the failure flag is set and the lock opened, so a thread blocked in
     * doCommunication wakes and returns the service error instead of waiting on.
     */
    private void sendMessage(Message msg) {
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            serviceFailed = true;
            connectLock.open();
        }

    }

    /**
     * Wraps the text as {"msg", "version": "1", "app_unique": package name} and returns the "msg"
     * value of the reply JSON; a malformed reply, or one without "msg", gives "ERROR:JSON ERROR".
     */
    @Override
    public String doCommunication(String requestMessage) {
        // Closing first discards the open state left by connect or an earlier reply, so the block
        // below waits for this request's own reply.
        connectLock.close();
        try {
            JSONObject request = new JSONObject();
            request.put("msg", requestMessage);
            addCommonFields(request);
            Message msg = buildMessage(2, request.toString());
            sendMessage(msg);
            // do block here
            connectLock.block();

            // The flag is checked before parsing because every path that opens the lock without a
            // reply sets it first.
            if (serviceFailed) {
                return "ERROR: SERVICE CONNECT EXCEPTION";
            } else {
                JSONObject o = new JSONObject(reply);
                return o.getString("msg");
            }

        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return "ERROR:JSON ERROR";
    }

    private static Message buildMessage(int msgId, String msgJson) {
        Message message = Message.obtain();
        message.what = msgId;
        message.getData().putString("MSG_JSON", msgJson);
        return message;
    }

    @Override
    public void disconnect() {
        // The handler thread, started once in the constructor, is quit on every call, even when
        // not connected.
        handlerThread.quit();
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
            // Marking failure and opening the lock releases any thread waiting in doCommunication,
            // which then returns the service error.
            serviceFailed = true;
            connectLock.open();
            callback = null;
            replyMessenger = null;
            serviceMessenger = null;
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }
    }

    private void addCommonFields(JSONObject request) throws JSONException {
        request.put("version", "1");
        request.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * Resets the flag first, so a version message without a usable support_area, or one that fails
     * to parse, turns input areas off. support_area is read only when present and non-empty.
     * version_name is read as an int, where a missing key leaves versionCode as it was and a
     * non-numeric value becomes 0.
     */
    private void parseVersionInfo(String message) {
        supportsInputArea = false;
        try {
            JSONObject versionJson = new JSONObject(message);
            if (versionJson.has("support_area") && !TextUtils.isEmpty(versionJson.optString("support_area"))) {
                supportsInputArea = versionJson.getBoolean("support_area");
            }

            if (versionJson.has("version_name")) {
                versionCode = versionJson.optInt("version_name");
            }
            LogStaticWrapper.getLog().v("BroadPOSVersion: " + versionCode);
        } catch (JSONException e) {
            //no need to handle
        }
    }

    /**
     * message sender object
     */
    public static class MessageSender {

        /**
         * The service Messenger at the time this sender was made; messages go there even if the
         * connection later rebinds.
         */
        private Messenger messenger;
        //bp version code
        private int versionCode;

        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        public MessageSender(Messenger messenger, int versionCode) {
            this.messenger = messenger;
            this.versionCode = versionCode;
        }

        /**
         * get the BroadPOS version code
         * @return version code
         */
        public int getVersionCode() {
            return versionCode;
        }

        /**
         * send message with message state
         */
        public void send(String state, String requestMessage) {
            try {
                Message msg = buildMessage(3, requestMessage);
                msg.getData().putString("MSG_STATE", state);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * send version aware Message
         * @param requestMessage message content
         * @param versionCode minimum version required for the message to be sent
         *
         */
        public void send(String state, String requestMessage, int versionCode) {
            // Sends nothing, with no error, when the stored BroadPOS version is below the required
            // minimum; for example stored 3 and minimum 5 drops the message. A sender made with
            // the one-argument constructor has version 0, so any positive minimum suppresses its
            // messages.
            if (this.versionCode < versionCode) {
                return;
            }
            try {
                Message msg = buildMessage(3, requestMessage);
                msg.getData().putString("MSG_STATE", state);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * send message to show area information
         * @param requestMessage message content
         * @return false if the BroadPOS does not support input areas or sending failed
         */
        public boolean sendInputArea(String state, String requestMessage) {
            try {
                // Uses the static flag from the latest version message; code 8 is sent only when
                // that flag is true.
                if (!supportsInputArea) {
                    return false;
                }
                Message msg = buildMessage(8, requestMessage);
                msg.getData().putString("MSG_STATE", state);
                messenger.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            return false;
        }

    }

    /**
     * Implemented by the caller; its methods run on the connection's handler thread, one message
     * at a time.
     */
    public interface AIDLCallback {
        /**
         * send request reply callback
         * @param response reply message content
         * @param sender the message sender object
         */
        void onEvent(String response, MessageSender sender);

        /**
         * inform callback
         * @param msg event message
         */
        void onNotify(String msg);

        void onForward(String msg);

        void onFail(String msg);
    }
}
