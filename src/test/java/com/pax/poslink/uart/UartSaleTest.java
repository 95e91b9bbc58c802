/*
 * Runs sales over a serial link. link() starts socat to make a linked pseudo-terminal pair under
 * the temp directory. PosLink opens one end and a TerminalSimulator serves the other. Transactions
 * run on their own threads with a chosen context class loader, which lets a test hide jSerialComm
 * so the library falls back to RXTX. The once-per-JVM jSerialComm check is reset before such runs
 * and after each test. The Casio tests register ExternalClass types, and unlink removes both so no
 * registration leaks into the next test.
 */
package com.pax.poslink.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.LibLoadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import terminal.TerminalSimulator;

/**
 * A sale over UART: the POS opens one end of a pseudo-terminal pair (socat), the terminal stand-in
 * serves the other end with the cable handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class UartSaleTest {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "poslink-uart");
    /**
     * socat creates these two paths as links to the pty pair: POS is the end given to PosLink,
     * TERM the end the simulator reads and writes.
     */
    private static final File POS = new File(DIR, "pos"), TERM = new File(DIR, "term");

    static {
        // RXTX finds no pty by scanning /dev: it takes the port names from this property.
        System.setProperty("gnu.io.rxtx.SerialPorts", POS.getPath());
    }

    private Process socat;
    private TerminalSimulator terminal;
    private FileInputStream termIn;
    private FileOutputStream termOut;

    @Before
    public void link() throws Exception {
        DIR.mkdirs();
        // Needs socat on the PATH; raw and echo=0 keep the line from altering or echoing the
        // bytes.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + POS, "pty,raw,echo=0,link=" + TERM).start();
        // The links do not exist the moment socat starts, so this waits up to 100×50 ms, about 5
        // s, for both before opening TERM.
        for (int i = 0; i < 100 && !(POS.exists() && TERM.exists()); i++) Thread.sleep(50);
        termIn = new FileInputStream(TERM);
        // TERM is opened once for reading and once for writing, and the simulator gets both
        // streams.
        termOut = new FileOutputStream(TERM);
        terminal = new TerminalSimulator();
        terminal.startCable(termIn, termOut);
    }

    @After
    public void unlink() throws Exception {
        // Removing both types is harmless when a test added none, and it keeps later tests from
        // seeing a leftover registration.
        ExternalClass.delExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
        ExternalClass.delExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000);
        forgetJSerialCommCheck();
        terminal.close();
        socat.destroy();
        // waitFor makes sure socat has exited before the next test starts a new one on the same
        // paths.
        socat.waitFor();
        termIn.close();
        termOut.close();
    }

    /** LibLoadHelper looks for jSerialComm once per JVM; this makes it look again. */
    private static void forgetJSerialCommCheck() throws Exception {
        Field f = LibLoadHelper.class.getDeclaredField("loadJSerialComm");
        f.setAccessible(true);
        // The field is static, so the receiver is null; setting it to null clears the remembered
        // result.
        f.set(null, null);
    }

    private static PosLink sale(String port) {
        CommSetting cs = new CommSetting();
        // Type given as the string "UART"; the port is a device path or, in the Casio tests, the
        // name COM1.
        cs.setType("UART");
        cs.setSerialPort(port);
        cs.setBaudRate("9600");
        cs.setTimeOut("30000");
        PosLink posLink = new PosLink();
        posLink.SetCommSetting(cs);
        PaymentRequest req = new PaymentRequest();
        req.TenderType = req.ParseTenderType("CREDIT");
        req.TransType = req.ParseTransType("SALE");
        req.Amount = "1234";
        req.ECRRefNum = "1";
        posLink.PaymentRequest = req;
        return posLink;
    }

    /** Runs ProcessTrans off the main thread, as callers do, with the given context class loader. */
    private static ProcessTransResult run(PosLink posLink, ClassLoader loader) throws Exception {
        // A one-element array lets the lambda hand back its result; it stays null if the
        // transaction does not finish within the 60 s join.
        ProcessTransResult[] result = new ProcessTransResult[1];
        Thread t = new Thread(() -> result[0] = posLink.ProcessTrans());
        // Code loading through the thread's context class loader sees the loader passed in, which
        // is what runWithoutJSerialComm relies on.
        t.setContextClassLoader(loader);
        t.start();
        t.join(60000);
        return result[0];
    }

    private static void assertApproved(PosLink posLink, ProcessTransResult result) {
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
    }

    /** Runs the transaction where jSerialComm cannot be loaded, so UartConnection falls back to RXTX. */
    private ProcessTransResult runWithoutJSerialComm(PosLink posLink) throws Exception {
        ClassLoader withoutJSerialComm = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any name in the com.fazecast. package fails to load; all other names go to the
                // parent as usual.
                if (name.startsWith("com.fazecast.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // Reset first, so the check runs again under the loader that hides jSerialComm instead of
        // reusing an earlier result.
        forgetJSerialCommCheck();
        return run(posLink, withoutJSerialComm);
    }

    @Test
    public void twoSalesOnOnePortRunInTurn() throws Exception {
        PosLink first = sale(POS.getPath()), second = sale(POS.getPath());
        ProcessTransResult[] result = new ProcessTransResult[1];
        // The first sale runs on its own thread while the second runs through run(), so both
        // target the same pty at once; both must be approved.
        Thread other = new Thread(() -> result[0] = first.ProcessTrans());
        other.start();
        assertApproved(second, run(second, getClass().getClassLoader()));
        other.join(60000);
        assertApproved(first, result[0]);
    }

    @Test
    public void saleWithRxtxWhenJSerialCommIsMissing() throws Exception {
        PosLink posLink = sale(POS.getPath());
        assertApproved(posLink, runWithoutJSerialComm(posLink));
    }

    @Test
    public void saleWithEachCasioPort() throws Exception {
        // Points the casio.com1 property at the POS pty, so each sale below can name its port
        // COM1.
        System.setProperty("casio.com1", POS.getPath());
        for (ExternalClass.CLASSTYPE type : ExternalClass.CLASSTYPE.values()) {
            // One type is registered at a time and removed after its sale, since registering both
            // is refused (see the next test).
            ExternalClass.addExtClass(new ExternalClass(getClass().getClassLoader(), type));
            PosLink posLink = sale("COM1");
            assertApproved(posLink, run(posLink, getClass().getClassLoader()));
            ExternalClass.delExtClass(type);
        }
    }

    @Test
    public void bothCasioLoadersRefused() throws Exception {
        ExternalClass.addExtClass(new ExternalClass(getClass().getClassLoader(), ExternalClass.CLASSTYPE.UART_CASIO_VR100));
        ExternalClass.addExtClass(new ExternalClass(getClass().getClassLoader(), ExternalClass.CLASSTYPE.UART_CASIO_VR7000));
        ProcessTransResult result = run(sale("COM1"), getClass().getClassLoader());
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        // With both Casio types registered, the transaction fails with exactly this message.
        assertEquals("Loaded Multiple External UART Jar", result.Msg);
    }

    @Test
    public void refusedBaudRateIsAnErrorAndLeavesThePortFree() throws Exception {
        PosLink refused = sale(POS.getPath());
        refused.GetCommSetting().setBaudRate("14400"); // offered by CommSetting, refused by RXTX
        // At 14400 the open fails under RXTX and the sale returns ERROR.
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, runWithoutJSerialComm(refused).Code);
        PosLink next = sale(POS.getPath());
        // A second sale on the same port at 19200 must be approved, which shows the failed attempt
        // did not leave the port held.
        assertTrue(next.GetCommSetting().setBaudRate("19200"));
        assertApproved(next, runWithoutJSerialComm(next));
    }

    @Test
    public void missingPortIsAConnectError() throws Exception {
        // The path "none" is never created, so opening it fails and the sale reports a connect
        // error.
        ProcessTransResult result = runWithoutJSerialComm(sale(new File(DIR, "none").getPath()));
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("POSLINK COMMUNICATION ERROR: CONNECT ERROR", result.Msg);
    }
}
