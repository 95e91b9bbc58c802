/*
 * Exception for a missing port; toString returns an empty string.
 */
package com.pax.poslink;

public class NoSuchPort extends Exception {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "";
	}
}
