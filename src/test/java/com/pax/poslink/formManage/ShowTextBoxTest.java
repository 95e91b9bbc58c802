/*
 * One test runs a single SHOWTEXTBOX exchange over TCP against TerminalSimulator, with one button
 * offered. It checks the unpacked result code and button number, and the raw request text the
 * simulator received. The try-with-resources block closes the simulator even when an assertion
 * fails.
 */
package com.pax.poslink.formManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import terminal.TerminalSimulator;

/** SHOWTEXTBOX as a caller runs it: the request packed into a PosLink, ProcessTrans(), the manage response unpacked. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ShowTextBoxTest {
    @Test
    public void textBoxWithAButtonIsAnswered() throws Exception {
        try (TerminalSimulator terminal = new TerminalSimulator()) {
            CommSetting tcp = new CommSetting();
            tcp.setType(CommSetting.TCP);
            tcp.setDestIP("127.0.0.1");
            // startTcp returns the port the simulator listens on, which CommSetting takes as a
            // string.
            tcp.setDestPort(String.valueOf(terminal.startTcp()));
            tcp.setTimeOut("20000");
            ShowTextBoxRequest request = new ShowTextBoxRequest();
            request.setTitle("Hello");
            request.setText("Press a key");
            request.setButton1("OK");
            PosLink posLink = new PosLink(RuntimeEnvironment.getApplication());
            posLink.SetCommSetting(tcp);
            posLink.ManageRequest = request.pack();
            ShowTextBoxResponse response = new ShowTextBoxResponse();
            // The ProcessTrans outcome is attached to the response before unpack reads
            // ManageResponse.
            response.setProcessTransResult(posLink.ProcessTrans());
            response.unpack(posLink.ManageResponse);
            assertEquals("000000", response.getResultCode());
            assertEquals("1", response.getButtonNum()); // the one button offered
            // In the request the terminal saw, the fields follow the command code A56 and are
            // separated by the 0x1C character, in the order "1.62", title, text, button1.
            assertTrue(terminal.received().get(0).startsWith("A56\u001c1.62\u001cHello\u001cPress a key\u001cOK"));
        }
    }
}
