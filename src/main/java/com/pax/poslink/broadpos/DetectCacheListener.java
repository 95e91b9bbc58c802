/*
 * Receives transaction-end notifications from a remote QChipListener binder as JSON text and
 * passes them to the owner's listener. A code of 900000 reports a cache change, 000000 is ignored,
 * and any other code is logged and reported as failure 104 with the data text.
 */
package com.pax.poslink.broadpos;

import android.os.RemoteException;

import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipListener;

import org.json.JSONException;
import org.json.JSONObject;

class DetectCacheListener extends QChipListener.Stub {
    final DetectConnectCallback owner;

    DetectCacheListener(DetectConnectCallback owner) {
        this.owner = owner;
    }

    public void onTransEnd(String s) throws RemoteException {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String code = jsonObject.getString("code");
            String data = jsonObject.getString("data");
            if ("900000".equals(code)) {
                owner.listener.onDetectCacheChange(StringUtils.parseIntOrZero(data));
            } else if (!"000000".equals(code)) {
                LogStaticWrapper.getLog().v("DETECT Error: " + data);
                owner.listener.onFail(104, data);
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }
}
