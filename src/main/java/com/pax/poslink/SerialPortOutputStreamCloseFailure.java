/*
 * Checked exception with no fields; toString returns a fixed send-error text instead of the
 * default class name.
 */
package com.pax.poslink;

//send data error!
public class SerialPortOutputStreamCloseFailure extends Exception {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "send data error!";
	}

}
