// Stand-in for the maker's external printer library: an ESC/POS driver that turns each call into ESC/POS
// bytes sent over the lent link (reset ESC @, alignment ESC a, raster image GS v 0, feed ESC J, cut GS V,
// density DC2 #). A bitmap wider than the paper is refused with error -2.
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;

import java.io.ByteArrayOutputStream;

public class GLExtPrinter {
    public static IExtPrinter createEscPosPrinter(final ICommListener comm, final int paperWidth) {
        return new IExtPrinter() {
            @Override
            public void reset() throws CommException {
                comm.onSend(new byte[]{0x1B, 0x40});
            }

            @Override
            public void print(BitmapLine line) throws CommException, PrintException {
                Bitmap bitmap = line.getBitmap();
                int w = bitmap.getWidth(), h = bitmap.getHeight(), bytesPerRow = (w + 7) / 8;
                if (w > paperWidth) {
                    throw new PrintException(-2);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x1B);
                out.write('a');
                out.write(line.getAlign().ordinal());
                out.write(new byte[]{0x1D, 'v', '0', 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) h, (byte) (h >> 8)}, 0, 8);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < bytesPerRow * 8; x += 8) {
                        int b = 0;
                        for (int bit = 0; bit < 8 && x + bit < w; bit++) {
                            int c = bitmap.getPixel(x + bit, y);
                            if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                                b |= 0x80 >> bit;
                            }
                        }
                        out.write(b);
                    }
                }
                comm.onSend(out.toByteArray());
            }

            @Override
            public void feedPaper(int dots) throws CommException {
                comm.onSend(new byte[]{0x1B, 'J', (byte) Math.min(dots, 255)});
            }

            @Override
            public void cutPaper(int mode) throws CommException {
                comm.onSend(new byte[]{0x1D, 'V', (byte) mode});
            }

            @Override
            public void setGrayLevel(int level) throws CommException {
                comm.onSend(new byte[]{0x12, '#', (byte) level});
            }
        };
    }
}
