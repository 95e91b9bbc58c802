/*
 * Runs payment requests through PosLink over TCP against a TerminalSimulator listening on
 * loopback, and checks three things: the ProcessTransResult, the parsed PaymentResponse, and the
 * raw frames the simulator recorded. Each test starts the simulator's TCP listener and builds a
 * link for that port with posLink. It then runs ProcessTrans on a separate single-thread executor
 * and reads link.PaymentResponse and terminal.received(). tearDown closes the simulator after
 * every test.
 */
package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import terminal.TerminalSimulator;

/** A card sale over TCP against the terminal stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TcpSaleTest {
    /**
     * JUnit 4 makes a new instance of the test class for each test method, so every test gets its
     * own simulator, and no recorded frames or balances carry over.
     */
    private final TerminalSimulator terminal = new TerminalSimulator();

    @After
    public void tearDown() {
        terminal.close();
    }

    /** ProcessTrans off the main thread, as callers run it. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // The executor is created per call and shut down in the finally block, so its thread does
        // not outlive the call even when get() throws. get() blocks until ProcessTrans returns and
        // rethrows any failure wrapped in an ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * No ECRRefNum is set here. The tender type is parsed from its name, and an unknown name such
     * as BITCOIN is refused later, when the request is packed.
     */
    private static PosLink posLink(int port, String tenderType, String amount) {
        PosLink link = new PosLink();
        CommSetting cs = new CommSetting();
        cs.setType("TCP");
        cs.setDestIP("127.0.0.1");
        cs.setDestPort(String.valueOf(port));
        cs.setTimeOut("30000");
        link.SetCommSetting(cs);
        PaymentRequest r = new PaymentRequest();
        r.TenderType = r.ParseTenderType(tenderType);
        r.TransType = r.ParseTransType("SALE");
        r.Amount = amount;
        link.PaymentRequest = r;
        return link;
    }

    @Test
    public void creditSale() throws Exception {
        // startTcp returns the port the simulator listens on, which is then passed into the link's
        // CommSetting.
        PosLink link = posLink(terminal.startTcp(), "CREDIT", "1095");
        ProcessTransResult res = offMainThread(link::ProcessTrans);

        // The result message is used as the assertion text, so a failed transport shows its
        // reason.
        assertEquals(res.Msg, ProcessTransResult.ProcessTransResultCode.OK, res.Code);
        PaymentResponse response = link.PaymentResponse;
        assertEquals("000000", response.ResultCode);
        assertEquals("APPROVED", response.ResultTxt);
        assertEquals("1095", response.ApprovedAmount);
        assertEquals("1", response.RefNum);
        assertEquals(6, response.AuthCode.length());
        assertTrue(response.HostCode, response.HostCode.startsWith("HR"));
        assertEquals("VISA", response.CardType);
        assertTrue(response.ExtData, response.ExtData.contains("<BatchNum>1</BatchNum>"));
        // The first recorded frame starts with command T00 and version 1.54, followed by 01 and
        // then the amount 1095, with the fields separated by FS (0x1c).
        assertTrue(terminal.received().get(0).startsWith("T00\u001c1.54\u001c01\u001c1095"));
    }

    @Test
    public void commercialLineItemKeepsItsFieldsApart() throws Exception {
        PosLink link = posLink(terminal.startTcp(), "CREDIT", "1000");
        PaymentRequest.CommercialCard.LineItemDetail item = new PaymentRequest.CommercialCard.LineItemDetail();
        item.ItemSequenceNumber = "1";
        item.ProductCode = "SKU7";
        item.ItemDescription = "Widget";
        item.ItemQuantity = "2";
        item.ItemUnitPrice = "500";
        link.PaymentRequest.CommercialCard.LineItemDetails.add(item);
        offMainThread(link::ProcessTrans);

        // Line item fields are joined by RS (0x1e) at fixed positions. Unset fields, such as the
        // one between SKU7 and Widget and the one between quantity 2 and price 500, stay as empty
        // slots instead of shifting the later values.
        assertTrue(terminal.received().get(0).contains("1\u001eSKU7\u001e\u001eWidget\u001e2\u001e\u001e500\u001e"));
    }

    @Test
    public void saleWithoutAmountGetsTheTerminalsError() throws Exception {
        PosLink link = posLink(terminal.startTcp(), "CREDIT", "");
        ProcessTransResult res = offMainThread(link::ProcessTrans);

        // The transport succeeded, so Code is OK; the terminal's refusal arrives only as
        // ResultCode 100003 with an empty approved amount.
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, res.Code);
        assertEquals("100003", link.PaymentResponse.ResultCode);
        assertEquals("AMOUNT REQUIRED", link.PaymentResponse.ResultTxt);
        assertEquals("", link.PaymentResponse.ApprovedAmount);
    }

    @Test
    public void giftInquiryWithoutAmountReportsTheAccountsBalance() throws Exception {
        int port = terminal.startTcp();
        // The account is activated with 5000, charged 1200, then queried with no amount. Each step
        // uses a new link to the same port and the same account in ExtData, so the simulator keeps
        // the balance: 5000 - 1200 = 3800.
        String[][] steps = {{"ACTIVATE", "5000"}, {"SALE", "1200"}, {"INQUIRY", ""}};
        PosLink link = null;
        for (String[] step : steps) {
            link = posLink(port, "GIFT", step[1]);
            link.PaymentRequest.TransType = link.PaymentRequest.ParseTransType(step[0]);
            link.PaymentRequest.ExtData = "<Account>6035710000001234</Account>";
            ProcessTransResult res = offMainThread(link::ProcessTrans);
            assertEquals(res.Msg, ProcessTransResult.ProcessTransResultCode.OK, res.Code);
            assertEquals(step[0], "000000", link.PaymentResponse.ResultCode);
        }
        assertEquals("3800", link.PaymentResponse.RemainingBalance);
    }

    @Test
    public void unknownTenderTypeIsAPackError() throws Exception {
        PosLink link = posLink(terminal.startTcp(), "BITCOIN", "1095");
        ProcessTransResult res = offMainThread(link::ProcessTrans);

        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, res.Code);
        assertEquals("PACK ERROR : TENDER TYPE NOT SET", res.Msg);
        // Packing fails before any connection is made, so no PaymentResponse is created and the
        // simulator records no frame.
        assertNull(link.PaymentResponse);
        assertTrue(terminal.received().isEmpty());
    }

    @Test
    public void wrongPortIsAConnectError() throws Exception {
        int closedPort;
        // Binding port 0 picks a free ephemeral port on loopback, and try-with-resources closes it
        // at once, so the link targets a port with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        PosLink link = posLink(closedPort, "CREDIT", "1095");
        ProcessTransResult res = offMainThread(link::ProcessTrans);

        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, res.Code);
        assertEquals(ProcessTransResult.CONNECT_ERROR, res.Msg);
        assertNull(link.PaymentResponse);
    }
}
