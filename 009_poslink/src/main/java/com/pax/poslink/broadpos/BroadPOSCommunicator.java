/*
 * Keeps one process-wide instance, built on the application context, that does two jobs. It binds
 * to the POSLinkCommunicationService of the single installed host package found under either
 * lookup prefix, tracks the bound flag through the ServiceConnection and a binder death recipient,
 * and reports through the StartListenerCallBack. It also runs card detection through the
 * PaxQChipAIDL singleton: connect, then doQchip with a bit-packed mode byte. Connection errors and
 * transaction results are turned into DetectAnyTimeListener calls with numeric codes.
 */
package com.pax.poslink.broadpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.aidl.IAIDLConnection;
import com.pax.poslink.aidl.PaxQChipAIDL;
import com.pax.poslink.internal.util.StringUtil;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BroadPOSCommunicator {

    Context context;
    private static BroadPOSCommunicator instance;

    private BroadPOSCommunicator(Context context) {
        this.context = context;
        serviceIntent = new Intent();
    }

    /**
     * The method is synchronized, so concurrent first calls build only one instance. Only the
     * first caller's context is used, reduced to its application context; later context arguments
     * are ignored.
     */
    public static synchronized BroadPOSCommunicator getInstance(Context context) {
        if (instance == null) {
            instance = new BroadPOSCommunicator(context.getApplicationContext());
        }
        return instance;
    }

    public interface StartListenerCallBack {
        void onSuccess();

        void onFail(String errMsg);
    }


    /**
     * The onFail codes this class sends are 102, 103, 104 and 109, all chosen in
     * DetectConnectCallback.
     */
    public interface DetectAnyTimeListener {

        int STATE_NO_CACHE = 0;
        int STATE_HAS_INSERT_CACHE = 1;
        int STATE_HAS_SWIPE_CACHE = 2;

        void onConnectService();

        void onFail(int code, String errMsg);

        void onDetectCacheChange(int state);

    }

    //region start & stop broadPOS&bind service
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Runs when the bound service's process dies, so bound no longer reports a live
            // connection.
            bound = false;
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound is set before linkToDeath. If linkToDeath throws because the binder is already
            // dead, startListener.onSuccess is skipped.
            try {
                bound = true;
                service.linkToDeath(deathRecipient, 0);
                startListener.onSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    private Intent serviceIntent;
    private boolean bound;
    private StartListenerCallBack startListener;


    /**
     * Search and bind service.
     */
    public void startListeningService(StartListenerCallBack startListenerCallBack) {
        // startListener must be stored before binding, because onServiceConnected later reports
        // success through it.
        startListener = startListenerCallBack;
        if (bound) {
            startListenerCallBack.onSuccess();
        }
        String packageName = findPosHostPackage(context);

        // findPosHostPackage returns the sentinel MultiHostException when there is more than one
        // candidate and an empty string when there is none, so both cases are checked before the
        // name is used.
        if ("MultiHostException".equals(packageName)) {
            startListenerCallBack.onFail("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        } else if (TextUtils.isEmpty(packageName)) {
            startListenerCallBack.onFail("ERROR:BROADPOS NOT FOUND");
            return;
        }
        serviceIntent.setComponent(new ComponentName(packageName,
                "com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService"));
        try {
            // A false return or a SecurityException is reported as a failure here; success arrives
            // later from onServiceConnected.
            boolean bindService = context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bindService) {
                startListenerCallBack.onFail("start service fail");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            startListenerCallBack.onFail("start service fail");
        }
    }

    /**
     * Unbind service.
     */
    public void stopListeningService() {
        // Does nothing unless bound, so a repeated call, or a call after the service died, has no
        // effect.
        if (bound) {
            context.getApplicationContext().unbindService(serviceConnection);
            context.stopService(serviceIntent);
            bound = false;
        }
    }
    //endregion

    //region start & Stop detect card
    public void startDetectAnyTime(String detectMode, DetectAnyTimeListener detectAnyTimeListener) {
        LogStaticWrapper.getLog().v("StartDetectAnyTime --- detectMode: " + detectMode);
        // Detection starts asynchronously: doQchip is sent from DetectConnectCallback.onConnect
        // once the connection is up.
        PaxQChipAIDL.getInstance(context).connect(new DetectConnectCallback(detectAnyTimeListener, detectMode));
    }

    public void stopDetectAnyTime() {
        LogStaticWrapper.getLog().v("StopDetectAnyTime");
        // The running detection is stopped before the connection is dropped.
        PaxQChipAIDL.getInstance(context).stopQChip();
        disconnectQChip();
    }
    private class DetectConnectCallback implements PaxQChipAIDL.ConnectCallback {
        private DetectAnyTimeListener detectAnyTimeListener;
        private String detectMode;
        DetectConnectCallback(DetectAnyTimeListener listener, String mode) {
            detectAnyTimeListener = listener;
            detectMode = mode;
        }

        @Override
        public void onConnect() {
            // onConnectService is reported before doQchip is sent. A null response fails with 102,
            // a response in ERROR_MSGS fails with 109 and one in SERVER_ERROR_MSGS fails with 103.
            // Any other response leaves detection running, and later results arrive through
            // DetectTransEndListener.
            LogStaticWrapper.getLog().v("Connect detectAnyTime service success.");
            detectAnyTimeListener.onConnectService();
            String doQchipResponse = PaxQChipAIDL.getInstance(context).doQchip(packBits(detectMode), new DetectTransEndListener());
            if (doQchipResponse == null) {
                LogStaticWrapper.getLog().v("DETECT ERROR: ERROR:BROADPOS NOT SUPPORT.");
                this.detectAnyTimeListener.onFail(102, "ERROR:BROADPOS NOT SUPPORT.");
            } else {
                if (IAIDLConnection.ERROR_MSGS.contains(doQchipResponse)) {
                    LogStaticWrapper.getLog().v("DETECT " + doQchipResponse);
                    detectAnyTimeListener.onFail(109, doQchipResponse);
                } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(doQchipResponse)) {
                    LogStaticWrapper.getLog().v("DETECT " + doQchipResponse);
                    detectAnyTimeListener.onFail(103, doQchipResponse);
                }
            }
        }

        @Override
        public void onError(String errorMsg) {
            // Connection errors use the same 109/103 mapping, and a message in neither list is
            // dropped with no callback.
            if (IAIDLConnection.ERROR_MSGS.contains(errorMsg)) {
                LogStaticWrapper.getLog().v("DETECT " + errorMsg);
                detectAnyTimeListener.onFail(109, errorMsg);
            } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(errorMsg)) {
                LogStaticWrapper.getLog().v("DETECT " + errorMsg);
                detectAnyTimeListener.onFail(103, errorMsg);
            }
        }

        @Override
        public void onDisconnect(boolean isStopped) {
            // Only a disconnect with isStopped true is reported, as failure 109; other disconnects
            // are silent.
            if (isStopped) {
                LogStaticWrapper.getLog().v("DETECT ERROR: SERVICE STOP");
                detectAnyTimeListener.onFail(109, "SERVICE STOP");
            }
        }

        private class DetectTransEndListener extends QChipListener.Stub {
            @Override
            public void onTransEnd(String transResult) throws RemoteException {
                try {
                    // Code 900000 carries a cache state in data, which is parsed to an int for
                    // onDetectCacheChange. Code 000000 triggers no callback, and any other code
                    // fails with 104 using data as the message. A result missing code or data is
                    // only printed.
                    JSONObject result = new JSONObject(transResult);
                    String code = result.getString("code");
                    String data = result.getString("data");
                    if ("900000".equals(code)) {
                        int state = StringUtil.parseInt(data);
                        detectAnyTimeListener.onDetectCacheChange(state);
                    } else if (!"000000".equals(code)) {
                        LogStaticWrapper.getLog().v("DETECT Error: " + data);
                        detectAnyTimeListener.onFail(104, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion

    //region QChip
    // Each character of the mode string sets the bit at its position.
    private byte packBits(String str) {
        // For example, "101" gives 1<<0 | 0<<1 | 1<<2 = 5. Each digit is shifted rather than
        // tested, so "2" at index 0 equals "01". The byte cast keeps only the low 8 bits, so
        // positions from index 8 on are dropped, and an empty mode yields 0.
        if (StringUtil.isEmpty(str)) {
            return 0;
        }
        int settingResult = 0;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            settingResult |= StringUtil.parseInt(String.valueOf(chars[i])) << i;
        }
        return (byte) settingResult;
    }

    private void disconnectQChip() {
        PaxQChipAIDL.getInstance(context).disconnect();
    }


    /**
     * Find the installed POSHost package.
     *
     * @return packageName | empty = can't find | multiple error
     */
    private static String findPosHostPackage(Context context) {
        // The results of both prefix lookups are merged, so exactly one match across the two is
        // required. addAll needs the first returned list to be modifiable.
        List packageList = AndroidUtil.lookForApps(context, "com.pax.us.pay.std");
        List packageNativeList = AndroidUtil.lookForApps(context, "com.pax.us.pay.native");
        packageList.addAll(packageNativeList);
        if (packageList.size() == 1) {
            return (String) packageList.get(0);
        }
        if (packageList.size() > 1) {
            return "MultiHostException";
        }
        return "";
    }
    //endregion
}
