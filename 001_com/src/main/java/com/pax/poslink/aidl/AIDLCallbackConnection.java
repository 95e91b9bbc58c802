/*
 * Connects to a BroadPOS service through Messenger messages rather than a direct binder interface,
 * so the service can push events, forwards and failures back while a transaction runs. connect
 * binds to the host package and waits on openCondition until onServiceConnected has handed
 * replyMessenger to the service. doCommunication then sends a request and blocks on the same
 * openCondition until replyHandler stores the reply. Events go to the AIDLCallback, which can
 * answer through a MessageSender. The host package choice is shared with PaxAIDLConnection through
 * its static default package.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class AIDLCallbackConnection implements IAIDLConnection {
    private Context context;
    /**
     * connected is set by onServiceConnected and cleared by disconnect. disconnected is set when
     * the service drops and cleared only on a new connection, so a live link needs both checks.
     */
    private volatile boolean connected;
    private volatile boolean disconnected = false;
    /**
     * One gate shared by connect, doCommunication, replyHandler and onServiceDisconnected. It is
     * opened on connection, on each transaction reply and on loss of the service, and closed
     * before each request.
     */
    private ConditionVariable openCondition;
    /**
     * Written by replyHandler on a type 4 reply and read by doCommunication once openCondition
     * opens.
     */
    private String responseJson;
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private AIDLCallback callback;
    private Handler replyHandler;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // Opening the gate wakes a connect or doCommunication that is waiting, which then sees
            // disconnected and returns an error instead of staying blocked.
            disconnected = true;
            openCondition.open();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            disconnected = false;
            connected = true;
            serviceMessenger = new Messenger(service);
            // Message type 1 carries replyMessenger to the service, so the service knows where to
            // send replies and events.
            Message msg = Message.obtain(null, 1);

            // Messages sent back by the service: 3 event, 4 transaction reply, 6 forward, 7 failure
            replyHandler = new Handler() {
                @Override public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case 3:
                        // Each event gets a new MessageSender on the current service messenger, so
                        // the callback can answer as a type 3 message.
                        callback.onEvent(msg.getData().getString("MSG_JSON"), new MessageSender(serviceMessenger));
                        break;
                    case 4:
                        // The reply is stored before the gate opens, so the thread waiting in
                        // doCommunication reads this value.
                        responseJson = msg.getData().getString("MSG_JSON");
                        openCondition.open();
                        break;
                    case 6:
                        callback.onForward(msg.getData().getString("MSG_JSON"));
                        break;
                    case 7:
                        callback.onFail(msg.getData().getString("MSG_JSON"));
                        break;
                    }
                }
            };
            // The no-argument Handler uses the looper of the thread running onServiceConnected, so
            // every reply and event is handled on that thread.
            replyMessenger = new Messenger(replyHandler);
            msg.replyTo = replyMessenger;
            // The registration is sent before the gate opens, so connect returns only after the
            // service has been given replyMessenger.
            sendMessage(msg);
            openCondition.open();
        }
    };

    /**
     * Also sets the static default host package in PaxAIDLConnection, which findHostPackage then
     * uses for connections of either class.
     */
    AIDLCallbackConnection(Context context, String defaultPackage, AIDLCallback callback) {
        this.context = context;
        this.callback = callback;
        PaxAIDLConnection.setDefaultPackage(defaultPackage);
    }

    @Override
    public String connect(int timeOut) {
        // A new ConditionVariable starts closed, so the wait below lasts until onServiceConnected,
        // onServiceDisconnected or the timeout.
        openCondition = new ConditionVariable();
        if (connected && !disconnected) {
            return AIDLCallbackConnection.CONNECT_SUCC;
        }
        String packageName = "";
        try {
            packageName = PaxAIDLConnection.findHostPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return IAIDLConnection.ERROR_MULTIPLE_BROADPOS_FOUND;
        }
        if (TextUtils.isEmpty(packageName)) {
            return IAIDLConnection.ERROR_BROADPOS_NOT_FOUND;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.pax.us.std.poslink.callback.aidl");
        localIntent.setPackage(packageName);
        this.context.bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        // Waits at most timeOut milliseconds. A service that binds later still sets connected, so
        // a later connect returns success without binding again.
        openCondition.block(timeOut);
        if (connected && !disconnected) {
            return CONNECT_SUCC;
        } else {
            return CONNECT_TIMOUT;
        }
    }

    private void sendMessage(Message msg) {
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public String doCommunication(String request) {
        // Closing first discards the open state left by connect or the last reply, so block waits
        // for this request's reply rather than returning at once with an old responseJson.
        openCondition.close();
        if (disconnected) return IAIDLConnection.ERROR_SERVICE_CONNECT_EXCEPTION;

        try {
            // For request "ABC" the service receives a JSON object with msg "ABC", version "1" and
            // app_unique set to this app's package name, sent as message type 2.
            JSONObject json = new JSONObject();
            json.put("msg", request);
            addHeader(json);
            String request_str = json.toString();
            sendMessage(createMessage(2, request_str));
            // Waits with no timeout until a type 4 reply or a service disconnect opens the gate.
            openCondition.block();
            // disconnected is reset only when the service connects again, so until then every
            // call returns this error.
            if(disconnected) return IAIDLConnection.ERROR_SERVICE_CONNECT_EXCEPTION;
            // The reply must be JSON with a msg field; a parse failure or a missing field ends in
            // ERROR_JSON_ERROR.
            json = new JSONObject(responseJson);
            String response = json.getString("msg");

            return response;
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return ERROR_JSON_ERROR;
    }

    private static Message createMessage(int msgType, String json) {
        Message msg = Message.obtain();
        msg.what = msgType;
        msg.getData().putString("MSG_JSON", json);
        return msg;
    }

    @Override
    public void disconnect() {
        // Only connected is cleared here and disconnected keeps its value. Because connected is
        // false, the next connect binds again.
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
        }
    }

    private void addHeader(JSONObject json) throws JSONException {
        json.put("version", "1");
        json.put("app_unique", AndroidUtil.getPackageName(this.context));
    }

    /**
     * Passed to AIDLCallback.onEvent so the app can answer an event. Each send is a type 3 message
     * with MSG_JSON and a MSG_STATE string, and a RemoteException is only logged.
     */
    public static class MessageSender {
        private Messenger messenger;

        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        public void send(String state, String json) {
            try {
                Message msg = createMessage(3, json);
                msg.getData().putString("MSG_STATE", state);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
    }

    /**
     * Its methods run on replyHandler's thread. Only onEvent gets a sender for answering the
     * service.
     */
    public interface AIDLCallback {

        void onEvent(String transResponse, MessageSender message);

        void onForward(String response);

        void onFail(String response);
    }
}
