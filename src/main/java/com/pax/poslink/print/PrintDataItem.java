/*
 * Turns one parsed piece of a formatted print string into an Android view for the receipt. genView
 * reads the item's controller list to choose the content (text, date, time or bar code) and the
 * alignment, font size and colours. It returns the view in a ViewItem along with the centring and
 * line-break flags. The layout code uses those flags to arrange views into rows.
 */
package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One piece of a formatted print string (see POSLinkPrinter.PrintDataFormatter): a text, a bar code
 * ("\$BARD,type,size,length,data") or a line end, with the controllers that apply to it.
 */
public class PrintDataItem {
    /** Controllers that make an item of their own. */
    static final List<String> SINGLE_ONLY_CONTROLLER_LIST = Arrays.asList("\n");
    /** Controllers that format the text after them: alignment, font size, invert. */
    static final List<String> DESCRIPTION_CONTROLLER_LIST = Arrays.asList("\\L", "\\C", "\\R", "\\1", "\\2", "\\3", "\\I");
    /** Controllers that are content themselves. */
    static final List<String> CONTENT_CONTROLLER_LIST = Arrays.asList("\\$Date", "\\$Time");

    private static final String BARCODE = "\\$BARD";

    private final String text;
    private final List<String> cmds;

    public PrintDataItem(String text, List<String> cmds) {
        this.text = text;
        // The list is copied, so later changes to the caller's list do not change this item's
        // controllers.
        this.cmds = new ArrayList<>(cmds);
    }

    public List<String> getCmds() {
        return cmds;
    }

    /**
     * A bar code is drawn to paperWidth minus twice PrintDataConverter.EDGE_PADDING. A null
     * typeface keeps the TextView's default font.
     */
    ViewItem genView(Context context, int paperWidth, Typeface typeface) throws PrintDataException {
        boolean center = cmds.contains("\\C");
        boolean lineSeparate = cmds.contains("\n");
        String content = text;
        // The date or time is added after the item's own text and is formatted when genView runs.
        // If both controllers are present, only the date is added.
        if (cmds.contains("\\$Date")) {
            content += new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        } else if (cmds.contains("\\$Time")) {
            content += new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        }
        // An item with no text, date or time (for example a bare line end) returns a ViewItem with
        // a null view that keeps only its two flags.
        if (content.isEmpty()) {
            return new ViewItem(null, center, lineSeparate);
        }
        // Centre wins over right, and with neither the text is left-aligned. Gravity is applied
        // only to text; bar codes are aligned through their scale type.
        int gravity = center ? Gravity.CENTER_HORIZONTAL : (cmds.contains("\\R") ? Gravity.RIGHT : Gravity.LEFT);
        if (content.startsWith(BARCODE)) {
            PrintBarcode.BarcodeResult barcode = PrintBarcode.createBarcode(content, paperWidth - 2 * PrintDataConverter.EDGE_PADDING);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(barcode.getBitmap());
            // A width of 0 with weight 1 makes each view in a horizontal LinearLayout share the
            // row's width equally. The height is the bitmap's own height.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(0, barcode.getBitmap().getHeight(), 1f));
            // A centred bar code is shrunk to fit if needed and centred. Any other bar code is
            // placed from the start edge.
            imageView.setScaleType(center ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_START);
            return new ViewItem(imageView, center, lineSeparate);
        }
        TextView textView = new TextView(context);
        textView.setText(content);
        textView.setGravity(gravity);
        // Sizes are in pixels: \1 gives 18 and \3 gives 32. Anything else, including \2, gives 24,
        // and \1 wins if both \1 and \3 are present.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                cmds.contains("\\1") ? 18 : (cmds.contains("\\3") ? 32 : 24));
        textView.setTextColor(cmds.contains("\\I") ? Color.WHITE : Color.BLACK);
        if (cmds.contains("\\I")) {
            textView.setBackgroundColor(Color.BLACK);
        }
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return new ViewItem(textView, center, lineSeparate);
    }

    /**
     * The result of genView. view is null for an empty item, and centerView and lineSeparate carry
     * the \C and line-end controllers.
     */
    static class ViewItem {
        private final View view;
        private final boolean centerView;
        private final boolean lineSeparate;

        ViewItem(View view, boolean centerView, boolean lineSeparate) {
            this.view = view;
            this.centerView = centerView;
            this.lineSeparate = lineSeparate;
        }

        View getView() {
            return view;
        }

        boolean isCenterView() {
            return centerView;
        }

        boolean isLineSeparate() {
            return lineSeparate;
        }
    }
}
