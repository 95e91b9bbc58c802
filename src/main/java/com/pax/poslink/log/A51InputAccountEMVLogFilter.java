/*
 * Masks account data in a message. Segments 6, 7, 8, 12, 13, 14 and 19 become ***:length labels.
 * Segment 9 keeps its first six and last four characters when it is longer than ten. The
 * sub-fields 1 to 3 of segment 22 are masked one by one and written back into the message.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.FieldUtil;

public class A51InputAccountEMVLogFilter implements LogFilter {

    /**
     * Delimiter between the sub-fields of segment 22.
     */
    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String command, String separator, String input) {

        if(Const.DEBUG) {
            return input;
        }

        String orig = input;
        // Each step reads its segment again from the partly masked text. Masking only changes a
        // segment's contents and adds no separators, so later indices still line up.
        String value = FieldUtil.extractSegment(orig, separator, 6, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 7, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 8, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 9, 1);
        orig = Const.replaceSegment(orig, value, Const.maskValue(value));
        value = FieldUtil.extractSegment(orig, separator, 12, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 13, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 14, 1);
        orig = Const.maskWithLength(orig, value);
        value = FieldUtil.extractSegment(orig, separator, 19, 1);
        orig = Const.maskWithLength(orig, value);
        String field22 = FieldUtil.extractSegment(orig, separator, 22, 1);

        // sub-fields are taken from the unmasked field 22
        String maskedField22 = field22;
        value = FieldUtil.extractSegment(field22, US_SEPARATOR, 1, 1);
        maskedField22 = Const.maskWithLength(maskedField22, value);
        value = FieldUtil.extractSegment(field22, US_SEPARATOR, 2, 1);
        maskedField22 = Const.maskWithLength(maskedField22, value);
        value = FieldUtil.extractSegment(field22, US_SEPARATOR, 3, 1);
        maskedField22 = Const.maskWithLength(maskedField22, value);

        // When segment 22 is empty, replaceSegment returns orig unchanged.
        orig = Const.replaceSegment(orig, field22, maskedField22);
        return orig;
    }
}
