/*
 * Keeps one process-wide binding to a messenger service picked by package name, so callers can
 * bind with a timeout, send messages and unbind. connect starts an asynchronous bind and blocks on
 * a ConditionVariable. The ServiceConnection callback then stores the service Messenger, sends a
 * first message carrying a reply Messenger, sets connected and opens the signal. sendToService
 * uses the stored Messenger, and disconnect unbinds and clears the state, also when the service
 * drops.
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

import com.pax.poslink.util.LogStaticWrapper;

public class MessengerConnection {

    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private Handler replyHandler;
    private volatile boolean connected;
    private volatile boolean bindRequested;
    private Context context;
    private ConditionVariable connectSignal;
    String successResult = "SUCC";
    String timeoutResult = "CONNECT TIMEOUT";
    private static MessengerConnection instance = null;
    private static String serviceAction = "com.pax.POSLinkMessengerService";
    
    /**
     * Only the first call's context is used, converted to the application context; later calls
     * return the same instance and ignore their argument.
     */
    public synchronized static MessengerConnection getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerConnection(context.getApplicationContext());
        }
        return instance;
    }

    private MessengerConnection(Context context) {
        this.context = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceDisconnected");
            disconnect();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceConnected");
            serviceMessenger = new Messenger(service);
            Message message = Message.obtain(null, 1);

            // With no Looper given, this Handler uses the looper of the thread running this
            // callback.
            replyHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int what = msg.what;
                }
            };
            replyMessenger = new Messenger(replyHandler);
            // replyTo carries replyMessenger so the service has a Messenger it can answer through.
            message.replyTo = replyMessenger;
            sendToService(message);
            // connected is set before open, so the thread waking in connect reads true.
            connected = true;
            connectSignal.open();
        }
    };


    /**
     * Returns false when nothing is bound or send throws RemoteException, and true only after the
     * message was handed to the service Messenger.
     */
    public boolean sendToService(Message message) {
        try {
            if (serviceMessenger == null) {
                return false;
            }
            serviceMessenger.send(message);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return false;
    }

    public String connect(String packageName, int timeout) {
        // A new ConditionVariable on each call keeps an open left by an earlier bind from
        // releasing this block at once.
        connectSignal = new ConditionVariable();
        if (connected) {
            return successResult;
        }
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction(serviceAction);
        // bindService is asynchronous: wait up to timeout ms for onServiceConnected.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
        // Waits at most timeout ms. A timeout of 0 makes ConditionVariable wait with no limit.
        connectSignal.block(timeout);
        // A bind that completes after the timeout still sets connected later, so the next connect
        // returns success without binding again.
        if (connected) {
            return successResult;
        } else {
            return timeoutResult;
        }
    }

    public void disconnect() {
        // unbindService throws for a connection that is not bound, so the flag guards it and also
        // makes repeated calls do nothing.
        if (bindRequested) {
            context.unbindService(serviceConnection);
            serviceMessenger = null;
            bindRequested = false;
            connected = false;
        }
    }

}
