// Stand-in for the maker's thermal printer API (com.pax.api.PrintManager). It keeps the bitmaps it is
// given; prnStart prints them (moves them to "printed") unless the paper is out, and it records the gray
// level and the cuts. A test loads or removes paper through the field paperOut.
package com.pax.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {
    private static PrintManager instance;

    private final List<Bitmap> buffer = new ArrayList<>();
    public final List<Bitmap> printed = new ArrayList<>();
    /** The cut modes of the cuts made, in order. */
    public final List<Integer> cuts = new ArrayList<>();
    public boolean paperOut;
    public int gray;
    /** Cut modes the cutter supports: 0 full, 1 partial; -1 = no cutter. */
    public int cutMode = 0;
    private int presetCut = -1;

    public static synchronized PrintManager getInstance() {
        if (instance == null) {
            instance = new PrintManager();
        }
        return instance;
    }

    public void prnInit() {
        buffer.clear();
        presetCut = -1;
    }

    public void prnBitmap(Bitmap bitmap) {
        buffer.add(bitmap);
    }

    public void prnPresetCutPaper(int mode) throws DeviceException {
        if (mode < -1 || mode > 1 || (cutMode == -1 && mode != -1)) {
            throw new DeviceException(-2, "cut mode not supported");
        }
        presetCut = mode;
    }

    public int prnGetCutMode() {
        return cutMode;
    }

    public void prnStart() throws DeviceException {
        if (paperOut) {
            throw new DeviceException(2, "out of paper");
        }
        printed.addAll(buffer);
        buffer.clear();
        if (presetCut >= 0) {
            cuts.add(presetCut);
            presetCut = -1;
        }
    }

    public byte prnStatus() {
        return (byte) (paperOut ? 2 : 0);
    }

    public void prnSetGray(int level) {
        gray = level;
    }

    public int prnCutPaper(int mode) throws DeviceException {
        if (cutMode == -1) {
            throw new DeviceException(-6, "no cutter");
        }
        cuts.add(mode);
        return 0;
    }
}
