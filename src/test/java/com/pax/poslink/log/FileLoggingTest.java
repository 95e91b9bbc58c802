package com.pax.poslink.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.LogStaticWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import terminal.TerminalSimulator;

@RunWith(RobolectricTestRunner.class)
public class FileLoggingTest {
    private static final String PAN = "4111111111111111";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TerminalSimulator terminal;
    private int port;

    @Before
    public void setUp() throws Exception {
        terminal = new TerminalSimulator();
        port = terminal.startTcp();
        Log.setRealLogImpl(new JavaRealLogImpl()); // the plain Java logger, as off Android
    }

    @After
    public void tearDown() {
        terminal.close();
        LogFilter.Const.DEBUG = false;
    }

    private PosLink posLink() {
        PosLink posLink = new PosLink();
        CommSetting cs = new CommSetting();
        cs.setType(CommSetting.TCP);
        cs.setDestIP("127.0.0.1");
        cs.setDestPort(String.valueOf(port));
        cs.setTimeOut("10000");
        posLink.SetCommSetting(cs);
        return posLink;
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static String today(File dir, String name) throws Exception {
        File f = new File(dir, name + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        assertTrue(f.getPath(), f.isFile());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void twoSalesLogTheDayFileWithCardNumberMaskedAndOldFilesRemoved() throws Exception {
        File dir = tmp.newFolder();
        File old = new File(dir, "POSLog20200101.log");
        File recent = new File(dir, "POSLog" + new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 2 * 86400000L)) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        LogSetting.setLogMode(true);
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setOutputPath(dir.getPath());
        LogSetting.setLogFileName("POSLog");
        LogSetting.setLogDays("30");

        for (String amount : new String[]{"100", "250"}) {
            final PosLink posLink = posLink();
            PaymentRequest request = new PaymentRequest();
            request.TenderType = request.ParseTenderType("CREDIT");
            request.TransType = request.ParseTransType("SALE");
            request.Amount = amount;
            request.ECRRefNum = "1";
            request.ExtData = "<Account>" + PAN + "</Account><ExpDate>1230</ExpDate>";
            posLink.PaymentRequest = request;
            ProcessTransResult result = offMainThread(posLink::ProcessTrans);
            assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        }

        String log = today(dir, "POSLog");
        assertTrue(log, log.contains("T00") && log.contains("************1111"));
        assertFalse(log.contains(PAN));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void subLogSettingFilesHoldFilteredCardDataMaskedUnlessDebug() throws Exception {
        File dir = tmp.newFolder();
        SubLogSetting setting = new SubLogSetting();
        setting.setLogFilePath(dir.getPath());
        setting.setLogFileName("Lane1_");
        setting.setLogLevel(LogSetting.LOGLEVEL.DEBUG);
        for (boolean debug : new boolean[]{false, true}) {
            LogFilter.Const.DEBUG = debug;
            final PosLink posLink = posLink();
            posLink.SetLogSetting(setting);
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("GETPINBLOCK");
            request.AccountNumber = PAN;
            posLink.ManageRequest = request;
            ProcessTransResult result = offMainThread(posLink::ProcessTrans);
            assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
            String log = today(dir, "Lane1_");
            assertTrue(log, log.contains("A28"));
            assertEquals(debug, log.contains(PAN));
        }
        assertTrue(today(dir, "Lane1_").contains("***:16"));
    }

    @Test
    public void androidLoggerWritesTheDayFileOfItsSetting() throws Exception {
        File dir = tmp.newFolder();
        SubLogSetting setting = new SubLogSetting();
        setting.setLogFilePath(dir.getPath());
        LogSetting.setOutputPath(dir.getPath());
        Log.setRealLogImpl(new AndroidRealLog(setting));
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002A28\u001c1.54\u001c" + PAN + "\u001c1\u0003", 0));
        File f = new File(dir, "POSLog" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        for (int i = 0; i < 50 && f.length() == 0; i++) {
            Thread.sleep(100); // FileLogger writes on its own thread
        }
        String log = today(dir, "POSLog");
        assertTrue(log, log.contains("***:16") && !log.contains(PAN));
    }

    @Test
    public void uploadLogReturnsTheCodesResultForTheBlankRequest() throws Exception {
        File f = tmp.newFile("POSLog20240101.log");
        Files.write(f.toPath(), "line".getBytes(StandardCharsets.UTF_8));
        final PosLink posLink = posLink();
        UploadResult result = offMainThread(() -> posLink.uploadLog(new String[]{f.getPath()}));
        // the A80 request text is blank in this checkout: ProcessTrans stops before sending it
        assertTrue(terminal.received().isEmpty());
        assertFalse(result.isSuccessful);
        assertEquals("", result.terminalUploadErrorCode);
        assertEquals("", result.posLinkUploadErrorCode);
    }
}
