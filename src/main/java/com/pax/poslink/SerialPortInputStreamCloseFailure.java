/*
 * Checked exception with no fields or message; toString is overridden, replacing the default
 * class-name output.
 */
package com.pax.poslink;

//关闭I/O流错误
public class SerialPortInputStreamCloseFailure extends Exception {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "";
	}

}
