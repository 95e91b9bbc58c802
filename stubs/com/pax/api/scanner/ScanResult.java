// Stand-in for the maker's scan result (com.pax.api.scanner): the format name and content of a bar code.
package com.pax.api.scanner;

public class ScanResult {
    private final String format;
    private final String content;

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
