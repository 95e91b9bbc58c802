/*
 * Builds the transport process for a communication type: "UART" wraps a serial connection built
 * from the port and baud rate, while "TCP", "SSL", "HTTP" and "HTTPS" build a network connection
 * from the destination IP and parsed port. HTTP and HTTPS pick OkHttp-based connections only for
 * the PJ protocol. Any other type yields null.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryDefault {

    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog log) {
        ProcessBase process = null;
        // Type names are matched exactly and case-sensitively, so "tcp" falls through and the
        // method returns null.
        if (commType.equals("UART")) {
            process = new ProcessWithCable(new UartConnection(commSetting.getSerialPort(), commSetting.getBaudRate()));
        } else {
            String ip = commSetting.getDestIP();
            int port = PaxStringUtil.parseInt(commSetting.getDestPort());

            if (commType.equals("TCP")) {
                process = new ProcessSocket(new TcpConnection(ip, port, 15000, log));
            } else if (commType.equals("SSL")) {
                process = new ProcessSocket(new SSLConnection(ip, port, 5000, log));
            } else if (commType.equals("HTTP")) {
                // A null protocolType is treated like any non-PJ protocol and gets the plain
                // HttpConnection.
                if(protocolType != null && protocolType==ProtocolType.PROTOCOL_TYPE_PJ){
                    process = new ProcessHttp(new OkHttpConnection(ip, port, 15000, log));
                }else {
                    process = new ProcessHttp(new HttpConnection(ip, port, 15000, log));
                }

            } else if (commType.equals("HTTPS")) {
                if(protocolType != null && protocolType==ProtocolType.PROTOCOL_TYPE_PJ){
                    process = new ProcessHttp(new OkHttpsConnection(ip, port, 15000, log));
                }else {
                    process = new ProcessHttp(new HttpsConnection(ip, port, 5000, log));
                }
            }

        }
        // The log is attached only when a known type produced a process.
        if (process != null) {
            process.setLog(log);
        }
        return process;
    }
    /**
     * Defaults to PROTOCOL_TYPE_OLD, so HTTP and HTTPS here always use HttpConnection or
     * HttpsConnection, never the OkHttp variants.
     */
    public ProcessBase create(String commType, CommSetting commSetting, LogStaticWrapper.ILog log) {
        return create(commType,commSetting,ProtocolType.PROTOCOL_TYPE_OLD,log);
    }
}
