/*
 * Routes the AIDL comm type to a ProcessAIDL backed by a new AIDLCallbackConnection and hands
 * every other comm type to ProcessFactoryDefault. The connection is built from the context,
 * connect parameters and callback given at construction. Its target package comes from
 * ProcessFactoryAndroid.getDefaultPackage, applied to what InternalAccessChecker resolves from the
 * context and comm setting.
 */
package com.pax.poslink.aidl;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.internal.InternalAccessChecker;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.poslink.ProcessFactoryAndroid;

public class ProcessFactoryAIDLCallback extends ProcessFactoryDefault {
    private Context context;
    private AIDLCallbackConnection.ConnectParam connectParam;
    private AIDLCallbackConnection.AIDLCallback callback;

    public ProcessFactoryAIDLCallback(Context context, AIDLCallbackConnection.ConnectParam connectParam, AIDLCallbackConnection.AIDLCallback callback) {
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
    }

    @Override
    public ProcessBase create(String commType, CommSetting commSetting) {
        // The match is case-sensitive, and each call builds a fresh connection and process.
        if ("AIDL".equals(commType)) {
            return new ProcessAIDL(new AIDLCallbackConnection(context, connectParam,
                    ProcessFactoryAndroid.getDefaultPackage(InternalAccessChecker.resolve(context, commSetting)), callback));
        }
        return super.create(commType, commSetting);
    }

    /**
     * Same AIDL path as the two-argument form; protocolType is passed on only for non-AIDL types.
     */
    @Override
    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType) {
        if ("AIDL".equals(commType)) {
            return new ProcessAIDL(new AIDLCallbackConnection(context, connectParam,
                    ProcessFactoryAndroid.getDefaultPackage(InternalAccessChecker.resolve(context, commSetting)), callback));
        }
        return super.create(commType, commSetting, protocolType);
    }
}
