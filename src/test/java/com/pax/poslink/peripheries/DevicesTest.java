/*
 * Drives the POSLink peripheries wrappers against the com.pax.api singletons. Each test sets
 * public fields on a singleton, calls a wrapper, then reads fields back to see what reached the
 * device layer. The singletons persist across tests in one JVM, so each test that depends on a
 * field (hasCashDrawer, lineConnected, onBase, serialNumber) sets it itself rather than relying on
 * a default. The serial-port test attaches port 0 and must detach it at the end.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import com.pax.api.ModemManager;
import com.pax.api.PortManager;
import com.pax.api.EthernetManager;
import com.pax.api.model.PosMenu;
import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.LanParam;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.entity.WifiParam;
import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EBaseSystemException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import terminal.CableLink;
import terminal.TerminalSimulator;

/** Cash drawer, modem, serial port, PIN pad layout, base system, settings and serial number. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared com.pax.api.BaseSystemManager; whatever the tests write to it (drawer presence,
     * cradle state, beeps, serial number) stays set for later tests.
     */
    private final com.pax.api.BaseSystemManager base = com.pax.api.BaseSystemManager.getInstance();

    @Test
    public void cashDrawerOpensAndReportsItsStatus() {
        // With no drawer present, open() must report the drawer error instead of succeeding.
        base.hasCashDrawer = false;
        assertEquals(ProcessResult.CODE_CASH_DRAWER_ERROR, POSLinkCashDrawer.getInstance(context).open().getCode());
        base.hasCashDrawer = true;
        // Status reads 0 before the drawer is opened and 1 after, so these calls must stay in this
        // order.
        assertEquals(0, POSLinkCashDrawer.getInstance(context).cashBoxStatus());
        assertEquals(ProcessResult.CODE_OK, POSLinkCashDrawer.getInstance(context).open().getCode());
        assertEquals(1, POSLinkCashDrawer.getInstance(context).cashBoxStatus());
    }

    @Test
    public void modemDialsSendsReceivesAndHangsUp() {
        ModemManager modem = ModemManager.getInstance();
        ModemParameters params = new ModemParameters();
        params.setTelephoneNumber("5551234");
        // With lineConnected false, connect must fail with MODEM_LINE_UNCONNECTED before any
        // number is dialed.
        modem.lineConnected = false;
        assertEquals(POSLinkModem.ConnectResult.MODEM_LINE_UNCONNECTED,
                POSLinkModem.getInstance().connect(context, params, 2000).getResult());

        modem.lineConnected = true;
        assertEquals(POSLinkModem.ConnectResult.RESULT_CONNECT_OK,
                POSLinkModem.getInstance().connect(context, params, 2000).getResult());
        // The number set in ModemParameters is what the modem layer records as dialed.
        assertEquals("5551234", modem.dialedNumber);
        assertTrue(POSLinkModem.getInstance().send("PING".getBytes()));
        // Queues PONG as incoming data, so the blocking read below has its 4 bytes ready within
        // 1000 ms.
        modem.remoteSends("PONG".getBytes());
        assertArrayEquals("PING".getBytes(), modem.sent.toByteArray());
        assertArrayEquals("PONG".getBytes(), POSLinkModem.getInstance().recvBlocking(4, 1000));
        POSLinkModem.getInstance().disconnect();
        assertFalse(POSLinkModem.getInstance().isConnected());
    }

    @Test
    public void serialPortCarriesFramesToTheTerminal() throws Exception {
        // Port 0 is attached as a CableLink whose terminal ends feed the simulator; it stays
        // attached until detachAll in finally.
        CableLink cable = PortManager.attachPort(0);
        try (TerminalSimulator terminal = new TerminalSimulator()) {
            terminal.startCable(cable.terminalIn(), cable.terminalOut());
            POSLinkSerialPort port = new POSLinkSerialPort(context, new SerialPortParameters());
            assertEquals(POSLinkSerialPort.ConnectResult.RESULT_CONNECT_OK, port.connect().getResult());
            port.send(TerminalSimulator.frame("A00" + TerminalSimulator.FS + "1.28"));

            // The terminal first answers a frame with a single ACK byte, and only then sends its
            // reply frame.
            assertArrayEquals(new byte[]{TerminalSimulator.ACK}, port.recvBlocking(1, 3000));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads one byte at a time until ETX is the byte before last, so the single byte that
            // follows ETX is also read; a read that returns no byte means the reply stopped
            // mid-frame.
            while (reply.size() < 2 || reply.toByteArray()[reply.size() - 2] != TerminalSimulator.ETX) {
                byte[] got = port.recvBlocking(1, 3000);
                assertEquals("reply ended early", 1, got.length);
                reply.write(got[0]);
            }
            assertTrue(reply.toString(), reply.toString().contains("A01" + TerminalSimulator.FS));
            port.disconnect();
        } finally {
            // Detaching in finally keeps port 0 from staying attached when an assertion fails.
            PortManager.detachAll();
        }
    }

    @Test
    public void pedKeyboardLayoutReachesThePinPadInBothForms() {
        com.pax.api.PedManager ped = com.pax.api.PedManager.getInstance();
        // Fixed-position form: a list of key infos with explicit numbers; layoutMode 0 records
        // that this form was used.
        PedManager.getInstance(context).setPedKeyBoardLayout(true,
                Collections.singletonList(new PedManager.PedKeyInfo(PedManager.KeyCode.KEYCODE_1, 300, 2, 80, 60)));
        assertEquals(0, ped.layoutMode);
        // The 13 expected bytes start with the key character '1'. Then 300 appears as 1, 44
        // (1×256+44), 2 as 0, 2, and 80 and 60 as four-byte fields, all high byte first.
        assertArrayEquals(new byte[]{'1', 1, 44, 0, 2, 0, 0, 0, 80, 0, 0, 0, 60}, Arrays.copyOf(ped.layoutOnce, 13));

        // The view form takes each key's placement from a laid-out View; layout(0,0,100,50) gives
        // a 100 by 50 box at the origin.
        View enter = new View(context);
        enter.layout(0, 0, 100, 50);
        Map<PedManager.KeyCode, View> keys = new LinkedHashMap<>();
        keys.put(PedManager.KeyCode.KEYCODE_ENTER, enter);
        PedManager.getInstance(context).setPedKeyBoardLayout(false, keys);
        // Enter becomes '\r', the origin gives the zero fields, and 100 and 50 land in the last
        // two four-byte fields; this form fills ped.layout, not layoutOnce.
        assertArrayEquals(new byte[]{'\r', 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 50}, Arrays.copyOf(ped.layout, 13));
    }

    @Test
    public void baseSystemDrivesLedBeeperAndCradle() throws Exception {
        BaseSystemManager manager = BaseSystemManager.getInstance(context);
        manager.ledControl((byte) 2, BaseSystemManager.LedMode.LIGHT_ON);
        // Clearing first leaves only the two beeps below, so the exact "[default, 3:200]" check
        // holds.
        base.beeps.clear();
        manager.beep();
        manager.beep(BaseSystemManager.EBeepMode.FREQUENCY_LEVEL_3, 200);
        // Cradle state is read live: flipping onBase flips isOnBase with no other call in between.
        base.onBase = false;
        assertFalse(manager.isOnBase());
        base.onBase = true;
        assertTrue(manager.isOnBase());
        // LIGHT_ON is stored as 1 under LED index 2.
        assertEquals(Integer.valueOf(1), base.leds.get(2));
        assertEquals("[default, 3:200]", base.beeps.toString());
        try {
            // An index the device lacks raises BaseSystemException with the invalid-argument code
            // instead of being ignored.
            manager.ledControl((byte) 9, BaseSystemManager.LedMode.LIGHT_ON);
            fail("the device has no LED 9");
        } catch (BaseSystemException e) {
            assertEquals(EBaseSystemException.DEVICES_ERR_INVALID_ARGUMENT.getErrCode(), e.getErrCode());
        }
    }

    @Test
    public void settingsReachTheSystemAndReadBack() {
        assertTrue(MiscSettings.setStatusBarEnable(context, false));
        assertTrue(MiscSettings.setNavigationBarVisible(context, false));
        assertTrue(MiscSettings.setHomeKeyEnable(context, false));
        assertFalse(MiscSettings.isStatusBarEnable(context));
        assertFalse(MiscSettings.isNavigationBarVisible(context));
        assertFalse(MiscSettings.isHomeKeyEnable(context));
        // The recent key is never set here, so it still reads enabled.
        assertTrue(MiscSettings.isRecentKeyEnable(context));
        // The poslink POSMenu.WIFI key arrives in the api-side disabledMenus under PosMenu.WIFI.
        assertTrue(MiscSettings.disablePosMenu(context, Collections.singletonMap(POSMenu.WIFI, true)));
        assertEquals(Boolean.TRUE, com.pax.api.MiscSettings.disabledMenus.get(PosMenu.WIFI));
        assertTrue(MiscSettings.setScreenOffTime(context, MiscSettings.ScreenOffTime.FIVE_MINUTES));
        // getName turns the stored value back into the constant name, checking the round trip.
        assertEquals("FIVE_MINUTES", MiscSettings.ScreenOffTime.getName(MiscSettings.getScreenOffTime(context)));

        // APNs are given as XML bytes; the new entry is expected last in getApnList.
        assertTrue(MiscSettings.addApns(context, "<apns><apn carrier=\"Test\" apn=\"test.apn\"/></apns>".getBytes()));
        List<ApnInfo> apns = MiscSettings.getApnList(context);
        ApnInfo apn = apns.get(apns.size() - 1);
        assertEquals("Test/test.apn", apn.getName() + "/" + apn.getApn());
        // Switching selects by the apn string; the current APN must then carry the same id as the
        // added entry.
        assertTrue(MiscSettings.switchAPN(context, "test.apn", "user", "pass"));
        assertEquals(apn.getId(), MiscSettings.getCurrentApn(context).getId());
        // Removal takes the id as a string; the list then shrinks by one, back to its size before
        // the add.
        assertTrue(MiscSettings.removeApn(context, String.valueOf(apn.getId())));
        assertEquals(apns.size() - 1, MiscSettings.getApnList(context).size());

        LanParam lan = new LanParam();
        lan.setDhcp(false);
        lan.setLocalIp("192.0.2.10");
        lan.setGateway("192.0.2.1");
        // With DHCP off, the ethernet layer must be opened with DHCP off and receive the address
        // and gateway unchanged.
        assertTrue(MiscSettings.setLanParam(context, lan));
        EthernetManager ethernet = EthernetManager.getInstance(context);
        assertTrue(ethernet.opened && !ethernet.dhcp);
        assertEquals("192.0.2.10/192.0.2.1", ethernet.para.host_ip + "/" + ethernet.para.gw_ip);

        WifiParam wifi = new WifiParam();
        wifi.setLocalIp("192.0.2.20");
        wifi.setNetworkPrefixLength(24);
        assertTrue(MiscSettings.setWifiStaticIp(context, wifi));
        assertEquals(Arrays.asList("192.0.2.20", "0.0.0.0", 24, "0.0.0.0", "0.0.0.0", false),
                com.pax.api.MiscSettings.wifiStaticIPConfig);
    }

    @Test
    public void serialNumberComesFromTheDevice() {
        // The SN comes straight from the base system manager's field.
        base.serialNumber = "1170001234";
        assertEquals("1170001234", DeviceModel.getSN(context));
    }
}
