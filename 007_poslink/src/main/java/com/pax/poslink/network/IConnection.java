/*
 * Base type for the socket-style transports. Subclasses implement connect, send, ready, reset and
 * close, with connect reporting one of the status codes below. getLog falls back to the shared
 * static logger when no per-connection logger was supplied.
 */
package com.pax.poslink.network;

import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public abstract class IConnection {

	/**
	 * Return codes of connect: 0 for success, negative values for failures.
	 */
	public final static int CONNECTTED = 0;
	public final static int CONNECT_ERROR = -1;
	public final static int TIME_OUT = -2;
	public static final int IP_FORMAT_ERROR = -3;

	protected LogStaticWrapper.ILog mLog;

	public abstract int connect();
	
	//reset stream
	public abstract void reset();

	public abstract void send(String buf) throws IOException;

	/**
	 * Reads nothing and returns 0; the subclasses call it through super before their own read,
	 * where it has no effect.
	 */
	public int receive(byte[] buffer, int offset, int bufferLen) {
		return 0;
	}

	public abstract boolean ready();

	public abstract void close() throws IOException;

	protected LogStaticWrapper.ILog getLog() {
		if (null != mLog)
			return mLog;
		else
			return LogStaticWrapper.getLog();
	}
}
