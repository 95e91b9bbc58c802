/*
 * Runs a credit sale of 1234 through PosLink.ProcessTrans over SSL, HTTP and HTTPS against
 * TerminalSimulator on loopback. It then covers three side paths: SSL to a port with no listener,
 * HTTP status reports reaching the report listener, and an HTTP reply whose status is not 200.
 * posLink builds the request and run executes it on a worker thread. assertApprovedSale checks
 * both the parsed response and the first message the simulator received.
 */
package com.pax.poslink.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import terminal.TerminalSimulator;

/** A credit sale over the SSL, HTTP and HTTPS comm types against the terminal stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SslHttpSaleTest {
    private final TerminalSimulator sim = new TerminalSimulator();

    @After
    public void tearDown() {
        sim.close();
    }

    /**
     * Each call builds a fresh PosLink with a 20000 ms timeout and a CREDIT SALE request for 1234,
     * so no request state is shared between tests.
     */
    private static PosLink posLink(String type, int port) {
        PosLink posLink = new PosLink();
        CommSetting cs = new CommSetting();
        cs.setType(type);
        cs.setDestIP("127.0.0.1");
        cs.setDestPort(String.valueOf(port));
        cs.setTimeOut("20000");
        posLink.SetCommSetting(cs);
        PaymentRequest req = new PaymentRequest();
        req.TenderType = req.ParseTenderType("CREDIT");
        req.TransType = req.ParseTransType("SALE");
        req.Amount = "1234";
        posLink.PaymentRequest = req;
        return posLink;
    }

    /** ProcessTrans off the main thread, as callers run it. */
    private static ProcessTransResult run(PosLink posLink) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The cast selects submit(Callable), so get() returns the ProcessTransResult instead
            // of null.
            return executor.submit((Callable<ProcessTransResult>) posLink::ProcessTrans).get();
        } finally {
            executor.shutdown();
        }
    }

    private void assertApprovedSale(String type, int port) throws Exception {
        PosLink posLink = posLink(type, port);
        ProcessTransResult r = run(posLink);
        assertEquals(r.Msg, ProcessTransResult.ProcessTransResultCode.OK, r.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        assertEquals("APPROVED", posLink.PaymentResponse.ResultTxt);
        // The first received message is checked up to the amount: T00, 1.54, 01 and 1234,
        // separated by the 0x1C field separator.
        assertTrue(sim.received().get(0).startsWith("T00\u001c1.54\u001c01\u001c1234"));
    }

    @Test
    public void saleOverSsl() throws Exception {
        // The TLS listener uses a self-signed context, and an approved sale shows the SSL comm
        // type completed its exchange with it.
        assertApprovedSale(CommSetting.SSL, sim.startTls(TerminalSimulator.selfSignedContext()));
    }

    @Test
    public void saleOverHttp() throws Exception {
        assertApprovedSale(CommSetting.HTTP, sim.startHttp());
    }

    @Test
    public void saleOverHttps() throws Exception {
        assertApprovedSale(CommSetting.HTTPS, sim.startHttps(TerminalSimulator.selfSignedContext()));
    }

    @Test
    public void sslWithoutServerIsConnectError() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a loopback port with nothing listening
        // on it, so the SSL connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        ProcessTransResult r = run(posLink(CommSetting.SSL, port));
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, r.Code);
        assertEquals(ProcessTransResult.CONNECT_ERROR, r.Msg);
    }

    @Test
    public void httpStatusReportsReachTheListener() throws Exception {
        // The simulator is told to send two status reports before its reply, so the listener
        // should be called twice.
        sim.setStatusReports(1, 2);
        PosLink posLink = posLink(CommSetting.HTTP, sim.startHttp());
        // The listener is called on the executor thread while the test reads the list here, so a
        // concurrent list is used that both threads can share.
        List<Integer> seen = new CopyOnWriteArrayList<>();
        posLink.setReportStatusListener(seen::add);
        ProcessTransResult r = run(posLink);
        assertEquals(r.Msg, ProcessTransResult.ProcessTransResultCode.OK, r.Code);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        assertEquals(2, seen.size());
    }

    /** The HTTP reply is taken only with status 200, even when its body holds a frame (the code reports a receive error). */
    @Test
    public void httpStatusOtherThan200IsRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-shot peer accepts a single connection and reads the request once without
            // parsing it. It answers with status 500 followed by a correctly framed reply.
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 500 Internal Server Error\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.write(TerminalSimulator.frame("0\u001cT01\u001c1.62\u001c000000\u001cOK"));
                    out.flush();
                    // The pause keeps the socket open long enough for the client to read the whole
                    // reply before the connection closes.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            peer.start();
            ProcessTransResult r = run(posLink(CommSetting.HTTP, server.getLocalPort()));
            assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, r.Code);
            assertEquals("POSLINK COMMUNICATION ERROR: RECV DATA ERROR", r.Msg);
        }
    }
}
