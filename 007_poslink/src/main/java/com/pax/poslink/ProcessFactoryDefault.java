/*
 * Builds the process object that sends commands to the terminal, chosen by a connection-type
 * string. UART gets a cable process over a serial connection built from the port and baud rate.
 * TCP and SSL get a RequestTransaction, and HTTP and HTTPS get a CommProcess, each over a
 * connection to the configured IP and parsed port. The given logger is passed into the connection
 * and also set on the finished process.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.codec.NumberParser;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryDefault {

    /**
     * Matching uses case-sensitive equals, so a null type throws NullPointerException, and an
     * unlisted type such as "tcp" returns null without any logger being set.
     */
    public ProcessBase create(String networkConnectionType, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog log) {
        ProcessBase commandSendProcess = null;
        if (networkConnectionType.equals("UART")) {
            commandSendProcess = new ProcessWithCable(new UartConnection(commSetting.getSerialPort(), commSetting.getBaudRate()));
        } else {
            String ip = commSetting.getDestIP();
            int port = NumberParser.parseInt(commSetting.getDestPort());
            if (networkConnectionType.equals("TCP")) {
                // TCP passes 15 * 1000 = 15000 as the connection's third argument, as do HTTP and
                // PJ HTTPS; SSL and non-PJ HTTPS pass 5 * 1000 = 5000 instead.
                commandSendProcess = new RequestTransaction(new TcpConnection(ip, port, 15 * 1000, log));
            } else if (networkConnectionType.equals("SSL")) {
                commandSendProcess = new RequestTransaction(new SSLConnection(ip, port, 5 * 1000, log));
            } else if (networkConnectionType.equals("HTTP")) {
                // Only the PJ protocol picks the OkHttp-based connection; a null or any other
                // protocol type falls through to HttpConnection.
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    commandSendProcess = new CommProcess(new OkHttpConnection(ip, port, 15 * 1000, log));
                } else {
                    commandSendProcess = new CommProcess(new HttpConnection(ip, port, 15 * 1000, log));
                }
            } else if (networkConnectionType.equals("HTTPS")) {
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    commandSendProcess = new CommProcess(new OkHttpsConnection(ip, port, 15 * 1000, log));
                } else {
                    commandSendProcess = new CommProcess(new HttpsConnection(ip, port, 5 * 1000, log));
                }
            }
        }
        if (commandSendProcess != null) {
            commandSendProcess.setLog(log);
        }
        return commandSendProcess;
    }

    /**
     * Defaults to PROTOCOL_TYPE_OLD, so this overload always gives HTTP and HTTPS the non-OkHttp
     * connections.
     */
    public ProcessBase create(String networkConnectionType, CommSetting commSetting, LogStaticWrapper.ILog log) {
        return create(networkConnectionType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD, log);
    }
}
