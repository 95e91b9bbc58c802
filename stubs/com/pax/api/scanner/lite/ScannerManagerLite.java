// Stand-in for the maker's image bar code decoder (com.pax.api.scanner.lite.ScannerManagerLite). It
// decodes the luminance (Y) plane of a camera frame of the size given to init with ZXing, for the codecs
// that are enabled (all after init), and names the format the way the maker's decoder does.
package com.pax.api.scanner.lite;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pax.api.scanner.ScanResult;

import java.util.HashSet;
import java.util.Set;

public class ScannerManagerLite {
    private static ScannerManagerLite instance;

    private int width;
    private int height;
    private final Set<Integer> disabled = new HashSet<>();

    public static synchronized ScannerManagerLite getInstance() {
        if (instance == null) {
            instance = new ScannerManagerLite();
        }
        return instance;
    }

    public void init(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        disabled.clear();
    }

    public void enableCodec(int codec) {
        disabled.remove(codec);
    }

    public void disableCodec(int codec) {
        disabled.add(codec);
    }

    /** The decoded code, or null when there is none (or its codec is disabled). */
    public ScanResult startDecode(byte[] frame) {
        if (width <= 0 || frame == null || frame.length < width * height) {
            return null;
        }
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
            String[] codec = codec(result.getBarcodeFormat());
            if (codec == null || disabled.contains(Integer.parseInt(codec[0]))) {
                return null;
            }
            return new ScanResult(codec[1], result.getText());
        } catch (NotFoundException e) {
            return null;
        }
    }

    public void unInit() {
        width = height = 0;
    }

    private static String[] codec(BarcodeFormat format) {
        switch (format) {
            case UPC_A:
            case UPC_E:
                return new String[]{"1", "UPC"};
            case CODE_39:
                return new String[]{"2", "C39"};
            case CODE_128:
                return new String[]{"3", "C128"};
            case ITF:
                return new String[]{"4", "I25"};
            case CODE_93:
                return new String[]{"5", "C93"};
            case RSS_14:
                return new String[]{"6", "GS1 DATABAR"};
            case PDF_417:
                return new String[]{"9", "PDF417"};
            case MAXICODE:
                return new String[]{"11", "MAXICODE"};
            case QR_CODE:
                return new String[]{"12", "QR CODE"};
            case DATA_MATRIX:
                return new String[]{"13", "DATA MATRIX"};
            case AZTEC:
                return new String[]{"14", "AZTEC"};
            case CODABAR:
                return new String[]{"22", "CodaBar"};
            default:
                return null;
        }
    }
}
