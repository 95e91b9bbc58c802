package com.pax.poslink.entity;

/**
 * A bar code read by a scanner: its format name and its content.
 */
public class ScanResult {
    private final String format;
    private final String content;

    /**
     * Both values are kept as given, and neither is checked for null.
     */
    public ScanResult(String format, String content) {
        this.format = format;
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public String getContent() {
        return content;
    }
}
