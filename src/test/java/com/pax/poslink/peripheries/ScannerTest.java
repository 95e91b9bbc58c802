/*
 * Checks three scan paths. The camera scanner reports a presented code to a listener. The laser
 * scanner returns a presented code from a timed read and times out when none is presented. The
 * image decoder reads a CODE_128 bar code drawn into an NV21 frame. In the camera and laser tests
 * the code is injected with present() on the com.pax.api scanner manager after open/start and
 * before the read, so that order is required.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pax.api.scanner.ScannerManager;
import com.pax.api.scanner.hw.ScannerManagerHw;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.EScannerHwException;
import com.pax.poslink.exceptions.PaxScannerHwException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** POSLinkScanner (camera), POSLinkScannerHw (laser) and POSLinkScanDecoder (image). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cameraScanReturnsTheCodeInView() {
        // Collects callback events in order, so a single string comparison checks both the read
        // and that finish follows it.
        final List<String> events = new ArrayList<>();
        POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.FRONT);
        assertEquals(ProcessResult.CODE_OK, scanner.open().getCode());
        scanner.start(new POSLinkScanner.IScanListener() {
            @Override
            public void onRead(ScanResult result) {
                events.add(result.getFormat() + ":" + result.getContent());
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // The assertion right after this expects both onRead and onFinish to have already been
        // delivered.
        ScannerManager.getInstance(context).present("QR CODE", "ORDER-42");

        assertEquals("[QR CODE:ORDER-42, finish]", events.toString());
        // The FRONT scanner type must select the front camera on the api side.
        assertEquals(true, ScannerManager.getInstance(context).frontCcd);
        assertEquals(ProcessResult.CODE_OK, scanner.close().getCode());
    }

    @Test
    public void laserScanReadsTheCodeAndTimesOutWithoutOne() throws Exception {
        POSLinkScannerHw laser = POSLinkScannerHw.getInstance(context);
        laser.scanOpen();
        // present comes after scanOpen, so the 1000 ms read finds the code waiting.
        ScannerManagerHw.getInstance().present("C128", "0123456789");
        ScanResult result = laser.scanRead(1000);
        assertEquals("C128:0123456789", result.getFormat() + ":" + result.getContent());
        try {
            // Nothing is presented now, so the 50 ms read ends with the out-of-time code; finally
            // closes the scanner either way.
            laser.scanRead(50);
            fail("read without a code");
        } catch (PaxScannerHwException e) {
            assertEquals(EScannerHwException.SCANNER_HW_ERR_OUT_OF_TIME.getErrCode(), e.getErrCode());
        } finally {
            laser.scanClose();
        }
    }

    @Test
    public void decoderReadsABarCodeFromACameraImage() throws Exception {
        int w = 400, h = 120;
        BitMatrix matrix = new MultiFormatWriter().encode("POSLINK-2026", BarcodeFormat.CODE_128, w, h);
        // 400×120×3/2 = 72000 bytes; only the first 48000, the luminance plane, are filled below,
        // and the chroma part stays zero.
        byte[] frame = new byte[w * h * 3 / 2]; // NV21: luminance plane first
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Bars become 0 (black) and spaces 255 (white) in luminance.
                frame[y * w + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        POSLinkScanDecoder decoder = POSLinkScanDecoder.getInstance(context);
        decoder.init(w, h);
        POSLinkScanDecoder.DecodeResult result = decoder.decode(frame);
        assertEquals(ScanCodeFormat.CODE_128 + ":POSLINK-2026", result.getFormat() + ":" + result.getContent());

        // With CODE_128 disabled, the same frame decodes to no content.
        decoder.disableFormat(ScanCodeFormat.CODE_128);
        assertNull(decoder.decode(frame).getContent());
        decoder.release();
    }
}
