/*
 * Tests the one-shot full-integration commands over TCP against TerminalSimulator. Each command is
 * a static call that takes the context, a request, and the shared TCP CommSetting, and returns its
 * response directly. setUp starts a fresh simulator and points the setting at its port, and
 * tearDown closes it. Tests that chain commands depend on the simulator keeping state, such as
 * variables, files, and EMV tags, across connections within one test.
 */
package com.pax.poslink.fullIntegration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pax.poslink.CommSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import terminal.TerminalSimulator;

/** The one-shot full-integration commands over TCP against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FullIntegrationTcpTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own simulator and
     * settings.
     */
    private final TerminalSimulator terminal = new TerminalSimulator();
    private final Context context = RuntimeEnvironment.getApplication();
    private final CommSetting tcp = new CommSetting();

    @Before
    public void setUp() throws Exception {
        tcp.setType(CommSetting.TCP);
        tcp.setDestIP("127.0.0.1");
        tcp.setDestPort(String.valueOf(terminal.startTcp()));
        tcp.setTimeOut("20000");
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    private String lastCommand() {
        // The first three characters of the last message the simulator received are the command
        // code, for example "A18".
        return terminal.received().get(terminal.received().size() - 1).substring(0, 3);
    }

    @Test
    public void initReturnsTheTerminalInformation() {
        Init.InitResponse response = Init.init(context, tcp);
        assertEquals("000000", response.getResultCode());
        // These are the fixed values the simulator reports for Init.
        assertEquals("SIM0004242", response.getSn());
        assertEquals("SIMTERM", response.getModelName());
    }

    @Test
    public void variableSetThenGet() {
        Variable.SetVariableRequest set = new Variable.SetVariableRequest();
        set.setVariableName("tipRequest");
        set.setVariableValue("Y");
        // Set and get are separate exchanges, so reading "Y" back shows the simulator stored the
        // variable between them.
        assertEquals("000000", Variable.setVariable(context, set, tcp).getResultCode());
        Variable.GetVariableRequest get = new Variable.GetVariableRequest();
        get.setVariableName("tipRequest");
        Variable.GetVariableResponse response = Variable.getVariable(context, get, tcp);
        assertEquals("000000", response.getResultCode());
        assertEquals("Y", response.getVariableValue());
    }

    @Test
    public void checkFileFindsTheFilesTheTerminalHolds() {
        // Seeds the simulator's file store so CheckFile finds it by name.
        terminal.putFile("logo.png", new byte[]{1, 2, 3});
        CheckFile.CheckFileRequest request = new CheckFile.CheckFileRequest();
        request.setFileName("logo.png");
        CheckFile.CheckFileResponse found = CheckFile.checkFile(context, request, tcp);
        assertEquals("000000", found.getResultCode());
        // The checksum comes back as eight uppercase hex digits.
        assertEquals("55BC801D", found.getChecksum()); // CRC-32 of the file
        request.setFileName("missing.png");
        CheckFile.CheckFileResponse missing = CheckFile.checkFile(context, request, tcp);
        // An unknown file name gives the simulator's INVALID result code with its own text, not an
        // exception.
        assertEquals(TerminalSimulator.INVALID, missing.getResultCode());
        assertEquals("FILE NOT FOUND", missing.getResultTxt());
    }

    @Test
    public void updateResourceSendsTheFile() throws Exception {
        File file = File.createTempFile("res", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        UpdateResource.UpdateResourceRequest request = new UpdateResource.UpdateResourceRequest();
        request.setFile(file);
        request.setFileType("0");
        assertEquals("000000", UpdateResource.updateResource(context, request, tcp).getResultCode());
        assertEquals("A18", lastCommand());
        // The simulator records the uploaded bytes, which must match the temp file byte for byte.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, terminal.uploadedFile());
    }

    @Test
    public void emvTlvDataSetThenGetOnlyTheTagsSet() {
        EMVTLVData.SetTLVRequest set = new EMVTLVData.SetTLVRequest();
        set.setTLVType("0");
        // One TLV: tag 9F02, length 06, then six value bytes; the response lists only the tags
        // that were set.
        set.setEMVData("9F0206000000001000");
        assertEquals("9F02", EMVTLVData.setEMVTLVData(context, set, tcp).getTagList());
        assertEquals("A48", lastCommand());
        EMVTLVData.GetTLVRequest get = new EMVTLVData.GetTLVRequest();
        get.setTlvType("0");
        get.setTagList("9F02");
        assertEquals("9F0206000000001000", EMVTLVData.getEMVTLVData(context, get, tcp).getEmvData());
        assertEquals("A46", lastCommand());
        // A tag that was never set gives an error text instead of empty data.
        get.setTagList("9F03");
        assertEquals("TAG NOT FOUND", EMVTLVData.getEMVTLVData(context, get, tcp).getResultTxt());
    }

    @Test
    public void completeOnlineEmvReturnsTheTagsAskedFor() {
        EMVTLVData.SetTLVRequest set = new EMVTLVData.SetTLVRequest();
        set.setTLVType("0");
        // A single TLV with tag 9F1A and length 02, stored so CompleteOnlineEMV can return it.
        set.setEMVData("9F1A020840");
        EMVTLVData.setEMVTLVData(context, set, tcp);
        CompleteOnlineEMV.CompleteOnlineEMVRequest request = new CompleteOnlineEMV.CompleteOnlineEMVRequest();
        request.setOnlineAuthorizationResult("0");
        request.setResponseCode("00");
        request.setTagList("9F1A");
        CompleteOnlineEMV.CompleteOnlineEMVResponse response = CompleteOnlineEMV.completeOnlineEMV(context, request, tcp);
        assertEquals("000000", response.getResultCode());
        // The full TLV set earlier comes back, since "9F1A" was the tag list asked for.
        assertEquals("9F1A020840", response.getEmvData());
        assertEquals("A42", lastCommand());
    }

    @Test
    public void vasPushDataNeedsAMode() {
        VasPushData.VasPushDataRequest request = new VasPushData.VasPushDataRequest();
        request.setVasMode("1");
        assertEquals("000000", VasPushData.vasPushData(context, request, tcp).getResultCode());
        assertEquals("A74", lastCommand());
        // An empty mode is rejected with a result text rather than being sent as a success.
        request.setVasMode("");
        assertEquals("VAS MODE REQUIRED", VasPushData.vasPushData(context, request, tcp).getResultTxt());
    }
}
