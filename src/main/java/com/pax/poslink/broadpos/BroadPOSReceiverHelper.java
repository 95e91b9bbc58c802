/*
 * Forwards the "com.pax.broadcast.poslink" broadcast to a single listener as a ReceiverResult. One
 * instance holds the application context and a receiver built once. setReceiverListener registers
 * that receiver when given a listener and unregisters it when given null, so registration follows
 * whether a listener is present.
 */
package com.pax.poslink.broadpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pax.poslink.log.FileLogger;

public class BroadPOSReceiverHelper {
    private static BroadPOSReceiverHelper instance;

    public static synchronized BroadPOSReceiverHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BroadPOSReceiverHelper(context.getApplicationContext());
        }
        return instance;
    }

    private BroadPOSReceiverHelper(Context context) {
        this.context = context;
        initReceiver();
    }

    private Context context;
    private BroadcastReceiver receiver;

    private void initReceiver() {
        // The receiver is created once, in the constructor, and is reused by every register and
        // unregister call.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.pax.broadcast.poslink".equals(intent.getAction())) {
                    FileLogger.i("BroadCast", "Receive Broadcast");
                    ReceiverResult receiverResult = new ReceiverResult();
                    int code = intent.getIntExtra("code", 0);
                    // The raw code is translated through ReceiverResultCode.codeMap. A missing
                    // extra defaults to 0 and is translated like any other value, and a code with
                    // no mapping becomes -1.
                    if (ReceiverResultCode.codeMap.containsKey(code)) {
                        receiverResult.setCode(ReceiverResultCode.codeMap.get(code));
                    } else {
                        receiverResult.setCode(-1);
                    }
                    receiverResult.setMessage(intent.getStringExtra("message"));
                    if (listener != null) {
                        listener.onReceiverFromBroadPOS(receiverResult);
                    }
                }
            }
        };
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pax.broadcast.poslink");
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    private ReceiverListener listener;

    public void setReceiverListener(ReceiverListener listener) {
        this.listener = listener;
        // Null should be passed only after a listener has been set, because Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered.
        if (listener == null) {
            unregisterReceiver();
        } else {
            registerReceiver();
        }
    }

    public interface ReceiverListener {
        void onReceiverFromBroadPOS(ReceiverResult result);
    }

}
