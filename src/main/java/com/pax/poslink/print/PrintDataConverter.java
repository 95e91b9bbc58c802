/*
 * Turns a markup string into a list of PrintDataItem entries, then renders such a list into a
 * white ARGB bitmap. parse walks the text one character at a time. It keeps plain text in one
 * buffer and a backslash-started controller expression in another, and tests the expression
 * against the three controller lists of PrintDataItem. Descriptive formats build up in formatList
 * and are attached to the next text that is flushed. convertPrintDataToBitmap asks each item for a
 * view and packs the views into horizontal rows, ending a row when an item reports a line
 * separation. It then measures, lays out and draws the rows through a ScrollView.
 */
package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to handle content for PrintRequest
 */
public class PrintDataConverter {
    /**
     * This method is used to convert a String type content to a PrintDataItemContainer object.
     *
     * @return PrintDataItemContainer object which include what data and what format of the data to be printed
     */
    public static PrintDataItemContainer parse(String content) {
        //use List to combine PrintDataItem as a container
        List<PrintDataItem> printDataItemList = new ArrayList<>(32);
        //content
        StringBuilder str = new StringBuilder();
        //controller
        StringBuilder expr = new StringBuilder();
        //all format we have handled during expression read
        List<String> formatList = new ArrayList<>();

        // Each character either opens an expression, ends a line, or extends whichever buffer is
        // active; the expression is then checked against the controller lists.
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            /* expression service
             * end of an expression: \\, \n, existing formatter, str to print
             */
            if (c == '\\') {
                // A backslash ends any open expression that matched nothing, and keeps its
                // characters as printable text rather than dropping them.
                if (expr.length() > 0) {
                    str.append(expr.toString());
                    expr.delete(0, expr.length());
                }
                flushPendingText(printDataItemList, str, formatList);
                expr.append(c);
            } else if (c == '\n') {
                if (expr.length() > 0) {
                    str.append(expr.toString());
                    expr.delete(0, expr.length());
                }
                // After this flush str is always empty, so the linefeed item carries only the "\n"
                // command and no text.
                flushPendingText(printDataItemList, str, formatList);
                //generate a new container of printing linefeed
                printDataItemList.add(new PrintDataItem(str.toString(), Collections.singletonList("\n")));
            } else {
                // While an expression is open, ordinary characters extend it instead of the text.
                if (expr.length() > 0) {
                    expr.append(c);
                } else {
                    str.append(c);
                }
            }

            // The check runs after every character, so an expression is matched as soon as it
            // spells a listed controller; continue skips the other two lists.
            if (PrintDataItem.SINGLE_ONLY_CONTROLLER_LIST.contains(expr.toString())) {
                flushPendingText(printDataItemList, str, formatList);
                printDataItemList.add(new PrintDataItem(str.toString(), Collections.singletonList(expr.toString())));
                expr.delete(0, expr.length());
                continue;
            }

            // descriptive controller, put in list
            if (PrintDataItem.DESCRIPTION_CONTROLLER_LIST.contains(expr.toString())) {
                // Descriptive controllers flush nothing; they stack up and apply to the next text
                // that gets flushed.
                formatList.add(expr.toString());
                expr.delete(0, expr.length());
                continue;
            }

            // content controller, add to list and flush it
            if (PrintDataItem.CONTENT_CONTROLLER_LIST.contains(expr.toString())) {
                // If no text was pending, the earlier descriptive formats are still in formatList
                // and are combined with this controller in one item with empty text.
                flushPendingText(printDataItemList, str, formatList);
                formatList.add(expr.toString());
                printDataItemList.add(new PrintDataItem(str.toString(), formatList));
                expr.delete(0, expr.length());
                formatList.clear();
            }
        }

        // An unfinished expression at the end of the input is printed as text.
        if (expr.length() > 0) {
            str.append(expr.toString());
            expr.delete(0, expr.length());
        }
        //add last one
        printDataItemList.add(new PrintDataItem(str.toString(), formatList));
        // Adds a closing "\n" item unless the final item holds a single-only controller.
        if (!printDataItemList.isEmpty() && Collections.disjoint(printDataItemList.get(printDataItemList.size() -1). getCmds(), PrintDataItem.SINGLE_ONLY_CONTROLLER_LIST)) {
            printDataItemList.add(new PrintDataItem(str.toString(), Collections.singletonList("\n")));
        }
        return new PrintDataItemContainer(printDataItemList);
    }

    /**
     * Empty text is not flushed and formatList is left alone, so pending formats carry forward to
     * later text.
     */
    private static void flushPendingText(List<PrintDataItem> printStrList, StringBuilder str, List<String> formatList) {
        if (str.length() > 0) {
            printStrList.add(new PrintDataItem(str.toString(), formatList));
            formatList.clear();
            str.delete(0, str.length());
        }
    }

    public static Bitmap convertPrintDataToBitmap(Context context, PrintDataItemContainer mPrintDataItemContainer, int bmpWidth,
                                                  Typeface typeface) throws PrintDataException {
        List<PrintDataItem> printDataItems = mPrintDataItemContainer.getPrintDataItems();
        final LinearLayout bmpRoot = new LinearLayout(context);
        bmpRoot.setOrientation(LinearLayout.VERTICAL);
        bmpRoot.setLayoutParams(new ViewGroup.LayoutParams(bmpWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout llRowLayout = createRowLayout(context);
        // Items whose view is null can still end the current row.
        for (PrintDataItem printDataItem : printDataItems) {
            final PrintDataItem.ViewItem viewItem = printDataItem.genView(context, bmpWidth, typeface);
            if (viewItem.getView() != null) {
                View innerView = viewItem.getView();
                llRowLayout.addView(innerView);
                if (viewItem.isCenterView()) {
                    // The tag is what alignColumns uses to tell the centred view from its
                    // neighbour.
                    innerView.setTag(viewItem);
                }
            }
            if (viewItem.isLineSeparate()) {
                alignColumns(llRowLayout);
                bmpRoot.addView(llRowLayout);
                llRowLayout = createRowLayout(context);
            }
        }
        // The last row is appended even when it has no views.
        bmpRoot.addView(llRowLayout);

        //render
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(bmpRoot);
        // The exact width fixes the row width, and the unspecified height lets the ScrollView
        // report the full content height rather than a clipped one; layout must follow before
        // draw.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(bmpWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        scrollView.layout(0, 0, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
        int bmpHeight = scrollView.getMeasuredHeight();
        // Zero height raises IllegalArgumentException, not the declared PrintDataException.
        if (bmpHeight <= 0) {
            throw new IllegalArgumentException("Bitmap height is 0. PrintDataItemContainer should not be empty");
        }
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        // White fill gives a background wherever the views draw nothing.
        bitmap.eraseColor(Color.WHITE);
        Canvas bmpCanvas = new Canvas(bitmap);
        scrollView.draw(bmpCanvas);
        return bitmap;
    }

    /**
     * Applies only to a row of exactly two TextViews, one tagged centred and one untagged; the
     * centred one takes left gravity if the other's horizontal gravity is LEFT, otherwise right.
     */
    private static void alignColumns(LinearLayout llRowLayout) {
        int childCount = llRowLayout.getChildCount();
        if (childCount == 2) {
            TextView viewLeft = null;
            TextView viewRight = null;
            for (int i = 0; i < childCount; i++) {
                View viewChild = llRowLayout.getChildAt(i);
                if (viewChild.getTag() != null) {
                    if (((PrintDataItem.ViewItem) viewChild.getTag()).isCenterView() && viewChild instanceof TextView) {
                        viewLeft = ((TextView) viewChild);
                    }
                } else if (viewChild instanceof TextView) {
                    viewRight = ((TextView) viewChild);
                }
            }
            if (viewLeft != null && viewRight != null) {
                // For example, a right column with LEFT gravity makes the centred column LEFT as
                // well; any other horizontal gravity gives RIGHT.
                viewLeft.setGravity((viewRight.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? Gravity.LEFT : Gravity.RIGHT);
            }
        }
    }

    private static LinearLayout createRowLayout(Context context) {
        LinearLayout llRowLayout = new LinearLayout(context);
        llRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Horizontal padding shrinks the usable row width; a 384-pixel bitmap leaves 384 - 2 * 30
        // = 324 pixels for content.
        llRowLayout.setPadding(EDGE_PADDING, 0, EDGE_PADDING, 0);
        return llRowLayout;
    }

    /**
     * Left and right row padding, in pixels, because setPadding takes pixel values.
     */
    static final int EDGE_PADDING = 30;
}
