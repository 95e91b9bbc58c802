/*
 * Base type for the socket transports, with shared status codes and log lookup.
 */
package com.pax.poslink.network;

import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public abstract class IConnection {
	/**
	 * Status codes returned by connect(). SSLConnection.receive also returns the negative ones.
	 */
	public static final int CONNECTTED = 0;
	public static final int CONNECT_ERROR = -1;
	public static final int TIME_OUT = -2;
	public static final int IP_FORMAT_ERROR = -3;
	
	protected LogStaticWrapper.ILog mLog;

	public abstract int connect();

	public abstract void send(String buf) throws IOException;

	/**
	 * The default reads nothing and returns 0. Subclasses call it before doing their own read.
	 */
	public int receive(byte[] buffer, int offset, int length) {
		return 0;
	};

	public abstract boolean ready();

	public abstract void close() throws IOException;
	
	public abstract void reset(); 
	
	/**
	 * Falls back to the global log when none was passed to the constructor.
	 */
	protected LogStaticWrapper.ILog getLog() {
		return mLog == null ? LogStaticWrapper.getLog() : mLog;
	}
}
