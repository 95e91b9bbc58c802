// Stand-in for the maker's external printer library: a bitmap to print as one line.
package com.pax.gl.extprinter.entity;

import android.graphics.Bitmap;

public class BitmapLine {
    private final Bitmap bitmap;
    private final EAlign align;

    public BitmapLine(Bitmap bitmap, EAlign align) {
        this.bitmap = bitmap;
        this.align = align;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public EAlign getAlign() {
        return align;
    }
}
