/*
 * Exercises the card readers against simulated hardware. POSLinkIcc answers APDUs from a card
 * inserted with a map of AID to response. MIFARE Classic and Ultralight cards are driven through
 * PiccManager after being placed on the shared com.pax.api.PiccManager. Detect is also tried on an
 * empty field. MIFARE Classic block access is routed to TerminalSimulator over TCP. Each local
 * test first puts or removes a card, and only then opens PiccManager and calls detect.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pax.api.IccManager;
import com.pax.poslink.CommSetting;
import com.pax.poslink.entity.ApduRespInfo;
import com.pax.poslink.entity.ApduSendInfo;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.peripheries.tech.MifareClassic;
import com.pax.poslink.peripheries.tech.MifareUltralight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import terminal.TerminalSimulator;

/** POSLinkIcc, PiccManager with MifareClassic / MifareUltralight, and MifareClassic through the terminal. */
@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final com.pax.api.PiccManager reader = com.pax.api.PiccManager.getInstance();
    private static final byte[] DATA = "BALANCE=0000150.".getBytes();

    @Test
    public void iccCardAnswersApduFromItsData() throws Exception {
        // The aid bytes equal the map key string used below, so a SELECT by this name finds fci.
        byte[] aid = {(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10}, fci = {0x6F, 0x03, (byte) 0x84, 0x01, 0x01};
        IccManager.getInstance().insertCard((byte) 1, new byte[]{0x3B, 0x00}, Collections.singletonMap("A0000000031010", fci));
        POSLinkIcc icc = POSLinkIcc.getInstance(context);
        assertArrayEquals(new byte[]{0x3B, 0x00}, icc.init((byte) 1));
        assertTrue(icc.detect((byte) 1));

        // The header 00 A4 04 00 is an ISO 7816 SELECT by name, with aid as the command data.
        ApduRespInfo resp = icc.isoCommandByApdu((byte) 1, new ApduSendInfo(new byte[]{0, (byte) 0xA4, 4, 0}, aid, aid.length, 0));
        // %02X renders each status byte as two hex digits, so success reads as 9000.
        assertEquals("9000", String.format("%02X%02X", resp.getSwa(), resp.getSwb()));
        assertArrayEquals(fci, resp.getDataOut());
        resp = icc.isoCommandByApdu((byte) 1, new ApduSendInfo(new byte[]{0, (byte) 0xA4, 4, 0}, new byte[]{1, 2}, 2, 0));
        // An unknown name gets 6A82, the ISO 7816 status for file not found.
        assertEquals("6A82", String.format("%02X%02X", resp.getSwa(), resp.getSwb()));
    }

    @Test
    public void mifareClassicBlockIsWrittenAndReadAfterAuthentication() throws Exception {
        reader.putClassicCard(new byte[]{0x11, 0x22, 0x33, 0x44});
        PiccManager picc = PiccManager.getInstance(context);
        picc.open();
        MifareClassic card = MifareClassic.get(picc.detect(PiccManager.DetectMode.ONLY_M));

        assertEquals(MifareClassic.SIZE_1K, card.getSize());
        // A key other than KEY_DEFAULT must be refused before the right key is accepted.
        assertFalse(card.authenticateSectorWithKeyA(1, new byte[6]));
        assertTrue(card.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT));
        // Block 4 is the first block of sector 1 on a 1K card, the sector that was just
        // authenticated.
        card.writeBlock(4, DATA);
        // Reading the simulated memory directly confirms that the write reached the card itself.
        assertArrayEquals(DATA, reader.blocks[4]);
        assertArrayEquals(DATA, card.readBlock(4));
        // The value in block 5 (0) plus 300 is stored in block 6; 300 is 0x012C, so in
        // little-endian its first four bytes are 2C 01 00 00.
        card.operate(5, 300, 6, MifareClassic.OperationCommand.OPERATION_INCREASE); // block 5 holds the value 0
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0}, java.util.Arrays.copyOf(card.readBlock(6), 4));
        picc.close();
    }

    @Test
    public void mifareUltralightPageIsWrittenAndRead() throws Exception {
        reader.putUltralightCard(new byte[]{0x04, 1, 2, 3, 4, 5, 6});
        PiccManager picc = PiccManager.getInstance(context);
        picc.open();
        MifareUltralight card = MifareUltralight.get(picc.detect(PiccManager.DetectMode.ONLY_M));

        assertEquals(MifareUltralight.TYPE_ULTRALIGHT, card.getType());
        card.writePage(5, new byte[]{9, 8, 7, 6});
        // readPages(4) returns pages 4 to 7 at four bytes each, so bytes 4 to 7 are page 5.
        assertArrayEquals(new byte[]{9, 8, 7, 6}, java.util.Arrays.copyOfRange(card.readPages(4), 4, 8));
    }

    @Test
    public void detectWithoutCardThrowsTheReaderCode() throws Exception {
        // The field is emptied so that detect has no card to find.
        reader.removeCard();
        PiccManager picc = PiccManager.getInstance(context);
        picc.open();
        try {
            picc.detect(PiccManager.DetectMode.ONLY_M);
            fail("no card in the field");
        } catch (PiccException e) {
            // The exception must carry the reader's NOT_DETECT_CARD code rather than some other
            // failure code.
            assertEquals(EPiccException.NOT_DETECT_CARD.getErrCode(), e.getErrCode());
        }
    }

    @Test
    public void mifareClassicThroughTheTerminal() throws Exception {
        // try-with-resources closes the simulator even when an assertion fails.
        try (TerminalSimulator terminal = new TerminalSimulator()) {
            CommSetting setting = new CommSetting();
            setting.setType(CommSetting.TCP);
            setting.setDestIP("127.0.0.1");
            setting.setDestPort(String.valueOf(terminal.startTcp()));
            setting.setTimeOut("20000");
            final MifareClassic card = MifareClassic.get(context, new MifareClassic.RemoteParam(30, "FFFFFFFFFFFF", 0, setting));
            ExecutorService caller = Executors.newSingleThreadExecutor(); // PosLink refuses the main thread
            byte[] read = caller.submit(() -> {
                card.writeBlock(8, DATA);
                return card.readBlock(8);
            }).get();
            caller.shutdown();

            assertArrayEquals(DATA, read);
            // The A76 prefix on the first received message shows the block access went to the
            // terminal rather than to a local reader.
            assertTrue(terminal.received().get(0), terminal.received().get(0).startsWith("A76"));
        }
    }
}
