/*
 * Turns a comma-separated barcode print command into a Bitmap sized to the paper width.
 * createBarcode splits the command and looks up a BarcodeSpec by type number in the static
 * BarCodeType.specs table. It checks the declared width and data length against that spec, derives
 * pixel dimensions from the paper width and the data length, and asks the spec's renderer to draw.
 * ZxingRenderer encodes with ZXing, trims the side margins it finds in the top row and scales the
 * result to the exact size. Renderers live in the static table, so every call shares their hint
 * maps, and failures surface as PrintDataException.
 */
package com.pax.poslink.print;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.ArrayMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pax.poslink.internal.util.NumberUtil;
import com.pax.poslink.log.FileLogger;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PrintBarcode {
    /**
     * Fields are taken by position after splitting on every comma, so content holding a comma is
     * cut at it and anything past the fifth field is ignored. Fewer than five fields raise
     * ArrayIndexOutOfBoundsException, which is reported as a generic format error. A
     * PrintDataException for an unknown type or failed validation passes straight out, since only
     * number-format and index errors are caught here.
     */
    static BarcodeResult createBarcode(String barcode, int paperWidth) throws PrintDataException {

        //<barcode>,type,width,length,content
        if (NumberUtil.isInvalid(barcode)) {
            throw new PrintDataException("Barcode Data Invalid");
        }
        // These start empty so the catch blocks can print whatever fields were read before a
        // failure; e.g. "<barcode>,2,a,10,ABC" reports code=2, size=a, dataLength=10.
        String type = "";
        String width = "";
        String dataLength = "";
        String content;
        try {
            String[] barcodeAttrs = barcode.split(",");
            type = barcodeAttrs[1];
            width = barcodeAttrs[2];
            dataLength = barcodeAttrs[3];
            content = barcodeAttrs[4];

            int code = Integer.parseInt(type);
            int widthInt = Integer.parseInt(width);
            int lengthInt = Integer.parseInt(dataLength);

            // Type 6 (GRIDMATRIX) has no entry, so it and any unlisted number are rejected here.
            BarcodeSpec spec = BarCodeType.specs.get(code);
            if (spec == null) {
                throw new PrintDataException("Barcode Type Not Supported:" + type);
            }
            // Validation uses the declared width and length fields, not content.length().
            if (spec.isValid(content, widthInt, lengthInt)) {
                try {
                    // Example for CODE128 with length 10 on a 384-pixel paper: the module width is
                    // 1.3 - 0.2 = 1.1, so widthNew is 384 / 1.1 = 349 after truncation, and the
                    // height is 384 / 7 = 54.
                    int widthNew = (int) (paperWidth / spec.getModuleWidth(lengthInt));
                    int heightNew = 0;
                    if (spec.getHeightMode() == 1) {// height mode 1: height from module height, otherwise square
                        // PDF417 grows taller as data grows: length 1 gives 384 / 5.93 = 64,
                        // length 74 gives 384 / 1.07 = about 360.
                        heightNew = (int) (paperWidth / spec.getModuleHeight(lengthInt));
                    } else {
                        // Only QRCODE uses a mode other than 1; its module width is fixed at 1.2,
                        // so 384-pixel paper yields a 320 by 320 image.
                        heightNew = widthNew;
                    }
                    Bitmap bitmap = spec.getWriter().render(content, widthNew, heightNew);
                    return new BarcodeResult(bitmap, code, content);
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.exception(e);
                    throw new PrintDataException("Generate Barcode Fail:" + e.getMessage());
                }
            } else {
                throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", type, width, dataLength));
            }
        } catch (NumberFormatException e) {
            throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", type, width, dataLength));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            FileLogger.exception(e);
            throw new PrintDataException("Barcode Format Invalid");
        }
    }

    /**
     * Draws content into a bitmap of exactly width by height pixels; ZxingRenderer is the
     * implementation used by every spec.
     */
    private interface BarcodeRenderer{
        Bitmap render(String content, int width, int height) throws WriterException;
    }

    /**
     * Holds one ZXing format and its encode hints; one instance per spec sits in the static table,
     * so a hint set through setHint applies to every later render by that spec.
     */
    private static class ZxingRenderer implements BarcodeRenderer
    {
        /**
         * Defaults to UTF-8 text and a margin of 2; setHint can replace either, as the PDF417
         * writer does with CHARACTER_SET.
         */
        private EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        private BarcodeFormat format;

        public ZxingRenderer(BarcodeFormat format) {
            this.format = format;
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //留白2
            hints.put(EncodeHintType.MARGIN, 2);
        }

        public void setHint(EncodeHintType key, Object value){
            hints.put(key, value);
        }

        @Override
        public Bitmap render(String content, int width, int height) throws WriterException {
            // For GS1 Code 128 the brackets around application identifiers are dropped before
            // encoding, so "[10]ABC12" becomes "10ABC12"; Gs1Spec validation still sees the
            // bracketed form.
            if(format == BarcodeFormat.CODE_128 && Boolean.TRUE == hints.get(EncodeHintType.GS1_FORMAT)){
                content = content.replaceAll("\\[", "");
                content = content.replaceAll("\\]", "");
            }
            return encodeBitmap(content, width, height, format, hints);
        }

        /**
         * @param content
         *            the contents to encode to a bar code
         * @param desiredWidth
         *            the desired width in pixels
         * @param desiredHeight
         *            the desired height in pixels
         * @return the generated barcode image
         * @throws WriterException
         *             if an error occurs while generating the barcode
         */
        static Bitmap encodeBitmap(String content,
                                          int desiredWidth, int desiredHeight, BarcodeFormat format,
                                          Map<EncodeHintType, Object> hints) throws WriterException {
            // ZXing may return a matrix larger than requested, so the size is read back from
            // result rather than assumed.
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result = writer.encode(content, format, desiredWidth,
                    desiredHeight, hints);

            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];

            // These defaults mean that a top row with no dark module causes no crop.
            int startLocation = 0;
            int endLocation = width;

            /*
             * Find the first and last dark columns in the top row.
             */

            for (int chkLo = 0; chkLo < width; chkLo++) {
                // Only row 0 is scanned, so the crop fits codes whose bars reach the top row, such
                // as linear codes; an all-light top row leaves the image uncropped.
                if (result.get(chkLo, 0)) {
                    startLocation = chkLo;
                    break;
                }
            }
            for (int chkHi = width - 1; chkHi >= 0; chkHi--) {
                if (result.get(chkHi, 0)) {
                    // Exclusive end; e.g. width 400 with dark columns 20 through 379 gives start
                    // 20 and end 380, a 360-pixel crop.
                    endLocation = chkHi + 1;
                    break;
                }
            }

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Fills the colour array row by row; offset y * width matches the stride
                    // passed to setPixels below.
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK
                            : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            if (startLocation != 0
                    || (endLocation - startLocation) != bitmap.getWidth()
                    || bitmap.getHeight() != height) {
                // Removes the light columns left of the first and right of the last top-row dark
                // column, across the full height.
                bitmap = Bitmap.createBitmap(bitmap, startLocation, 0,
                        endLocation - startLocation, height);
            }

            if (bitmap.getWidth() != desiredWidth
                    || bitmap.getHeight() != desiredHeight) {
                // Stretches the trimmed image to the exact size asked for without filtering, so
                // pixels stay pure black or white, but modules may end up unequal in width when
                // the ratio is not whole.
                bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth,
                        desiredHeight, false);
            }

            return bitmap;
        }
    }

    /**
     * In every range table, minLength is the minimum allowed data length and maxLength is the
     * maximum, inclusive.
     */
    private static class Dimension {
        private int minLength;
        private int maxLength;

        public Dimension(int minLength, int maxLength) {
            this.minLength = minLength;
            this.maxLength = maxLength;
        }

        public int getMinLength() {
            return minLength;
        }

        public int getMaxLength() {
            return maxLength;
        }
    }

    /**
     * Returned by createBarcode with the rendered image, the numeric type and the content field
     * exactly as parsed, brackets included for EAN128.
     */
    static class BarcodeResult {
        private Bitmap bitmap;
        private int barcodeType;
        private String data;

        public BarcodeResult(Bitmap bitmap, int barcodeType, String data) {
            this.bitmap = bitmap;
            this.barcodeType = barcodeType;
            this.data = data;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getData() {
            return data;
        }

        /**
         * True only for the four linear types; PDF417, QRCODE and GRIDMATRIX give false, even
         * though the first two can be rendered.
         */
        public boolean isValidType() {
            boolean valid = false;

            switch (barcodeType) {
                case BarCodeType.CODE128:
                case BarCodeType.EAN13:
                case BarCodeType.CODE39:
                case BarCodeType.EAN128: {
                    valid = true;
                }
            }
            return valid;
        }
    }

    /**
     * EAN128 content must begin with a bracketed GS1 AI. The allowed length comes from that AI and
     * the first matching prefix wins. Content with no listed prefix is invalid, and the
     * width argument is not used.
     */
    private static class Gs1Spec extends BarcodeSpec
    {

        public Gs1Spec(int barcodeType, int heightMode,
                       List<SimpleEntry<Integer, Dimension>> validRanges, BarcodeRenderer writer) {
            super(barcodeType, heightMode, validRanges, writer);
        }

        /**
         * Inclusive on both ends, matching Dimension.
         */
        private static boolean inRange(int min, int max, int length) {
            return length >= min && length <= max;
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public boolean isValid(String content, int width, int dataLength) {

            // The table is rebuilt on every call, and its order is the match order.
            List<SimpleEntry<String, Dimension>> lengthSpec = new ArrayList<SimpleEntry<String, Dimension>>(Arrays.asList(
                    new SimpleEntry<String, Dimension>("[01]", new Dimension(18, 18)),
                    new SimpleEntry<String, Dimension>("[02]", new Dimension(18, 18)),
                    new SimpleEntry<String, Dimension>("[10]", new Dimension(5, 28)),
                    new SimpleEntry<String, Dimension>("[21]", new Dimension(5, 26)),
                    new SimpleEntry<String, Dimension>("[11]", new Dimension(10, 10)),
                    new SimpleEntry<String, Dimension>("[13]", new Dimension(10, 10)),
                    new SimpleEntry<String, Dimension>("[15]", new Dimension(10, 10)),
                    new SimpleEntry<String, Dimension>("[17]", new Dimension(10, 10)),
                    new SimpleEntry<String, Dimension>("[30]", new Dimension(5, 26)),
                    new SimpleEntry<String, Dimension>("[37]", new Dimension(5, 26)),
                    new SimpleEntry<String, Dimension>("[400]", new Dimension(6, 26)),
                    new SimpleEntry<String, Dimension>("[401]", new Dimension(6, 26)),
                    new SimpleEntry<String, Dimension>("[410]", new Dimension(18, 18))//GLN
            ));

            List<SimpleEntry<String, Dimension>> allSpec = new ArrayList<SimpleEntry<String, Dimension>>(lengthSpec.size() + 10);
            allSpec.addAll(lengthSpec);

            // The ten keys [3100] to [3109] each allow exactly 12 and are checked after the fixed
            // list.
            for (int i = 0; i < 10; i++)//[3100]..[3109]
            {
                allSpec.add(new SimpleEntry<String, Dimension>("[310" + i + "]", new Dimension(12, 12)));
            }
            for (SimpleEntry<String, Dimension> entry : allSpec) {
                // Only a prefix is matched, and the length tested is the caller's dataLength; e.g.
                // content "[10]LOT42" passes with dataLength 28 and fails with 4.
                if (content.startsWith(entry.getKey())) {
                    return inRange(entry.getValue().getMinLength(), entry.getValue().getMaxLength(), dataLength);
                }
            }
            return false;
        }
    }

    /**
     * Holds the validation rules and size divisors for one barcode type, plus the renderer that
     * draws it.
     */
    private static class BarcodeSpec {
        private int barcodeType;
        private int heightMode;
        /**
         * Pairs of an allowed width value with a data-length range; a width may appear more than
         * once, as in CODE128.
         */
        private List<SimpleEntry<Integer, Dimension>> validRanges;
        private BarcodeRenderer writer;

        public BarcodeSpec(int barcodeType, int heightMode,
                           List<SimpleEntry<Integer, Dimension>> validRanges, BarcodeRenderer writer) {
            this.barcodeType = barcodeType;
            this.heightMode = heightMode;
            this.validRanges = validRanges;
            this.writer = writer;
        }

        public int getHeightMode() {
            return heightMode;
        }

        public BarcodeRenderer getWriter() {
            return writer;
        }

        /**
         * Valid when any entry's key equals the given width and dataLength lies inside that entry's
         * inclusive range.
         */
        public boolean isValid(String content, int width, int dataLength) {
            for (SimpleEntry<Integer, Dimension> entry : validRanges) {
                // e.g. CODE128 with width 2 accepts lengths 1 to 8 or exactly 10, so 9 is
                // rejected; width 3 matches no entry.
                if (entry.getKey() == width && dataLength >= entry.getValue().getMinLength() && dataLength <= entry.getValue().getMaxLength())
                    return true;
            }
            return false;
        }

        /**
         * Divisor applied to the paper width; for linear codes it shrinks as data grows, e.g.
         * length 20 gives 1.3 - 0.4 = 0.9, so a wider image is produced.
         */
        public float getModuleWidth(int dataLength) {
            // The two-dimensional codes keep one width; QR code lengths go up to 126, past the
            // 65 at which the linear formula below reaches zero.
            if (barcodeType == BarCodeType.PDF417 || barcodeType == BarCodeType.QRCODE) {
                return 1.2F;
            } else {
                return 1.3F - dataLength / 30.0F * 0.6F;
            }
        }

        /**
         * Divisor for the image height in height mode 1; PDF417 uses a smaller base, so its image
         * is taller, e.g. length 30 gives 6 - 2 = 4 against 8 - 3 = 5 for other types.
         */
        public float getModuleHeight(int dataLength) {
            if (barcodeType == BarCodeType.PDF417) {
                return 6.0F - dataLength / 30.0F * 2.0F;
            }
            return 8.0F - dataLength / 30.0F * 3.0F;
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class BarCodeType {
        public final static int CODE39 = 1;
        public final static int CODE128 = 2;
        public final static int EAN13 = 3;
        public final static int EAN128 = 4;
        public final static int PDF417 = 5;
        public final static int GRIDMATRIX = 6;
        public final static int QRCODE = 7;

        /**
         * Filled once in the static block and only read afterwards; the keys are the type numbers
         * above.
         */
        static final Map<Integer, BarcodeSpec> specs = new ArrayMap<Integer, BarcodeSpec>();

        static {
            // Every type here except QRCODE uses height mode 1; CODE39 accepts only width 1 with
            // lengths 1 to 12.
            specs.put(CODE39, new BarcodeSpec(CODE39, 1, Collections.singletonList(new SimpleEntry<Integer, Dimension>(1, new Dimension(1, 12))), new ZxingRenderer(BarcodeFormat.CODE_39)));
            // Code 128 accepts width 1 with lengths 1 to 26, or width 2 with lengths 1 to 8 or
            // exactly 10.
            specs.put(CODE128, new BarcodeSpec(CODE128, 1, Arrays.asList(new SimpleEntry<Integer, Dimension>(1, new Dimension(1, 26)),
                    new SimpleEntry<Integer, Dimension>(2, new Dimension(1, 8)),
                    new SimpleEntry<Integer, Dimension>(2, new Dimension(10, 10))), new ZxingRenderer(BarcodeFormat.CODE_128)));
            specs.put(EAN13, new BarcodeSpec(EAN13, 1, Arrays.asList(new SimpleEntry<Integer, Dimension>(1, new Dimension(12, 12))), new ZxingRenderer(BarcodeFormat.EAN_13)));

            ZxingRenderer ean128Writer = new ZxingRenderer(BarcodeFormat.CODE_128);
            // EAN128 reuses the Code 128 encoder with the GS1 hint, which also makes render strip
            // the brackets.
            ean128Writer.setHint(EncodeHintType.GS1_FORMAT, Boolean.TRUE);
            specs.put(EAN128, new Gs1Spec(EAN128, 1, Arrays.asList(new SimpleEntry<Integer, Dimension>(1, new Dimension(5, 28))), ean128Writer));

            ZxingRenderer pdf417Writer = new ZxingRenderer(BarcodeFormat.PDF_417);
            // Overrides the UTF-8 default for PDF417 only.
            pdf417Writer.setHint(EncodeHintType.CHARACTER_SET, "ISO8859-1");
            specs.put(PDF417, new BarcodeSpec(PDF417, 1,
                    Arrays.asList(new SimpleEntry<Integer, Dimension>(2, new Dimension(1, 74))),
                    pdf417Writer));
            // QR accepts only width 8 with lengths 1 to 126, and height mode 2 makes its image
            // square.
            specs.put(QRCODE, new BarcodeSpec(QRCODE, 2, Arrays.asList(new SimpleEntry<Integer, Dimension>(8, new Dimension(1, 126))), new ZxingRenderer(BarcodeFormat.QR_CODE)));
        }

    }
}
