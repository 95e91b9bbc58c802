package com.pax.poslink.fullIntegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.PaymentApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The interactive commands over AIDL against the payment-app stand-in, steps answered by the caller. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InteractiveAidlTest {
    /**
     * An AIDL setting needs no address, only the type and a timeout.
     */
    private final CommSetting aidl = new CommSetting();
    /**
     * Synchronized, because step callbacks append from service threads while the test reads
     * toString() at the end.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();
    /**
     * Volatile, so the response stored on the callback thread is seen by the test thread after
     * result() returns.
     */
    private volatile Object lastResponse;

    /**
     * Shared by every handle… call, so each answered step appends "done", or "fail" with its code,
     * right after the step's own entry.
     */
    private final FullIntegrationBase.CurrentStepCallback stepDone = new FullIntegrationBase.CurrentStepCallback() {
        @Override public void onSuccess() { steps.add("done"); }
        @Override public void onFail(String code, String msg) { steps.add("fail " + code); }
    };

    @Before
    public void setUp() throws Exception {
        PaymentApp.install("com.pax.us.pay.std.termlink");
        aidl.setType(CommSetting.AIDL);
        aidl.setTimeOut("20000");
    }

    /**
     * Callers fix T with a type witness such as this.<InputAccount.InputAccountResponse>, so one
     * helper serves every response type.
     */
    private <T extends com.pax.poslink.base.BaseResponse<?>> BasePOSLinkCallback<T> onFinish() {
        return new BasePOSLinkCallback<T>() {
            @Override
            public void onFinish(T response) {
                lastResponse = response;
                // Records the transport code with the terminal result code, for example "OK
                // 000000".
                finished.add(response.getProcessTransResult().Code + " " + response.getResultCode());
            }
        };
    }

    private String result() throws InterruptedException {
        // Waits up to 20 seconds; returning "timeout" makes a missing finish a readable assertion
        // failure.
        String r = finished.poll(20, TimeUnit.SECONDS);
        return r == null ? "timeout" : r;
    }

    /**
     * No-op handlers for every step, so each test overrides only the steps it expects to answer.
     */
    private abstract static class AccountCallback implements InputAccount.InputAccountCallback {
        @Override public void onEnterExpiryDate() {}
        @Override public void onEnterZip() {}
        @Override public void onEnterCVV() {}
        @Override public void onSelectEMVApp(List<String> apps) {}
        @Override public void onProcessing(String state, String errMsg) {}
        @Override public void onWarnRemoveCard() {}
    }

    /**
     * Manual entry with a CVV prompt; the test below expects a card-number step followed by a CVV
     * step.
     */
    private InputAccount.InputAccountRequest manualEntryWithCvv() {
        InputAccount.InputAccountRequest request = new InputAccount.InputAccountRequest();
        request.setManualEntryFlag("1");
        request.setCVVPrompt("1");
        return request;
    }

    @Test
    public void inputAccountWalksCardNumberAndCvv() throws Exception {
        InputAccount.inputAccountWithEMV(RuntimeEnvironment.getApplication(), manualEntryWithCvv(), aidl,
                this.<InputAccount.InputAccountResponse>onFinish(), new AccountCallback() {
                    @Override public void onInputAccountStart() {
                        steps.add("account");
                        // The step is answered from inside its own callback; stepDone then adds
                        // "done" before the CVV step starts.
                        InputAccount.getInstance().handleInputCardNum("4111111111111111", stepDone);
                    }
                    @Override public void onEnterCVV() {
                        steps.add("cvv");
                        InputAccount.getInstance().handleInputCVV("123", stepDone);
                    }
                });
        assertEquals("OK 000000", result());
        assertEquals("[account, done, cvv, done]", steps.toString());
    }

    @Test
    public void abortEndsInputAccount() throws Exception {
        InputAccount.inputAccountWithEMV(RuntimeEnvironment.getApplication(), manualEntryWithCvv(), aidl,
                this.<InputAccount.InputAccountResponse>onFinish(), new AccountCallback() {
                    @Override public void onInputAccountStart() {
                        // abort() is called in place of answering the step, and returns true;
                        // nothing further is recorded.
                        steps.add("abort " + InputAccount.getInstance().abort());
                    }
                });
        // The abort still finishes through onFinish with transport OK, but with result code
        // 100002.
        assertEquals("OK 100002", result());
        assertEquals("[abort true]", steps.toString());
    }

    @Test
    public void getPinBlockReportsThePinSteps() throws Exception {
        GetPINBlock.GetPINBlockRequest request = new GetPINBlock.GetPINBlockRequest();
        request.setAccountNumber("4111111111111111");
        GetPINBlock.getPinBlock(RuntimeEnvironment.getApplication(), request, aidl,
                this.<GetPINBlock.GetPINBlockResponse>onFinish(), new GetPINBlock.GetPINBlockCallback() {
                    @Override public void onEnterPinStart() {
                        steps.add("pin");
                        GetPINBlock.getInstance().handleInputPinStart(new GetPINBlock.EnterPinCallBack() {
                            @Override public void onAddedPinCharacter() { steps.add("*"); }
                            @Override public void onClearPin() { steps.add("clear"); }
                        }, stepDone);
                    }
                });
        assertEquals("OK 000000", result());
        assertEquals("[pin, *, *, *, *, done]", steps.toString());
        // format-0 block of the PIN 1234 that the payment-app stand-in types, for the account asked for
        assertEquals("041225EEEEEEEEEE", ((GetPINBlock.GetPINBlockResponse) lastResponse).getPinBlock());
    }

    @Test
    public void authorizeCardReportsThePinEntry() throws Exception {
        AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        // AuthorizeCard walks the same PIN-entry steps as GetPINBlock, with four reported
        // characters and then done.
        request.setAmount("1000");
        AuthorizeCard.authorize(RuntimeEnvironment.getApplication(), request, aidl,
                this.<AuthorizeCard.AuthorizeResponse>onFinish(), new AuthorizeCard.AuthorizeCallback() {
                    @Override public void onEnterPinStart() {
                        steps.add("pin");
                        AuthorizeCard.getInstance().handleInputPinStart(new AuthorizeCard.EnterPinCallBack() {
                            @Override public void onAddedPinCharacter() { steps.add("*"); }
                            @Override public void onClearPin() { steps.add("clear"); }
                        }, stepDone);
                    }
                });
        assertEquals("OK 000000", result());
        assertEquals("[pin, *, *, *, *, done]", steps.toString());
    }

    @Test
    public void removeCardWaitsForTheCardToBeRemoved() throws Exception {
        RemoveCard.removeCard(RuntimeEnvironment.getApplication(), new RemoveCard.RemoveCardRequest(), aidl,
                this.<RemoveCard.RemoveCardResponse>onFinish(), new RemoveCard.RemoveCardCallback() {
                    @Override public void onWarnRemoveCard() {
                        steps.add("remove");
                        // Acknowledging the warning lets the command finish; "done" follows
                        // "remove" in the steps.
                        RemoveCard.getInstance().handleWarnRemoveCard(stepDone);
                    }
                });
        assertEquals("OK 000000", result());
        assertEquals("[remove, done]", steps.toString());
    }
}
