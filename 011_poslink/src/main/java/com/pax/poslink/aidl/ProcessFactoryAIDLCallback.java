/*
 * Creates transaction processors, sending the AIDL comm type to a ProcessAIDL over an
 * AIDLCallbackConnection and every other comm type to the default factory. The target package is
 * derived from the host configured in the CommSetting and passed through
 * ProcessFactoryAndroid.getDefaultPackage.
 */
package com.pax.poslink.aidl;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.internal.TestHostResolver;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.poslink.ProcessFactoryAndroid;

public class ProcessFactoryAIDLCallback extends ProcessFactoryDefault {
    /**
     * These three values are passed unchanged into each new connection, so every processor built
     * by one factory reports to the same callback.
     */
    private Context context;
    private AIDLCallbackConnection.ConnectParam connectParam;
    private AIDLCallbackConnection.AIDLCallback aidlCallback;

    public ProcessFactoryAIDLCallback(Context context, AIDLCallbackConnection.ConnectParam connectParam, AIDLCallbackConnection.AIDLCallback aidlCallback) {
        this.context = context;
        this.connectParam = connectParam;
        this.aidlCallback = aidlCallback;
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting) {
        if ("AIDL".equals(commType)) {
           return new ProcessAIDL(new AIDLCallbackConnection(context, connectParam, ProcessFactoryAndroid.getDefaultPackage(TestHostResolver.getHostFromSetting(context, commSetting)), aidlCallback));
        }
        return super.create(commType, commSetting);
    }

    /**
     * Builds the same AIDL processor as the two-argument overload. protocolType is forwarded only
     * for other comm types.
     */
    @Override
    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType) {
        if ("AIDL".equals(commType)) {
            return new ProcessAIDL(new AIDLCallbackConnection(context, connectParam, ProcessFactoryAndroid.getDefaultPackage(TestHostResolver.getHostFromSetting(context, commSetting)), aidlCallback));
        }
        return super.create(commType, commSetting, protocolType);
    }
}
