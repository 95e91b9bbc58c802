/*
 * Drives a 700-byte resource upload against TerminalSimulator, set to announce the PJ protocol
 * with packet size 400. It runs once through UpdateResource.updateResource over HTTP and once
 * through PosLink.ProcessTrans with an UPDATERESOURCE ManageRequest over TCP. Both tests build the
 * file with resource and run the call on a worker thread via offMainThread. Each then checks the
 * result code, that the simulator reassembled the exact bytes, and that it received four messages:
 * I00 plus three chunks.
 */
package com.pax.poslink.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.fullIntegration.UpdateResource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import terminal.TerminalSimulator;

/** A resource upload (UPDATERESOURCE) after the terminal names the PJ protocol in its I01 reply. */
@RunWith(RobolectricTestRunner.class)
public class PjUploadTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own simulator, which
     * tearDown closes.
     */
    private final TerminalSimulator sim = new TerminalSimulator();

    @After
    public void tearDown() {
        sim.close();
    }

    private static CommSetting setting(String type, int port) {
        CommSetting cs = new CommSetting();
        cs.setType(type);
        cs.setDestIP("127.0.0.1");
        cs.setDestPort(String.valueOf(port));
        cs.setTimeOut("20000");
        return cs;
    }

    /** 700 bytes: with packet size 400 the file goes in three JSON chunks of at most 300 bytes. */
    private static File resource(byte[] bytes) throws Exception {
        // A fixed seed gives the same bytes on every run, and the caller's array is filled so it
        // can later be compared with what the simulator stored.
        new Random(7).nextBytes(bytes);
        File file = File.createTempFile("res", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // A single-thread executor per call, shut down in finally so no worker thread outlives the
        // call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    /** HTTP: I00 as raw HTTP text, then each chunk as a POST of JSON to /POSLinkJSON (OkHttp). */
    @Test
    public void updateResourceOverHttpPostsJsonChunks() throws Exception {
        // PJ with packet size 400 is what the simulator's I01 reply will report; per the note on
        // resource, 700 bytes then split into 300, 300 and 100 at offsets 0, 300 and 600.
        sim.setProtocol("PJ", 400);
        byte[] bytes = new byte[700];
        UpdateResource.UpdateResourceRequest request = new UpdateResource.UpdateResourceRequest();
        request.setFile(resource(bytes));
        request.setFileType("0");
        CommSetting http = setting(CommSetting.HTTP, sim.startHttp());
        UpdateResource.UpdateResourceResponse response = offMainThread(
                () -> UpdateResource.updateResource(RuntimeEnvironment.getApplication(), request, http));
        assertEquals("000000", response.getResultCode());
        assertEquals("OK", response.getResultTxt());
        // Byte-for-byte equality shows that the chunks were joined at the right offsets.
        assertArrayEquals(bytes, sim.uploadedFile());
        List<String> received = sim.received();
        assertEquals(4, received.size());
        assertTrue(received.get(0).startsWith("I00"));
        // Message 3 is the last chunk: I00 is message 0, followed by chunks at offsets 0, 300 and
        // 600.
        assertTrue(received.get(3).contains("\"offset\":\"600\""));
    }

    /** TCP: each chunk in the bare PJ framing, ACKed with a PJ frame. */
    @Test
    public void updateResourceOverTcpUsesPjFrames() throws Exception {
        sim.setProtocol("PJ", 400);
        byte[] bytes = new byte[700];
        PosLink posLink = new PosLink();
        posLink.SetCommSetting(setting(CommSetting.TCP, sim.startTcp()));
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("UPDATERESOURCE");
        // Through PosLink the file is named by its absolute path rather than passed as a File.
        request.FilePath = resource(bytes).getAbsolutePath();
        request.FileType = "0";
        posLink.ManageRequest = request;
        ProcessTransResult r = offMainThread(posLink::ProcessTrans);
        assertEquals(r.Msg, ProcessTransResult.ProcessTransResultCode.OK, r.Code);
        assertEquals("000000", posLink.ManageResponse.ResultCode);
        assertArrayEquals(bytes, sim.uploadedFile());
        // Four again: I00 plus the three chunks, this time as PJ frames on the TCP stream.
        assertEquals(4, sim.received().size());
    }
}
