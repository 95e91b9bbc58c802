/*
 * Exception whose toString always returns the text "PORT ALREADY OPEN".
 */
package com.pax.poslink;

public class PortInUse extends Exception {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "PORT ALREADY OPEN";
	}
}
