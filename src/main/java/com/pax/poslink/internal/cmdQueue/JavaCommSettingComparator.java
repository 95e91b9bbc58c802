/*
 * Decides whether two connection holders point at the same device. Their settings must share a
 * type. After that, either the base matcher agrees, or destination IP and port match for types in
 * NETWORK_PROTOCOLS, or the serial port matches for UART.
 */
package com.pax.poslink.internal.cmdQueue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.comm.queue.ConnectionMatcher;
import com.pax.poslink.internal.connection.ProxyConnectionManager;

public class JavaCommSettingComparator extends ConnectionMatcher {
    @Override
    public boolean matchesConnection(ProxyConnectionManager.ProxyConnectionHolder commSettingWrapper1, ProxyConnectionManager.ProxyConnectionHolder commSettingWrapper2) {
        // A missing holder never matches.
        if (commSettingWrapper1 == null || commSettingWrapper2 == null) {
            return false;
        }

        CommSetting mCommSettings1 = commSettingWrapper1.getSetting();
        CommSetting mCommSettings2 = commSettingWrapper2.getSetting();

        String type1 = mCommSettings1.getType();
        String type2 = mCommSettings2.getType();

        boolean typeEquals = type1.equals(type2);
        if (!typeEquals) {
            return false;
        }

        // A base match is enough; the type-specific checks below can only widen what matches.
        if (super.matchesConnection(commSettingWrapper1, commSettingWrapper2)) {
            return true;
        }

        if (NETWORK_PROTOCOLS.contains(type1)){
            return mCommSettings1.getDestIP().equals(mCommSettings2.getDestIP())
                    && mCommSettings1.getDestPort().equals(mCommSettings2.getDestPort());
        } else if ("UART".equals(type1)) {
            return mCommSettings1.getSerialPort().equals(mCommSettings2.getSerialPort());
        }
        // Other types fall back to the base matcher, so only its rule applies.
        return super.matchesConnection(commSettingWrapper1, commSettingWrapper2);
    }
}
