/*
 * Keeps one process-wide Messenger link to a service found by the com.pax.POSLinkMessengerService
 * action in a given package. connect binds and waits up to the timeout. When the service connects,
 * a reply Messenger backed by its own HandlerThread is registered by sending message code 1, and
 * only then is the link marked connected. sendToService forwards messages over that link, and
 * disconnect unbinds and stops the reply thread.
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
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pax.poslink.util.LogStaticWrapper;

public class MessengerConnection {
    private static MessengerConnection instance = null;
    private ConditionVariable connectLock;
    private Context context;
    private volatile boolean connected;
    private volatile boolean bindRequested;
    private Messenger serviceMessenger = null;
    private Handler replyHandler;
    private Messenger replyMessenger;
    private HandlerThread handlerThread;

    private static String messengerServiceAction = "com.pax.POSLinkMessengerService";
    String successMsg = "SUCC";
    String timeoutMsg = "CONNECT TIMEOUT";

    /**
     * The singleton keeps the application context taken from the first caller; the Context passed
     * on later calls is not used.
     */
    public static synchronized MessengerConnection getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerConnection(context.getApplicationContext());
        }
        return instance;
    }

    private MessengerConnection(Context context) {
        this.context = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceDisconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceConnected");
            serviceMessenger = new Messenger(service);
            handlerThread = new HandlerThread("MessengerConnection");
            handlerThread.start();
            Message msg = Message.obtain(null,
                    1);
            // need for reply
            replyHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    //nothing to do here
                    super.handleMessage(msg);
                }
            };
            replyMessenger = new Messenger(replyHandler);

            msg.replyTo = replyMessenger;
            sendToService(msg);
            // connected is set and the lock opened only after the registration message is sent, so
            // a caller woken in connect already sees serviceMessenger set.
            connected = true;
            connectLock.open();

        }
    };

    /**
     * Returns "SUCC" at once if already connected. Otherwise it binds and returns "SUCC" or
     * "CONNECT TIMEOUT", depending on whether onServiceConnected ran within timeout milliseconds.
     */
    public String connect(String targetPackage, int timeout) {
        connectLock = new ConditionVariable();
        // already connected
        if (connected) {
            return successMsg;
        }

        // binding service
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(messengerServiceAction);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;

        // Waits up to timeout ms for onServiceConnected.
        connectLock.block(timeout);
        return  connected ? successMsg : timeoutMsg;
    }

    /**
     * Returns false without sending when no service messenger is set, and false when the send
     * throws RemoteException; PaxAIDLConnection.cancelTrans retries on false.
     */
    public boolean sendToService(Message msg) {
        try {
            if (serviceMessenger == null) {
                return false;
            }
            serviceMessenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (bindRequested) {
            context.unbindService(serviceConnection);
            serviceMessenger = null;
            bindRequested = false;
            // The handler thread exists only once onServiceConnected has run, so it is quit only
            // when connected.
            if (connected) {
                handlerThread.quit();
                if (replyHandler != null) {
                    replyHandler.removeCallbacksAndMessages(null);
                }
            }
            connected = false;
        }
    }
}
