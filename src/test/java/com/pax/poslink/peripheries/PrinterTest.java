/*
 * Runs POSLinkPrinter end to end under Robolectric with native graphics, so receipts are drawn
 * into real bitmaps that the tests read back from PrintManager's printed list. Each test sets a
 * device model through ShadowBuild, calls print with a Result listener and waits for it. It then
 * checks the recorded pages, cut modes, gray level or status. Pages are decoded with ZXing to
 * prove that barcodes survive rendering, and a model without a printer sends the text over TCP to
 * a local TerminalSimulator.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pax.api.PrintManager;
import com.pax.poslink.CommSetting;
import com.pax.poslink.print.PrintBarcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import terminal.TerminalSimulator;

/** POSLinkPrinter: local printing on the printer stand-in, and remote printing on the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PrintManager printer = PrintManager.getInstance();

    /** Collects what the library reports to the caller. */
    static class Result implements POSLinkPrinter.PrintListener {
        /**
         * Counted down once by either callback, so await can tell an answer from silence.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays null on success, which is why assertNull on it is each test's success check.
         */
        ProcessResult error;

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onError(ProcessResult result) {
            error = result;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // results posted to the caller's looper (the main one here) are delivered while waiting
            for (int i = 0; i < 2000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("no answer", 0, done.getCount());
            return this;
        }
    }

    @Before
    public void setUp() {
        // E500 is the baseline model; tests that need another width, or no printer, override it at
        // their start.
        ShadowBuild.setModel("E500");
        printer.paperOut = false;
        // Cleared so that printed.get(0) and the exact cuts strings see only this test's output.
        printer.printed.clear();
        printer.cuts.clear();
    }

    @Test
    public void formattedReceiptWithTextBarcodeAndCutIsPrintedAsBitmap() throws Exception {
        ShadowBuild.setModel("A920"); // the narrow printer: the barcode must fit inside the row's padding
        String receipt = new POSLinkPrinter.PrintDataFormatter()
                .addCenterAlign().addBigFont().addContent("THANK YOU").addLineSeparator()
                .addCenterAlign().addBarcode(2, 1, "ABCDEFGHIJKLMN").addLineSeparator().build();
        POSLinkPrinter.getInstance(context).setGray(POSLinkPrinter.GreyLevel.STANDARD);
        // Zeroed after setGray, so the gray check at the end passes only if print itself writes
        // the stored level.
        printer.gray = 0;
        Result result = new Result();
        POSLinkPrinter.getInstance(context).print(receipt, POSLinkPrinter.CutMode.FULL_PAPER_CUT, result);

        assertNull(result.await().error);
        assertEquals(1, printer.printed.size());
        Bitmap page = printer.printed.get(0);
        // The page width comes from the model set above, not from the content's own width.
        assertEquals(POSLinkPrinter.RecommendWidth.A920_RECOMMEND_WIDTH, page.getWidth());
        assertEquals("[0]", printer.cuts.toString()); // the cut asked for is preset before the print
        assertEquals(POSLinkPrinter.GreyLevel.STANDARD, printer.gray); // the set level is applied to each print
        // Decoding the whole page proves the barcode was drawn completely and readably at that
        // width.
        assertEquals("ABCDEFGHIJKLMN", decode(page));
    }

    private static String decode(Bitmap page) throws Exception {
        // Pixels are read row by row, with a stride equal to the width, as ARGB ints that
        // RGBLuminanceSource turns into grey values.
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        // If MultiFormatReader finds no code, it throws instead of returning, so an unreadable
        // page fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodeOfALongTextFitsThePaper() throws Exception {
        // A long text forces a dense QR code, which checks that the code is scaled to fit the
        // paper.
        String text = "https://shop.example/receipt?store=42&lane=7&order=20240101-0815&total=109.50";
        String receipt = new POSLinkPrinter.PrintDataFormatter().addBarcode(PrintBarcode.BarCodeType.QRCODE, 8, text).build();
        Result result = new Result();
        POSLinkPrinter.getInstance(context).print(receipt, POSLinkPrinter.CutMode.DO_NOT_CUT, result);

        assertNull(result.await().error);
        Bitmap page = printer.printed.get(0);
        assertTrue(page.getHeight() <= page.getWidth()); // a square code no wider than the paper
        assertEquals(text, decode(page));
    }

    @Test
    public void outOfPaperReachesTheListenerAsTheLibraryCode() throws Exception {
        // With paperOut set, print must fail before anything is added to the printed list.
        printer.paperOut = true;
        Bitmap logo = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        Result result = new Result();
        POSLinkPrinter posLinkPrinter = POSLinkPrinter.getInstance(context);
        posLinkPrinter.print(logo, result);

        // The listener gets the library's own out-of-paper code, and getStatus reflects the same
        // state.
        assertEquals(ProcessResult.CODE_OUT_OF_PAPER, result.await().error.getCode());
        assertEquals(POSLinkPrinter.PrinterStatus.OUT_OF_PAPER, posLinkPrinter.getStatus());
        assertTrue(printer.printed.isEmpty());
        // Gray and cut calls still reach the printer while it is out of paper. PARTIAL_PAPER_CUT
        // is recorded as 1, where FULL_PAPER_CUT gave 0 in the first test.
        posLinkPrinter.setGray(POSLinkPrinter.GreyLevel.TWO_LAYER_THERMAL);
        posLinkPrinter.cutPaper(POSLinkPrinter.CutMode.PARTIAL_PAPER_CUT);
        assertEquals(POSLinkPrinter.GreyLevel.TWO_LAYER_THERMAL, printer.gray);
        assertEquals("[1]", printer.cuts.toString());
    }

    @Test
    public void centredBitmapOnAModelMissingFromTheWidthTableTakesTheDefaultWidth() throws Exception {
        // A77 is used as a model absent from the width table, so the default width applies.
        ShadowBuild.setModel("A77");
        Bitmap logo = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        Result result = new Result();
        POSLinkPrinter.getInstance(context).print(logo, POSLinkPrinter.CutMode.FULL_PAPER_CUT, result, 1);

        assertNull(result.await().error);
        // The page is wider than the 100-pixel logo, so its width comes from the default rather
        // than from the bitmap.
        assertEquals(404, printer.printed.get(0).getWidth());
    }

    @Test
    public void modelWithoutPrinterPrintsOnTheTerminal() throws Exception {
        // A60 has no printer, so print goes to the terminal named in the CommSetting instead of
        // PrintManager.
        ShadowBuild.setModel("A60");
        // Try-with-resources closes the simulator even when an assertion fails.
        try (TerminalSimulator terminal = new TerminalSimulator()) {
            CommSetting setting = new CommSetting();
            setting.setType(CommSetting.TCP);
            setting.setDestIP("127.0.0.1");
            // startTcp gives the port the simulator listens on; CommSetting takes it as a string.
            setting.setDestPort(String.valueOf(terminal.startTcp()));
            setting.setTimeOut("20000");
            Result result = new Result();
            POSLinkPrinter.getInstance(context).print("\\CTHANK YOU\n", setting, result);

            assertNull(result.await().error);
            // Nothing is rendered locally on this path.
            assertTrue(printer.printed.isEmpty());
            String request = terminal.received().get(0);
            // The request is passed as the failure message, so a mismatch shows what was sent: the
            // model name first, then the text unchanged.
            assertTrue(request, request.startsWith("A60") && request.contains("\\CTHANK YOU"));
        }
    }
}
