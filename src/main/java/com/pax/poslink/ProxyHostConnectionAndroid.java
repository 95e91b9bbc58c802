package com.pax.poslink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pax.poslink.proxy.ProxyHostConnectionSSLChannel;

/**
 * The proxy's TLS link to the host on Android: a relay is only tried while the device has a
 * connected network.
 */
public class ProxyHostConnectionAndroid extends ProxyHostConnectionSSLChannel {
    private final Context context;

    public ProxyHostConnectionAndroid(Context context) {
        // The application context is kept so the link does not hold an activity's context.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
