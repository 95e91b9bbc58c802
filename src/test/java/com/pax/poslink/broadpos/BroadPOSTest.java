package com.pax.poslink.broadpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pax.poslink.aidl.PaymentApp;
import com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * In INSTRUMENTATION_TEST looper mode the main looper runs on its own thread, so callbacks posted
 * to it arrive without the test idling the looper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BroadPOSTest {
    /**
     * Thread-safe, because listener callbacks add to it from looper threads while the test thread
     * polls.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // A 10-second wait; returning "timeout" instead of null makes a missing event show up as a
        // readable assertEquals mismatch.
        String e = events.poll(10, TimeUnit.SECONDS);
        return e == null ? "timeout" : e;
    }

    @Test
    public void detectAnyTimeReportsAnInsertedCard() throws Exception {
        POSLinkCommunicationService app = PaymentApp.install("com.pax.us.pay.std.termlink");
        BroadPOSCommunicator communicator = BroadPOSCommunicator.getInstance(RuntimeEnvironment.getApplication());
        communicator.startDetectAnyTime("11", new BroadPOSCommunicator.DetectAnyTimeListener() {
            @Override public void onConnectService() { events.add("connected"); }
            @Override public void onDetectCacheChange(int state) { events.add("cache " + state); }
            @Override public void onFail(int errorCode, String message) { events.add("fail " + errorCode); }
        });
        assertEquals("connected", next());
        String event = null;
        // The card report is repeated because one sent before the detect request is registered
        // produces no event: up to 50 tries of 100 ms, so about 5 seconds.
        for (int i = 0; i < 50 && event == null; i++) { // the detect request follows the connect callback
            app.reportCardCache(BroadPOSCommunicator.DetectAnyTimeListener.STATE_HAS_INSERT_CACHE);
            event = events.poll(100, TimeUnit.MILLISECONDS);
        }
        // The expected string assumes STATE_HAS_INSERT_CACHE is 1, passed through unchanged to
        // onDetectCacheChange.
        assertEquals("cache 1", event);
        communicator.stopDetectAnyTime();
        // After stopDetectAnyTime, the same report must add nothing to the queue.
        app.reportCardCache(BroadPOSCommunicator.DetectAnyTimeListener.STATE_HAS_INSERT_CACHE);
        assertTrue(events.isEmpty());
    }

    @Test
    public void detectAnyTimeWithoutPaymentAppFails() throws Exception {
        // No PaymentApp.install here, so no service resolves and the listener gets onFail instead
        // of onConnectService.
        BroadPOSCommunicator.getInstance(RuntimeEnvironment.getApplication()).startDetectAnyTime("1",
                new BroadPOSCommunicator.DetectAnyTimeListener() {
                    @Override public void onConnectService() { events.add("connected"); }
                    @Override public void onDetectCacheChange(int state) { events.add("cache " + state); }
                    @Override public void onFail(int errorCode, String message) { events.add(errorCode + " " + message); }
                });
        // The error code 109 and the message arrive together, joined by the listener into one
        // string.
        assertEquals("109 ERROR:BROADPOS NOT FOUND", next());
    }

    @Test
    public void listeningServiceBindsThePaymentApp() throws Exception {
        PaymentApp.install("com.pax.us.pay.std.termlink");
        BroadPOSCommunicator communicator = BroadPOSCommunicator.getInstance(RuntimeEnvironment.getApplication());
        BroadPOSCommunicator.StartListenerCallBack callBack = new BroadPOSCommunicator.StartListenerCallBack() {
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFail(String message) { events.add(message); }
        };
        communicator.startListeningService(callBack);
        assertEquals("success", next());
        // A second start while already connected still reports success once; the 1-second poll
        // below confirms no extra callback arrives.
        communicator.startListeningService(callBack); // already connected: one success, no second binding
        assertEquals("success", next());
        assertNull(events.poll(1, TimeUnit.SECONDS));
        // Stopping releases the binding started above.
        communicator.stopListeningService();
    }

    @Test
    public void receiverHelperGetsTheBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BroadPOSReceiverHelper.getInstance(app).setReceiverListener(new BroadPOSReceiverHelper.ReceiverListener() {
            @Override
            public void onReceiverFromBroadPOS(ReceiverResult result) {
                events.add(result.getCode() + " " + result.getMessage());
            }
        });
        // The broadcast carries a "code" extra of 7 and a message extra.
        app.sendBroadcast(new Intent("com.pax.broadcast.poslink").putExtra("code", 7).putExtra("message", "PARAM UPDATED"));
        // The test expects code -1 on the result, while the message is passed through as sent.
        assertEquals("-1 PARAM UPDATED", next());
        // Clearing the listener keeps later broadcasts from reaching this test's queue.
        BroadPOSReceiverHelper.getInstance(app).setReceiverListener(null);
    }
}
