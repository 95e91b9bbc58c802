/*
 * Runs PosLink over the AIDL comm type inside Robolectric, against payment apps that
 * PaymentApp.install registers by package name. Each install returns a POSLinkCommunicationService
 * whose terminal() records the frames it was sent. The tests cover a sale, a file upload split
 * into chunks, the messenger bind, and how the target app is chosen: none installed, two
 * non-termlink apps, and DebugMode steering requests to termlink. DebugMode is static state, so
 * tearDown switches it off after every test. In Robolectric's instrumentation-test looper mode the
 * test body runs on its own thread, apart from the main looper, so ProcessTrans is called directly
 * instead of through an executor.
 */
package com.pax.poslink.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.DebugMode;
import com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AidlTransactionTest {
    /**
     * Replaced by every aidlLink call; the tests read the responses from the link the latest call
     * built.
     */
    private PosLink posLink;

    private void aidlLink() {
        // PosLink is given the Robolectric application as its Context.
        posLink = new PosLink(RuntimeEnvironment.getApplication());
        CommSetting cs = new CommSetting();
        cs.setType(CommSetting.AIDL);
        cs.setTimeOut("20000");
        posLink.SetCommSetting(cs);
    }

    /**
     * The result is returned without any check, so the error-path tests can assert on Code and Msg
     * themselves.
     */
    private ProcessTransResult sale(String amount) {
        aidlLink();
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = amount;
        request.ECRRefNum = "1";
        posLink.PaymentRequest = request;
        return posLink.ProcessTrans();
    }

    @After
    public void tearDown() {
        DebugMode.setEnabled(false);
    }

    @Test
    public void saleOverAidlComesBackFromThePaymentApp() throws Exception {
        POSLinkCommunicationService app = PaymentApp.install("com.pax.us.pay.std.termlink");
        ProcessTransResult result = sale("1234");
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        assertTrue(app.terminal().received().get(0).startsWith("T00"));
    }

    @Test
    public void fileUploadOverAidlReachesThePaymentAppWhole() throws Exception {
        POSLinkCommunicationService app = PaymentApp.install("com.pax.us.pay.std.termlink");
        byte[] data = new byte[7000]; // three chunks of at most 3000 bytes
        // The fixed seed makes the bytes the same on every run; assertArrayEquals then shows the
        // chunks were joined whole and in order.
        new Random(7).nextBytes(data);
        File file = File.createTempFile("res", ".bin");
        Files.write(file.toPath(), data);
        aidlLink();
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("UPDATERESOURCE");
        request.FilePath = file.getPath();
        posLink.ManageRequest = request;
        ProcessTransResult result = posLink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.ManageResponse.ResultCode);
        assertArrayEquals(data, app.terminal().uploadedFile());
    }

    @Test
    public void messengerConnectWaitsForTheBind() throws Exception {
        PaymentApp.install("com.pax.us.pay.std.termlink");
        MessengerConnection messenger = MessengerConnection.getInstance(RuntimeEnvironment.getApplication());
        // Disconnecting first makes connect start from an unbound state, even if the instance
        // returned by getInstance is already connected.
        messenger.disconnect();
        // connect waits up to 5000 for the bind to finish and reports "SUCC" once it does.
        assertEquals("SUCC", messenger.connect("com.pax.us.pay.std.termlink", 5000));
        messenger.disconnect();
    }

    @Test
    public void noPaymentAppGivesBroadposNotFound() {
        ProcessTransResult result = sale("100");
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("ERROR:BROADPOS NOT FOUND", result.Msg);
    }

    @Test
    public void twoPaymentAppsGiveTheMultipleAppsError() throws Exception {
        PaymentApp.install("com.pax.us.pay.std.transit");
        PaymentApp.install("com.pax.us.pay.std.vantiv");
        // transit plus vantiv is refused as multiple apps, while termlink plus transit in the next
        // test is not, so termlink alone does not count toward this error.
        ProcessTransResult result = sale("100");
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("ERROR:MULTIPLE BROADPOS NOT ALLOWED", result.Msg);
    }

    @Test
    public void debugModeDecidesBetweenTermlinkAndAnotherApp() throws Exception {
        POSLinkCommunicationService termlink = PaymentApp.install("com.pax.us.pay.std.termlink");
        POSLinkCommunicationService transit = PaymentApp.install("com.pax.us.pay.std.transit");
        // With debug mode off, the sale goes to transit, and termlink receives nothing.
        sale("100");
        assertEquals(1, transit.terminal().received().size());
        assertEquals(0, termlink.terminal().received().size());
        DebugMode.setEnabled(true);
        // After DebugMode is enabled, the next sale reaches termlink instead.
        sale("200");
        assertEquals(1, termlink.terminal().received().size());
    }
}
