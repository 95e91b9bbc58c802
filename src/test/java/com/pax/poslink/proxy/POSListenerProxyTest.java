/*
 * Checks the POS listener relay over USB. setUp starts a TLS echo server on loopback and trusts
 * its certificate. It then registers an event recorder, attaches a USB device and calls
 * POSLinkAndroid.init with the proxy enabled. The test plays the terminal side with proxyExchange:
 * P00 connect, P02 send, P04 receive and P06 disconnect, then a failed connect, then a normal sale
 * over the same cable. tearDown stops the listener and clears the process-wide state the test set,
 * since init, the trust store and the attachments outlive a single test.
 */
package com.pax.poslink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.CommSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.usb.DeviceLinkSaleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import terminal.CableLink;
import terminal.TerminalSimulator;

/**
 * The proxy: with the proxy enabled on USB, POSLinkAndroid.init starts the POS listener on the USB
 * link; the terminal stand-in's P00/P02/P04/P06 are relayed to a TLS echo server on loopback. The
 * JDK's TLS (not Conscrypt) is used so that the platform trust store can name the test's host key.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class POSListenerProxyTest {
    /**
     * Field separator used to join message fields.
     */
    private static final String FS = "\u001c";
    private final TerminalSimulator sim = new TerminalSimulator();
    /**
     * Written by event callbacks from the listener's thread and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerSocket echo;
    private CableLink cable;
    private CommSetting cs;

    @Before
    public void setUp() throws Exception {
        echo = TerminalSimulator.selfSignedContext().getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Serves connections one after another; an IOException ends the thread only once the
            // server socket is closed, otherwise it waits for the next client.
            while (true) {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[256];
                    for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
                } catch (IOException e) {
                    if (echo.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        trustHostCertificate(echo.getLocalPort());
        POSListenerEvent.registerEvent(new POSListenerEvent.Event() {
            @Override public void onStartProcess(String msg) { events.add("start"); }
            @Override public void onFinishProcess(String msg) { events.add("finish:" + msg); }
        });
        cable = PaxGLComm.attachUsbDevice(DeviceLinkSaleTest.usbDevice("/dev/bus/usb/001/002"));
        cs = new CommSetting();
        cs.setType(CommSetting.USB);
        // The proxy flag must be set before init, which starts the listener on the USB link.
        cs.setEnableProxy(true);
        POSLinkAndroid.init(RuntimeEnvironment.getApplication(), cs);
    }

    @After
    public void tearDown() throws IOException {
        POSListenerLauncher.getInstance().stop();
        POSListenerLauncher.getInstance().init(null); // its retry timer may outlive stop(): leave it nothing to start
        POSListenerEvent.unregisterAll();
        PaxGLComm.detachAll();
        // Closing the echo socket ends its thread through the isClosed check.
        echo.close();
        sim.close();
        // The trust-store properties are JVM-wide; clearing them keeps later tests from using this
        // test's temporary store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /** The host is trusted the way the library trusts any host outside its built-in list: the platform trust store. */
    static void trustHostCertificate(int port) throws Exception {
        // The trust-all context is used for this one handshake only, to read the server's
        // certificate.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        Certificate cert;
        try (SSLSocket s = (SSLSocket) trustAll.getSocketFactory().createSocket("127.0.0.1", port)) {
            s.startHandshake();
            // The first peer certificate is the server's own.
            cert = s.getSession().getPeerCertificates()[0];
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore for the single entry.
        ks.load(null, null);
        ks.setCertificateEntry("host", cert);
        File f = File.createTempFile("trust", ".p12");
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { ks.store(out, "changeit".toCharArray()); }
        // From here, default TLS in this JVM trusts the echo host through this store.
        System.setProperty("javax.net.ssl.trustStore", f.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private String terminalSends(String body) throws IOException {
        // Sends body as the terminal over the USB link and returns the POS's reply.
        return sim.proxyExchange(cable.terminalIn(), cable.terminalOut(), body);
    }

    private void awaitFinish(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, for the given number of finish events.
        // It returns without failing on timeout, so the assertions that follow catch a missing
        // event.
        for (int i = 0; i < 100 && events.stream().filter(e -> e.startsWith("finish")).count() < count; i++) Thread.sleep(50);
    }

    /** One listener per process (init starts it once), so the relay, its error path and a sale run in turn. */
    @Test
    public void relaysTerminalTrafficToTheHostAndLetsSalesThrough() throws Exception {
        // P00 asks the POS to connect to the echo server, with 5000 as its last field; the reply
        // must be P01 with 000000 and Connect OK.
        String p01 = terminalSends("P00" + FS + "1.62" + FS + "127.0.0.1" + FS + echo.getLocalPort() + FS + "5000");
        assertTrue(p01, p01.startsWith("P01" + FS) && p01.contains(FS + "000000" + FS + "Connect OK"));
        String p03 = terminalSends("P02" + FS + "1.62" + FS + "68656c6c6f"); // "hello"
        assertTrue(p03, p03.startsWith("P03" + FS) && p03.contains(FS + "000000" + FS + "Send OK"));
        // P04 asks for 5 bytes, the length of the data sent in P02; the echo returns them, so P05
        // ends with the same hex.
        String p05 = terminalSends("P04" + FS + "1.62" + FS + "5" + FS + "5000");
        assertTrue(p05, p05.startsWith("P05" + FS) && p05.endsWith(FS + "68656c6c6f"));
        String p07 = terminalSends("P06" + FS + "1.62");
        assertTrue(p07, p07.startsWith("P07" + FS) && p07.contains(FS + "000000" + FS + "Disconnect OK"));
        // The relay session must be reported as start, then finish with the success message.
        awaitFinish(1);
        assertEquals("start", events.get(0));
        assertEquals("finish:" + Proxy.PROCESS_POS_MESSAGE_SUCCESS, events.get(1));

        int closedPort;
        // Binding a server socket and closing it at once yields a loopback port with no listener,
        // so the connect below is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closedPort = s.getLocalPort(); }
        p01 = terminalSends("P00" + FS + "1.62" + FS + "127.0.0.1" + FS + closedPort + FS + "5000");
        // A refused connect comes back in P01 as 000100 Connect Failed instead of a dropped
        // message.
        assertTrue(p01, p01.startsWith("P01" + FS) && p01.contains(FS + "000100" + FS + "Connect Failed"));
        assertTrue(terminalSends("P06" + FS + "1.62").startsWith("P07" + FS));
        // The failed session must also finish before the sale below starts.
        awaitFinish(2);

        // The simulator now serves the same cable as a terminal answering a sale, checking that
        // the running listener does not block ordinary transactions.
        sim.startCable(cable.terminalIn(), cable.terminalOut());
        AtomicReference<ProcessTransResult> result = new AtomicReference<>();
        PosLink posLink = DeviceLinkSaleTest.sale(cs, result);
        assertEquals(result.get().Msg, ProcessTransResult.ProcessTransResultCode.OK, result.get().Code);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
    }
}
