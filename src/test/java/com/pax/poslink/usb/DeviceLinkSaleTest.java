/*
 * Runs a credit sale of 1234 through new PosLink(context) over each device link. Each test
 * attaches its link with PaxGLComm or PortManager and lets the TerminalSimulator serve the
 * terminal end. sale() and usbDevice() are public static and are shared with the proxy tests.
 * unplug detaches all links and closes the simulator after every test, so the no-device and
 * other-model tests begin with only what they attach. The last test checks the USB permission and
 * detach broadcasts through Robolectric's main looper.
 */
package com.pax.poslink.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.api.PortManager;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.CommSetting;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import terminal.CableLink;
import terminal.TerminalSimulator;

/**
 * A sale through new PosLink(context) over the device links: USB (an attached terminal, or the
 * integrated port 19 when none is attached), Bluetooth and the device's UART, each against the
 * terminal stand-in with the cable handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkSaleTest {
    private final TerminalSimulator sim = new TerminalSimulator();

    @After
    public void unplug() {
        PaxGLComm.detachAll();
        PortManager.detachAll();
        sim.close();
    }

    public static UsbDevice usbDevice(String name) {
        // UsbDevice is created through Robolectric without calling a constructor; only mName is
        // set, to the given path.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        return device;
    }

    private void serve(CableLink cable) {
        sim.startCable(cable.terminalIn(), cable.terminalOut());
    }

    /** A credit sale of 1234 through new PosLink(context), run off the main thread. */
    public static PosLink sale(CommSetting cs, AtomicReference<ProcessTransResult> result) throws Exception {
        PosLink posLink = new PosLink(RuntimeEnvironment.getApplication());
        // Sets a 20 s timeout on the caller's own CommSetting, so the caller's object is changed
        // too.
        cs.setTimeOut("20000");
        posLink.SetCommSetting(cs);
        PaymentRequest req = new PaymentRequest();
        req.TenderType = req.ParseTenderType("CREDIT");
        req.TransType = req.ParseTransType("SALE");
        req.Amount = "1234";
        req.ECRRefNum = "7";
        posLink.PaymentRequest = req;
        // ProcessTrans runs on its own thread; join waits at most 60 s, and the result reference
        // stays empty if the transaction has not finished by then.
        Thread t = new Thread(() -> result.set(posLink.ProcessTrans()));
        t.start();
        t.join(60000);
        return posLink;
    }

    private void assertApproved(CommSetting cs) throws Exception {
        AtomicReference<ProcessTransResult> result = new AtomicReference<>();
        PosLink posLink = sale(cs, result);
        assertEquals(result.get().Msg, ProcessTransResult.ProcessTransResultCode.OK, result.get().Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        // The first message the simulator received must start with T00 and a field separator,
        // showing the sale went over this link.
        assertTrue(sim.received().get(0).startsWith("T00\u001c"));
    }

    private static CommSetting setting(String type) {
        CommSetting cs = new CommSetting();
        cs.setType(type);
        return cs;
    }

    @Test
    public void saleOverUsbHost() throws Exception {
        serve(PaxGLComm.attachUsbDevice(usbDevice("/dev/bus/usb/001/002")));
        assertApproved(setting(CommSetting.USB));
    }

    @Test
    public void saleOverIntegratedPortWhenNoUsbDevice() throws Exception {
        // Only port 19 is attached, with no USB device, and a USB setting must still reach the
        // terminal through it.
        serve(PortManager.attachPort(19));
        assertApproved(setting(CommSetting.USB));
    }

    @Test
    public void usbSaleWithNoDeviceFailsToConnect() throws Exception {
        AtomicReference<ProcessTransResult> result = new AtomicReference<>();
        // Nothing is attached in this test, so the USB connect fails with a connect error.
        sale(setting(CommSetting.USB), result);
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.get().Code);
        assertEquals("POSLINK COMMUNICATION ERROR: CONNECT ERROR", result.get().Msg);
    }

    @Test
    public void saleOverBluetooth() throws Exception {
        serve(PaxGLComm.attachBluetoothDevice("00:11:22:33:44:55"));
        CommSetting cs = setting(CommSetting.BT);
        cs.setMacAddr("00:11:22:33:44:55");
        assertApproved(cs);
        assertApproved(cs); // the link stays up between transactions and is reused
    }

    @Test
    public void saleOverDeviceUart() throws Exception {
        // ShadowBuild sets the reported model; on A80 the UART sale goes through, while the A920
        // test below is refused.
        ShadowBuild.setModel("A80");
        serve(PortManager.attachPort(1)); // COM2
        CommSetting cs = setting(CommSetting.UART);
        cs.setSerialPort("COM2");
        cs.setBaudRate("115200");
        assertApproved(cs);
    }

    @Test
    public void uartIsRefusedOnOtherModels() throws Exception {
        // Same setup as the A80 test; only the model differs, and the sale is refused with this
        // message.
        ShadowBuild.setModel("A920");
        serve(PortManager.attachPort(1));
        CommSetting cs = setting(CommSetting.UART);
        cs.setSerialPort("COM2");
        cs.setBaudRate("115200");
        AtomicReference<ProcessTransResult> result = new AtomicReference<>();
        sale(cs, result);
        assertEquals("Machine not support UART", result.get().Msg);
    }

    @Test
    public void usbPermissionAndDetachBroadcasts() {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = usbDevice("/dev/bus/usb/001/002");
        PaxGLComm.attachUsbDevice(device);
        // Registers for the permission result; the broadcast below, carrying the device and
        // permission true, answers it.
        UsbUtil.requestUSBPermissionIfNeed(context);
        Intent grant = new Intent("com.pax.poslink.USB_PERMISSION").putExtra("device", device).putExtra("permission", true);
        context.sendBroadcast(grant);
        // Broadcasts are delivered on the main looper, so it is idled before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Get permission to access the USB device", ShadowToast.getTextOfLatestToast());

        AtomicReference<Boolean> detached = new AtomicReference<>(false);
        // The callback must run when a detach broadcast for the device arrives.
        UsbUtil.registerAttachDeviceBroadcast(context, () -> detached.set(true));
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detached.get());
    }
}
