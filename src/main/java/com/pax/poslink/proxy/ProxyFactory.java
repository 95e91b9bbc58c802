/*
 * Builds a Proxy for a CommSetting; this create returns null for every setting.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

public class ProxyFactory {
    public Proxy create(CommSetting commSetting) {
        return null;
    }
}
