/*
 * Maps a comm type string to a ProcessBase built around a matching connection. "UART" gives
 * ProcessWithCable over the serial port and baud rate. "TCP" and "SSL" give ProcessSocket, and
 * "HTTP" and "HTTPS" give ProcessHttp. The HTTP and HTTPS cases pick the OkHttp-based connection
 * only when the protocol is PJ. The type strings are matched case-sensitively, and any other type,
 * such as "USB", returns null.
 */
package com.pax.poslink;

import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;

public class ProcessFactoryDefault {
    /**
     * Create process.
     * @param commType  Comm type.
     * @param commSetting  CommSetting.
     * @param protocolType  Protocol type.
     * @return ProcessBase.
     */
    public ProcessBase create(final String commType, final CommSetting commSetting, ProtocolType protocolType) {
        ProcessBase process = null;

        // commType is dereferenced with equals, so a null type throws NullPointerException.
        if (commType.equals("UART")) {
            process = new ProcessWithCable(new UartConnection(commSetting.getSerialPort(), commSetting.getBaudRate()));
        } else {
            String ip = commSetting.getDestIP();
            // The destination IP and port are read only for network types; the UART path never
            // uses them.
            int port = PaxStringUtil.parseInt(commSetting.getDestPort());
            if (commType.equals("TCP")) {
                process = new ProcessSocket(new TcpConnection(ip, port, 15000));
            } else if (commType.equals("SSL")) {
                process = new ProcessSocket(new SSLConnection(ip, port, 5000));
            } else if (commType.equals("HTTP")) {
                // PJ protocol uses the OkHttp-based connection
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    process = new ProcessHttp(new OkHttpConnection(ip, port, 15000));
                } else {
                    process = new ProcessHttp(new HttpConnection(ip, port, 15000));
                }
            } else if (commType.equals("HTTPS")) {
                // PJ protocol uses the OkHttp-based connection
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    process = new ProcessHttp(new OkHttpsConnection(ip, port, 15000));
                } else {
                    // Non-PJ HTTPS passes 5000 as the third argument, while both HTTP connections
                    // and the PJ HTTPS connection pass 15000.
                    process = new ProcessHttp(new HttpsConnection(ip, port, 5000));
                }

            }
        }

        return process;
    }

    /**
     * Create process.
     * @param commType  Comm type.
     * @param commSetting  CommSetting.
     * @return ProcessBase.
     */
    public ProcessBase create(final String commType, final CommSetting commSetting) {
        // Defaults to PROTOCOL_TYPE_OLD, so HTTP and HTTPS callers of this overload get
        // HttpConnection or HttpsConnection, never the OkHttp variants.
        return create(commType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD);
    }

}
