/*
 * Continues a detect-any-time request once the PaxQChipAIDL connection is up. It notifies the
 * listener, starts detection with the detect mode packed into a byte, and registers a
 * TransEndCallback for the results. Error strings from the start call and from the connection are
 * mapped to numeric codes for DetectAnyTimeListener.onFail: 102 when detection is unsupported, 109
 * for messages in IAIDLConnection.ERROR_MSGS, 103 for SERVER_ERROR_MSGS, and 109 for a service
 * stop.
 */
package com.pax.poslink.broadpos;

import com.pax.poslink.aidl.IAIDLConnection;
import com.pax.poslink.aidl.PaxQChipAIDL;
import com.pax.poslink.util.LogStaticWrapper;

class DetectConnectCallback implements PaxQChipAIDL.ConnectCallback {
    final BroadPOSCommunicator communicator;
    final BroadPOSCommunicator.DetectAnyTimeListener listener;
    final String detectMode;

    DetectConnectCallback(BroadPOSCommunicator communicator, BroadPOSCommunicator.DetectAnyTimeListener listener,
            String detectMode) {
        this.communicator = communicator;
        this.listener = listener;
        this.detectMode = detectMode;
    }

    @Override
    public void onConnect() {
        LogStaticWrapper.getLog().v("Connect detectAnyTime service success.");
        listener.onConnectService();
        String errorMsg = PaxQChipAIDL.getInstance(communicator.context)
                .doQchip(communicator.encodeBits(detectMode), new TransEndCallback(this));
        if (errorMsg == null) {
            LogStaticWrapper.getLog().v("DETECT ERROR: ERROR:BROADPOS NOT SUPPORT.");
            listener.onFail(102, "ERROR:BROADPOS NOT SUPPORT.");
        } else if (IAIDLConnection.ERROR_MSGS.contains(errorMsg)) {
            LogStaticWrapper.getLog().v("DETECT " + errorMsg);
            listener.onFail(109, errorMsg);
        } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(errorMsg)) {
            LogStaticWrapper.getLog().v("DETECT " + errorMsg);
            listener.onFail(103, errorMsg);
        }
    }

    @Override
    public void onError(String errorMsg) {
        if (IAIDLConnection.ERROR_MSGS.contains(errorMsg)) {
            LogStaticWrapper.getLog().v("DETECT " + errorMsg);
            listener.onFail(109, errorMsg);
        } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(errorMsg)) {
            LogStaticWrapper.getLog().v("DETECT " + errorMsg);
            listener.onFail(103, errorMsg);
        }

    }

    @Override
    public void onDisconnect(boolean isStopError) {
        // Only a disconnect flagged as a stop error reaches the listener; other disconnects are
        // silent.
        if (isStopError) {
            LogStaticWrapper.getLog().v("DETECT ERROR: SERVICE STOP");
            listener.onFail(109, "SERVICE STOP");
        }
    }
}
