/*
 * Checked exception whose toString returns a fixed message string in place of the default
 * class-name text.
 */
package com.pax.poslink;

public class ReadDataFromSerialPortFailure extends Exception {

	private static final long serialVersionUID = 1L;
	public String toString() {
        return "\ufffd\u04f4\ufffd\ufffd\u06b6\ufffd\u0221\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd?";
    }
}
