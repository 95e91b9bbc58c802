/*
 * Prints a one-line receipt through POSLinkBluetoothPrinter to the Bluetooth link that PaxGLComm
 * attaches for a MAC address. It then reads back what reached the printer side and checks the
 * ESC/POS reset, the raster image header and the closing feed.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.pax.gl.commhelper.impl.PaxGLComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import terminal.CableLink;

/** POSLinkBluetoothPrinter: a receipt goes as ESC/POS over the Bluetooth link to the printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String MAC = "00:11:22:AA:BB:CC";

    @Test
    public void receiptReachesThePrinterAsEscPosRasterImage() throws Exception {
        // Robolectric's default adapter is switched on before the printer looks for the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CableLink printerCable = PaxGLComm.attachBluetoothDevice(MAC);
        PrinterTest.Result result = new PrinterTest.Result();
        POSLinkBluetoothPrinter.getInstance(RuntimeEnvironment.getApplication()).setMacAddress(MAC)
                .print("\\CTHANK YOU\n", result);

        assertNull(result.await().error);
        // await has returned, so available() covers everything the printer was sent.
        byte[] bytes = new byte[printerCable.terminalIn().available()];
        assertEquals(bytes.length, printerCable.terminalIn().read(bytes));
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(bytes, 2)); // reset
        // Bytes 2 to 4 are not checked; the GS v 0 raster header begins at offset 5.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 48, 0}, Arrays.copyOfRange(bytes, 5, 11)); // 383 dots wide
        // The job ends with ESC J, the ESC/POS print-and-feed command; the cast is needed because
        // 175 lies outside the signed byte range.
        assertArrayEquals(new byte[]{0x1B, 'J', (byte) 175}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }
}
