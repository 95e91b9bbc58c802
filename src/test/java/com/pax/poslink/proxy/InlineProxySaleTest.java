/*
 * Runs a USB sale in which the TerminalSimulator relays through the POS to a TLS echo server on
 * loopback before answering, then checks both the approval and that the relayed bytes came back.
 * The echo server's certificate is trusted through the JVM trust-store properties set by
 * POSListenerProxyTest.trustHostCertificate. tearDown clears those properties and also removes the
 * USB attachment and closes the simulator.
 */
package com.pax.poslink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.usb.DeviceLinkSaleTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import terminal.CableLink;
import terminal.TerminalSimulator;

/**
 * The relay inline: the terminal answers a USB sale with P00 and relays through the POS to a TLS echo
 * host on loopback (P00..P06) before it sends the sale's reply.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InlineProxySaleTest {
    private final TerminalSimulator sim = new TerminalSimulator();
    /**
     * Created inside the test and closed in tearDown; still null if the test failed before
     * creating it.
     */
    private ServerSocket echo;

    @After
    public void tearDown() throws IOException {
        PaxGLComm.detachAll();
        if (echo != null) echo.close();
        sim.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void saleWhoseTerminalRelaysToTheHostIsApproved() throws Exception {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        echo = TerminalSimulator.selfSignedContext().getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Echoes each accepted connection byte for byte until the client closes it; closing
            // the server socket makes accept throw and the loop end.
            while (!echo.isClosed()) {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[256];
                    for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
                } catch (IOException ignored) { }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // Must run after the server is listening, because it connects to fetch the server's
        // certificate.
        POSListenerProxyTest.trustHostCertificate(echo.getLocalPort());
        CableLink cable = PaxGLComm.attachUsbDevice(DeviceLinkSaleTest.usbDevice("/dev/bus/usb/001/002"));
        sim.setInlineProxy("127.0.0.1", echo.getLocalPort(), "68656c6c6f"); // "hello"
        sim.startCable(cable.terminalIn(), cable.terminalOut());
        CommSetting cs = new CommSetting();
        cs.setType(CommSetting.USB);
        AtomicReference<ProcessTransResult> result = new AtomicReference<>();
        PosLink posLink = DeviceLinkSaleTest.sale(cs, result);
        assertEquals(result.get().Msg, ProcessTransResult.ProcessTransResultCode.OK, result.get().Code);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        // P05 is the relayed reply the terminal receives. It must end with a field separator and
        // the same hex that was sent out, which proves the round trip through the echo host. If no
        // P05 arrived the value is empty and the assertion fails.
        String p05 = sim.received().stream().filter(r -> r.startsWith("P05")).findFirst().orElse("");
        assertTrue(p05, p05.endsWith("\u001c68656c6c6f"));
    }
}
