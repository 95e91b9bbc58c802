package com.pax.poslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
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
        return manage(new ManageRequest().ParseTransType(name));
    }

    private static ManageRequest manage(int transType) {
        ManageRequest request = new ManageRequest();
        request.TransType = transType;
        return request;
    }

    private ManageResponse ask(ManageRequest request) throws Exception {
        PosLink posLink = posLink();
        posLink.ManageRequest = request;
        run(posLink);
        return posLink.ManageResponse;
    }

    private BatchResponse batch(String name, String refNum) throws Exception {
        BatchRequest request = new BatchRequest();
        request.TransType = request.ParseTransType(name);
        request.EDCType = request.ParseEDCType("ALL");
        request.RefNum = refNum;
        PosLink posLink = posLink();
        posLink.BatchRequest = request;
        run(posLink);
        return posLink.BatchResponse;
    }

    private ReportResponse report(int transType, String authCode) throws Exception {
        ReportRequest request = new ReportRequest();
        request.TransType = transType;
        request.EDCType = request.ParseEDCType("ALL");
        request.AuthCode = authCode;
        PosLink posLink = posLink();
        posLink.ReportRequest = request;
        run(posLink);
        return posLink.ReportResponse;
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

        // A14 is a command that no request of the library packs.
        ProcessTransResult unserved = offMainThread(() -> posLink().ProcessTrans(frame("A14\u001c1.62")));
        assertTrue(unserved.Response, unserved.Response.contains("A15\u001c1.62\u001c" + TerminalSimulator.UNKNOWN));
    }

    @Test
    public void manageCommandsReadWhatThePersonAtTheTerminalSupplies() throws Exception {
        assertEquals(TerminalSimulator.INVALID, ask(manage("DOSIGNATURE")).ResultCode); // nothing drawn yet
        terminal.setSignature("0,0^40,12^80,3^~");
        assertEquals("000000", ask(manage("DOSIGNATURE")).ResultCode);
        ManageRequest getSignature = manage("GETSIGNATURE");
        getSignature.SigSavePath = folder.getRoot().getPath();
        ManageResponse signature = ask(getSignature);
        assertEquals("0,0^40,12^80,3^~", new String(Files.readAllBytes(Paths.get(signature.SigFileName)), StandardCharsets.UTF_8));

        terminal.setCard("1", "4000056655665556", "1229");
        ManageRequest swipe = manage("INPUTACCOUNT");
        swipe.MagneticSwipeEntryFlag = "1";
        ManageResponse account = ask(swipe);
        assertEquals("1", account.EntryMode);
        assertEquals("4000056655665556", account.PAN);
        assertEquals("1229", account.ExpiryDate);
        assertEquals("4000056655665556=2912", account.Track2Data);
        ManageRequest keyedOnly = manage("INPUTACCOUNT");
        keyedOnly.ManualEntryFlag = "1";
        assertEquals(TerminalSimulator.INVALID, ask(keyedOnly).ResultCode);

        ManageRequest tokenRequest = manage("TOKENADMINISTRATIVE");
        tokenRequest.TokenCommand = "1";
        ManageResponse token = ask(tokenRequest);
        assertTrue(token.Token, token.Token.startsWith("TK"));
        assertEquals("1", token.TokenSN);
        assertEquals("************5556", token.MaskedPAN);
        tokenRequest.Token = "TK00000000";
        assertEquals(TerminalSimulator.INVALID, ask(tokenRequest).ResultCode);

        assertEquals("0", ask(manage("CARDINSERTDETECTION")).CardInsertStatus); // swiped, not inserted
        terminal.setCard("4", "4000056655665556", "1229");
        assertEquals("1", ask(manage("CARDINSERTDETECTION")).CardInsertStatus);
        assertEquals("000000", ask(manage("REMOVECARD")).ResultCode);
        assertEquals("0", ask(manage("CARDINSERTDETECTION")).CardInsertStatus);

        ManageRequest input = manage("INPUTTEXT");
        input.DefaultValue = "1";
        assertEquals("1", ask(input).Text);
        terminal.setTypedText("Table 12");
        assertEquals("Table 12", ask(input).Text);

        ManageRequest form = manage("SHOWDIALOGFORM");
        form.Label2 = "Take out";
        form.Label3 = "Delivery";
        assertEquals("Take out", ask(form).LabelSelected);

        terminal.setScannedBarcode("QR", "ORDER-77");
        ManageResponse scan = ask(manage(34));
        assertEquals("ORDER-77", scan.BarcodeData);
        assertEquals("QR", scan.BarcodeType);
    }

    @Test
    public void manageCommandsKeepTheTerminalsStateAndRefuseARequestWithoutItsField() throws Exception {
        ManageRequest safParameters = manage("SETSAFPARAMETERS");
        safParameters.SAFMode = "1";
        safParameters.MaxNumber = "50";
        safParameters.DeleteSAFConfirmation = "Y";
        assertEquals("000000", ask(safParameters).ResultCode);
        ManageResponse held = ask(manage(38));
        assertEquals("1", held.SAFMode);
        assertEquals("50", held.MaxNumber);
        assertEquals("Y", held.DeleteSAFConfirmation);

        sales("100");
        ManageRequest reprint = manage("REPRINT");
        reprint.RefNum = "1";
        assertEquals("000000", ask(reprint).ResultCode);
        reprint.RefNum = "9";
        assertEquals(TerminalSimulator.INVALID, ask(reprint).ResultCode);

        terminal.putFile("logo.bmp", new byte[]{1, 2});
        ManageRequest delete = manage("DELETEIMAGE");
        delete.ImageName = "logo.bmp";
        assertEquals("000000", ask(delete).ResultCode);
        assertEquals(TerminalSimulator.INVALID, ask(delete).ResultCode); // gone

        ManageRequest mac = manage("MACCALCULATION");
        mac.InputData = "4000056655665556|1095";
        ManageResponse macResponse = ask(mac);
        assertEquals(TerminalSimulator.mac("4000056655665556|1095"), macResponse.ResultData);
        assertEquals("FFFF0000000000000001", macResponse.KSN);

        ManageResponse.GetPEDInfoResponse keys = ask(manage(42)).GetPEDInfoResponse;
        assertEquals("10", keys.MasterAvailableKeySlotCount);
        assertEquals("9", keys.SessionAvailableKeySlotCount);
        assertEquals("1", keys.TAK.get(0).KeySlot);
        assertEquals("FFFF0000000000000001", keys.DUKPTKey.get(0).KSN);

        ManageRequest show = manage("SHOWMESSAGE");
        show.DisplayMessage = "Welcome";
        ManageRequest vas = manage(35);
        vas.VASMode = "1";
        ManageRequest keyLoad = manage(40);
        keyLoad.DestinationKeyValue = "0123456789ABCDEF";
        for (ManageRequest request : Arrays.asList(show, vas, keyLoad, manage("CLEARMESSAGE"), manage("RESET"), manage("SHOWTHANKYOU"),
                manage("REBOOT"), manage("RESETMSR"), manage("COMPLETECONTACTLESSEMV"), manage("SHOWITEM"))) {
            assertEquals("type " + request.TransType, "000000", ask(request).ResultCode);
        }
        for (ManageRequest request : Arrays.asList(manage("SHOWMESSAGE"), manage(35), manage(40), manage("MACCALCULATION"),
                manage("SETSAFPARAMETERS"), manage("DELETEIMAGE"), manage("REPRINT"))) {
            assertEquals("type " + request.TransType, TerminalSimulator.INVALID, ask(request).ResultCode);
        }
    }

    @Test
    public void increaseKsnReturnsTheKsnMovedOnByOneEachCall() throws Exception {
        assertEquals("FFFF0000000000000002", ask(manage("INCREASEKSN")).KSN);
        assertEquals("FFFF0000000000000003", ask(manage("INCREASEKSN")).KSN);
    }

    @Test
    public void batchCloseTotalsTheApprovedSales() throws Exception {
        sales("100", "250");
        BatchResponse response = batch("BATCHCLOSE", "");
        assertEquals("000000", response.ResultCode);
        assertEquals("2", response.CreditCount);
        assertEquals("350", response.CreditAmount);
        assertEquals("0", response.DebitCount);
        assertEquals("SIMTID01", response.TID);
    }

    @Test
    public void batchCommandsWorkOnTheTransactionsHeld() throws Exception {
        sales("100", "250", "400");
        assertEquals("000000", batch("DELETETRANSACTION", "2").ResultCode);
        assertEquals(TerminalSimulator.INVALID, batch("DELETETRANSACTION", "2").ResultCode); // no longer held
        BatchResponse forced = batch("FORCEBATCHCLOSE", "");
        assertEquals("000000", forced.ResultCode);
        assertEquals("1", forced.BatchNum);
        assertEquals("0", batch("BATCHCLOSE", "").CreditCount); // the forced close took the sales

        sales("70");
        assertEquals("000000", batch("PURGEBATCH", "").ResultCode);
        assertEquals("0", batch("BATCHCLOSE", "").CreditCount);

        terminal.setHostOnline(false);
        sales("300", "45");
        terminal.setHostOnline(true);
        BatchResponse upload = batch("SAFUPLOAD", "");
        assertEquals("2", upload.SAFTotalCount);
        assertEquals("345", upload.SAFTotalAmount);
        assertEquals("2", upload.SAFUploadedCount);
        assertEquals("0", upload.SAFFailedCount);
        assertEquals("345", batch("BATCHCLOSE", "").CreditAmount); // uploaded into the batch

        terminal.setHostOnline(false);
        sales("60");
        assertEquals("1", batch("DELETESAFFILE", "").SAFDeletedCount);
        assertEquals("0", batch("SAFUPLOAD", "").SAFTotalCount);
    }

    @Test
    public void reportsOfRefusedClosedAndStoredTransactions() throws Exception {
        sales("100", "250");
        PosLink refused = posLink();
        refused.PaymentRequest = creditSale("");
        run(refused);
        ReportResponse failed = report(3, "");
        assertEquals("000000", failed.ResultCode);
        assertEquals(TerminalSimulator.INVALID, failed.HostResponse);
        assertEquals("AMOUNT REQUIRED", failed.Message);

        PosLink sale = posLink();
        sale.PaymentRequest = creditSale("75");
        run(sale);
        batch("BATCHCLOSE", "");
        ReportResponse history = report(5, "");
        assertEquals("3", history.CreditCount);
        assertEquals("425", history.CreditAmount);
        assertEquals("1", history.BatchNum);
        String hostLines = report(4, "").ExtData;
        assertTrue(hostLines, hostLines.contains("<Line>CREDIT COUNT=3 AMOUNT=425</Line>"));
        ReportResponse closedRecord = report(7, sale.PaymentResponse.AuthCode);
        assertEquals("75", closedRecord.ApprovedAmount);
        assertEquals(sale.PaymentResponse.RefNum, closedRecord.RefNum);
        assertEquals(TerminalSimulator.INVALID, report(7, "X").ResultCode);

        assertEquals("0", report(6, "").VisaCount);
        terminal.setHostOnline(false);
        sales("300");
        ReportResponse stored = report(6, "");
        assertEquals("1", stored.VisaCount);
        assertEquals("300", stored.VisaAmount);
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
    public void multipleCommandsMatchRepliesPastAResourceUpdateThatIsNotSent() throws Exception {
        MultipleCommandsRequest request = new MultipleCommandsRequest();
        request.requests.addAll(Arrays.asList(manage("UPDATERESOURCE"), creditSale("1095")));
        PosLink posLink = posLink();
        posLink.MultipleCommandsRequest = request;
        run(posLink);

        assertEquals(1, posLink.MultipleCommandsResponse.responses.size());
        assertEquals("1095", ((PaymentResponse) posLink.MultipleCommandsResponse.responses.get(0)).ApprovedAmount);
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
        assertTrue(terminal.received().get(1).startsWith("1\u001c"));
        assertTrue(terminal.received().get(2).startsWith("0\u001c"));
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
