/*
 * Checked exception with no fields or message; toString is overridden, replacing the default
 * class-name output.
 */
package com.pax.poslink;

//监听器太多
public class TooManyListeners extends Exception {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "";
	}

}
