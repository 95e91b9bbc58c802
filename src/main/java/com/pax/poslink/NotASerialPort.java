/*
 * Exception whose toString writes "Not a serial Port" through Log, then returns null.
 */
package com.pax.poslink;

public class NotASerialPort extends Exception {
	private static final long serialVersionUID = 1L;
	private Log m_log;

	@Override
	public String toString() {
		m_log = new Log();
		m_log.writeLog(0, Log._FILE_(), Log._LINE_(),Log._FUNC_(), "Not a serial Port");
		return null;
	}

}
