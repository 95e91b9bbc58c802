package com.pax.poslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import terminal.TerminalSimulator;

/** Each request kind other than payment, run as a caller runs it: request slot, ProcessTrans() off the main thread, response slot. */
@RunWith(RobolectricTestRunner.class)
public class RequestKindsTest {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TerminalSimulator terminal;
    private int port;

    @Before
    public void setUp() throws Exception {
        terminal = new TerminalSimulator();
        port = terminal.startTcp();
    }

    @After
    public void tearDown() {
        terminal.close();
        executor.shutdownNow();
    }

    private PosLink posLink() {
        PosLink posLink = new PosLink();
        CommSetting cs = new CommSetting();
        cs.setType(CommSetting.TCP);
        cs.setDestIP("127.0.0.1");
        cs.setDestPort(String.valueOf(port));
        cs.setTimeOut("20000");
        posLink.SetCommSetting(cs);
        return posLink;
    }

    private <T> T offMainThread(Callable<T> call) throws Exception {
        return executor.submit(call).get();
    }

    private ProcessTransResult run(PosLink posLink) throws Exception {
        ProcessTransResult result = offMainThread(posLink::ProcessTrans);
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        return result;
    }

    private static PaymentRequest creditSale(String amount) {
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = amount;
        request.ECRRefNum = "1";
        return request;
    }

    private void sales(String... amounts) throws Exception {
        for (String amount : amounts) {
            PosLink posLink = posLink();
            posLink.PaymentRequest = creditSale(amount);
            run(posLink);
            assertEquals("000000", posLink.PaymentResponse.ResultCode);
        }
    }

    private static ManageRequest manage(String name) {
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType(name);
        return request;
    }

    private static String frame(String body) {
        return new String(TerminalSimulator.frame(body), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void manageSetVarThenGetVarReadsTheValuesBackAndAnUnservedCommandGetsTheTerminalsError() throws Exception {
        PosLink posLink = posLink();
        ManageRequest set = manage("SETVAR");
        set.VarName = "tipPercent";
        set.VarValue = "15";
        set.VarName1 = "currency";
        set.VarValue1 = "USD";
        posLink.ManageRequest = set;
        run(posLink);
        assertEquals("000000", posLink.ManageResponse.ResultCode);

        posLink = posLink();
        ManageRequest get = manage("GETVAR");
        get.VarName = "tipPercent";
        get.VarName1 = "currency";
        posLink.ManageRequest = get;
        run(posLink);
        assertEquals("000000", posLink.ManageResponse.ResultCode);
        assertEquals("15", posLink.ManageResponse.VarValue);
        assertEquals("USD", posLink.ManageResponse.VarValue1);

        posLink = posLink();
        posLink.ManageRequest = manage("SHOWMESSAGE");
        run(posLink);
        assertEquals(TerminalSimulator.UNKNOWN, posLink.ManageResponse.ResultCode);
    }

    @Test
    public void batchCloseTotalsTheApprovedSales() throws Exception {
        sales("100", "250");
        PosLink posLink = posLink();
        BatchRequest request = new BatchRequest();
        request.TransType = request.ParseTransType("BATCHCLOSE");
        request.EDCType = request.ParseEDCType("ALL");
        posLink.BatchRequest = request;
        run(posLink);
        BatchResponse response = posLink.BatchResponse;
        assertEquals("000000", response.ResultCode);
        assertEquals("2", response.CreditCount);
        assertEquals("350", response.CreditAmount);
        assertEquals("0", response.DebitCount);
        assertEquals("SIMTID01", response.TID);
    }

    @Test
    public void localTotalReportCountsTheSales() throws Exception {
        sales("100", "250");
        PosLink posLink = posLink();
        ReportRequest request = new ReportRequest();
        request.TransType = request.ParseTransType("LOCALTOTALREPORT");
        request.EDCType = request.ParseEDCType("CREDIT");
        posLink.ReportRequest = request;
        run(posLink);
        ReportResponse response = posLink.ReportResponse;
        assertEquals("000000", response.ResultCode);
        assertEquals("CREDIT", response.EDCType);
        assertEquals("2", response.CreditCount);
        assertEquals("350", response.CreditAmount);
    }

    @Test
    public void customFormSetVarListThenGetVarList() throws Exception {
        PosLink posLink = posLink();
        CustomFormRequest set = new CustomFormRequest();
        set.TransType = "SET VAR LIST";
        set.VarList = "table=12";
        posLink.CustomFormRequest = set;
        run(posLink);
        assertEquals("000000", posLink.CustomFormResponse.ResultCode);

        posLink = posLink();
        CustomFormRequest get = new CustomFormRequest();
        get.TransType = "GET VAR LIST";
        get.VarNameList = "table";
        posLink.CustomFormRequest = get;
        run(posLink);
        assertEquals("table=12", posLink.CustomFormResponse.VarList);
    }

    @Test
    public void multipleCommandsGetOneResponsePerSubRequest() throws Exception {
        ManageRequest set = manage("SETVAR");
        set.VarName = "header";
        set.VarValue = "WELCOME";
        ManageRequest get = manage("GETVAR");
        get.VarName = "header";
        PayloadRequest payload = new PayloadRequest();
        payload.Payload = "{\"ping\":1}";
        MultipleCommandsRequest request = new MultipleCommandsRequest();
        request.requests.addAll(Arrays.asList(set, get, payload));
        PosLink posLink = posLink();
        posLink.MultipleCommandsRequest = request;
        run(posLink);

        MultipleCommandsResponse response = posLink.MultipleCommandsResponse;
        assertEquals("000000", response.ResultCode);
        assertEquals(3, response.responses.size());
        assertEquals("000000", ((ManageResponse) response.responses.get(0)).ResultCode);
        assertEquals("WELCOME", ((ManageResponse) response.responses.get(1)).VarValue);
        assertEquals("{\"ping\":1}", ((PayloadResponse) response.responses.get(2)).Payload);
    }

    @Test
    public void multipleCommandsLongerThanOnePacketAreSplitAndJoinedAgain() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 800; i++) text.append("line").append(i % 10);
        PayloadRequest payload = new PayloadRequest();
        payload.Payload = text.toString();
        MultipleCommandsRequest request = new MultipleCommandsRequest();
        request.requests.add(payload);
        PosLink posLink = posLink();
        posLink.MultipleCommandsRequest = request;
        run(posLink);
        assertTrue(terminal.received().get(0).startsWith("1\u001cM00\u001c1.62\u001c"));
        assertTrue(terminal.received().get(1).startsWith("0\u001c"));
        assertEquals(text.toString(), ((PayloadResponse) posLink.MultipleCommandsResponse.responses.get(0)).Payload);
    }

    @Test
    public void payloadComesBackDecoded() throws Exception {
        PosLink posLink = posLink();
        PayloadRequest request = new PayloadRequest();
        request.Payload = "<order id=\"7\"/>";
        posLink.PayloadRequest = request;
        run(posLink);
        assertEquals("000000", posLink.PayloadResponse.ResultCode);
        assertEquals("<order id=\"7\"/>", posLink.PayloadResponse.Payload);
    }

    @Test
    public void rawFramesAreSentAsIsAndTheRepliesReturnedRaw() throws Exception {
        String init = frame("A00\u001c1.62");
        String payload = frame("X00\u001c1.62\u001cYWJj");
        PosLink posLink = posLink();
        ProcessTransResult one = offMainThread(() -> posLink.ProcessTrans(init));
        assertEquals(one.Msg, ProcessTransResultCode.OK, one.Code);
        assertTrue(one.Response, one.Response.contains("A01\u001c1.62\u001c000000"));

        ProcessTransResult two = offMainThread(() -> posLink.ProcessTrans(Arrays.asList(init, payload)));
        assertEquals(two.Msg, ProcessTransResultCode.OK, two.Code);
        assertEquals(2, two.Responses.size());
        assertTrue(two.Responses.get(1), two.Responses.get(1).contains("X01\u001c1.62\u001c000000\u001cOK\u001cYWJj"));
        assertEquals(Arrays.asList("A00\u001c1.62", "A00\u001c1.62", "X00\u001c1.62\u001cYWJj"), terminal.received());
    }

    @Test
    public void statusReportsReachTheListenerAndGetReportedStatus() throws Exception {
        terminal.setStatusReports(1, 7);
        List<Integer> reported = new ArrayList<>();
        PosLink posLink = posLink();
        posLink.setReportStatusListener(reported::add);
        posLink.PaymentRequest = creditSale("500");
        run(posLink);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals(Arrays.asList(1, 7), reported);
        assertEquals(7, posLink.GetReportedStatus());
    }

    @Test
    public void cancelFromAnotherThreadSendsTheBlankCancelFrameAndTheSaleEndsAsTheTerminalAnswers() throws Exception {
        terminal.setReplyDelayMs(2000);
        PosLink posLink = posLink();
        posLink.PaymentRequest = creditSale("900");
        Callable<ProcessTransResult> call = posLink::ProcessTrans;
        Future<ProcessTransResult> sale = executor.submit(call);
        Thread.sleep(500);
        posLink.CancelTrans();
        ProcessTransResult result = sale.get();
        // The cancel frame's text is blank in the code, so only its LRC (a 0x00 byte) goes out; the terminal reads no
        // cancel in it and answers the sale.
        assertEquals("\u0000", terminal.received().get(1));
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("900", posLink.PaymentResponse.ApprovedAmount);
    }

    @Test
    public void manageRequestWithoutTransTypeIsRefusedByThePacker() throws Exception {
        PosLink posLink = posLink();
        posLink.ManageRequest = new ManageRequest();
        ProcessTransResult result = offMainThread(posLink::ProcessTrans);
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("PACK ERROR : TRANS TYPE NOT SET", result.Msg);
        assertArrayEquals(new String[0], terminal.received().toArray());
    }
}
