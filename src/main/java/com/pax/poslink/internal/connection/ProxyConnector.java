package com.pax.poslink.internal.connection;

import com.pax.poslink.CommSetting;
import com.pax.poslink.comm.queue.ConnectionMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * Decides whether two queued commands use the same connection and so must run one after the other.
 */
public class ProxyConnector extends ConnectionMatcher {

    /**
     * Matched with case-sensitive equals, so the type string must be written exactly like these.
     */
    private static final List<String> DEVICE_PROTOCOLS = Arrays.asList("AIDL", "USB", "BLUETOOTH");

    @Override
    public boolean matchesConnection(ProxyConnectionManager.ProxyConnectionHolder motherCommand, ProxyConnectionManager.ProxyConnectionHolder newCommand) {
        // A null on either side never blocks, so that pair of commands can run side by side.
        if (motherCommand == null || newCommand == null) {
            return false;
        }

        CommSetting motherSetting = motherCommand.getSetting();
        CommSetting newSetting = newCommand.getSetting();
        String baseProtocol = motherSetting.getType();
        // Two commands of different types never share a path, so this check comes before any
        // setting-specific comparison.
        if (!baseProtocol.equals(newSetting.getType())) {
            // Paths via different protocols never block each other
            return false;
        }

        // Beyond this point communication paths using the same protocol
        if (super.matchesConnection(motherCommand, newCommand)) {
            // Whatever the base matcher reports as the same connection blocks, whatever the
            // protocol.
            return true;
        }

        // Any two commands on the same USB, AIDL or Bluetooth protocol share one path, so they
        // always run in turn, whatever their other settings.
        if (DEVICE_PROTOCOLS.contains(baseProtocol)) {
            // Device links block by protocol alone. Network commands to the same IP but different
            // ports run side by side, and so do UART commands on different serial ports.
            return true;
        } else if (NETWORK_PROTOCOLS.contains(baseProtocol)) {
            // Network commands block each other only when both destination IP and port are equal.
            return motherSetting.getDestIP().equals(newSetting.getDestIP())
                    && motherSetting.getDestPort().equals(newSetting.getDestPort());
        } else if ("UART".equals(baseProtocol)) {
            // Serial commands block each other only when they name the same port.
            return motherSetting.getSerialPort().equals(newSetting.getSerialPort());
        }
        // Otherwise, not blocking each other
        return false;
    }
}
