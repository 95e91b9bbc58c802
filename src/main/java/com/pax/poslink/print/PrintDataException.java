package com.pax.poslink.print;

/**
 * The formatted print data cannot be turned into a receipt (e.g. a bar code that is invalid).
 */
public class PrintDataException extends Exception {
    /**
     * A checked exception, so every caller of genView must catch or declare it.
     */
    public PrintDataException(String message) {
        super(message);
    }
}
