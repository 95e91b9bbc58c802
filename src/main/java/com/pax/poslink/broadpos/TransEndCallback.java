/*
 * Receives detection results over the QChipListener binder as a JSON string with "code" and
 * "data", and passes them to the listener held by the owning DetectConnectCallback.
 */
package com.pax.poslink.broadpos;

import android.os.RemoteException;

import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipListener;

import org.json.JSONException;
import org.json.JSONObject;

class TransEndCallback extends QChipListener.Stub {
    final DetectConnectCallback callback;

    TransEndCallback(DetectConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTransEnd(String s) throws RemoteException {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String code = jsonObject.getString("code");
            String data = jsonObject.getString("data");
            // Code "900000" carries a cache state in data, and "000000" is ignored. Any other code
            // fails with 104 and uses data as the message. Missing keys or malformed JSON are only
            // printed.
            if ("900000".equals(code)) {
                callback.listener.onDetectCacheChange(StringUtils.parseIntOrZero(data));
            } else if (!"000000".equals(code)) {
                LogStaticWrapper.getLog().v("DETECT Error: " + data);
                callback.listener.onFail(104, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
