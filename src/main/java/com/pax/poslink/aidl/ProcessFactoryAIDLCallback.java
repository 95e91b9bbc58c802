/*
 * Extends the default process factory so that the "AIDL" connection mode builds a ProcessAIDL over
 * an AIDLCallbackConnection carrying the context, connect parameters and callback given at
 * construction. Every other mode goes to the superclass unchanged. The target package comes from
 * ProcessFactoryAndroid.getDefaultPackage applied to the host resolved from the comm setting. Both
 * create overloads share this logic.
 */
package com.pax.poslink.aidl;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.internal.TestHostResolver;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryAIDLCallback extends ProcessFactoryDefault {
    private Context context;
    private AIDLCallbackConnection.ConnectParam connectParam;
    private AIDLCallbackConnection.AIDLCallback aidlCallback;

    public ProcessFactoryAIDLCallback(Context context, AIDLCallbackConnection.ConnectParam connectParam,
            AIDLCallbackConnection.AIDLCallback aidlCallback) {
        this.context = context;
        this.connectParam = connectParam;
        this.aidlCallback = aidlCallback;
    }

    @Override
    public ProcessBase create(String connectionMode, CommSetting commSetting, LogStaticWrapper.ILog logger) {
        // The match is exact and case-sensitive; a null mode falls through to the superclass. The
        // logger is not passed to the AIDL connection.
        if ("AIDL".equals(connectionMode)) {
            return new ProcessAIDL(new AIDLCallbackConnection(
                    context,
                    connectParam,
                    ProcessFactoryAndroid.getDefaultPackage(TestHostResolver.getHostFromSetting(context, commSetting)),
                    aidlCallback));
        } else {
            return super.create(connectionMode, commSetting, logger);
        }
    }

    @Override
    public ProcessBase create(String connectionMode, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog logger) {
        // For AIDL, protocolType and logger are not passed on, so this builds the same process as
        // the other overload.
        if ("AIDL".equals(connectionMode)) {
            return new ProcessAIDL(new AIDLCallbackConnection(
                    context,
                    connectParam,
                    ProcessFactoryAndroid.getDefaultPackage(TestHostResolver.getHostFromSetting(context, commSetting)),
                    aidlCallback));
        } else {
            return super.create(connectionMode, commSetting, protocolType, logger);
        }
    }
}
