/*
 * Sends each queued request over a TLS connection and collects the reply. process() runs one cycle
 * per entry in requestsList: it connects a non-blocking channel, wraps it for a handshake, starts
 * the wrapped channel on its own thread, and then calls SocketSend and SocketRecv. These helpers
 * are private, so they hide rather than override ProcessTcp's methods of the same names, and they
 * share the response, timer and transResult state from the parent classes. SocketSend waits for
 * one ACK byte, and SocketRecv reads framed replies, answering with ACK or NAK until EOT. A
 * failure returns transResult at once; only a run through every request ends with SUCC.
 */
package com.pax.poslink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class ProcessSsl extends ProcessTcp {

	private SSLSocketChannel m_sslSocketChannel = null;
	/**
	 * Only the first byte of each two-byte array is set (NAK 0x15, ACK 0x06), and the whole array
	 * is written, so each control byte goes out followed by a zero byte.
	 */
	private byte[] nak = new byte[2];
	private byte[] ack = new byte[2];
	private Thread readThread = null;

	public ProcessSsl(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
		this.nak[0] = 0x15;
		this.ack[0] = 0x06;
	}

	@Override
	/**
	 * send command strings to SSL server
	 */
	public ProcessTransResult process() throws Exception {
		String recv;
		int iRet = -1;

		/********************************************/
		/* validate parameters, set default value */
		/********************************************/
		initTran();

		for (int i = 0; i < requestsList.size(); i++) {

			/***********************/
			/* reset parameter value */
			/***********************/
			cancelFlag = 0;
			reportedStatus = -1;
			response = "";
			// Restarts the tick count that the timeout checks and wait loops below read, so each
			// request is timed on its own.
			setTimerTick(0);

			/*******************/
			/* open Socket */
			/******************/
			int retry = 0;
			try {
				// Up to three attempts: a failed handshake closes that channel and opens a fresh
				// one, and after the third failure retry is 3 and the run ends with CONNECT ERROR.
				while (retry < 3) {
					SocketChannel socketChannel = SocketChannel.open();
					socketChannel.configureBlocking(false);
					socketChannel.connect(new InetSocketAddress(ip, port));
					// finishConnect is polled in a tight loop with no pause until the connection
					// completes or the timeout hits; in the timeout case Msg is not set here.
					while (!socketChannel.finishConnect()) {
						if (isTimeout()) {
							m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
							return transResult;
						}
					}
					m_sslSocketChannel = new SSLSocketChannel(socketChannel, 5600);
					if (m_sslSocketChannel.doHandShake() < 0) {
						retry++;
						m_sslSocketChannel.close();
						continue;
					} else {
						break;
					}
				}
				if (retry >= 3) {
					transResult.Msg = "CONNECT ERROR";
					m_sslSocketChannel.close();
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					return transResult;
				}
			} catch (IOException e) {
				transResult.Msg = "CONNECT ERROR";
				if (m_sslSocketChannel != null) {
					m_sslSocketChannel.close();
				}
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (IllegalArgumentException e) {
				transResult.Msg = "IP FORMAT ERROR";
				if (m_sslSocketChannel != null) {
					m_sslSocketChannel.close();
				}
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (Exception e) {
				transResult.Msg = "CONNECT ERROR";
				if (m_sslSocketChannel != null) {
					m_sslSocketChannel.close();
				}
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			}

			// The wrapped channel is a Runnable and is started before any send, so it is running
			// while SocketSend and SocketRecv poll it.
			readThread = new Thread(m_sslSocketChannel);
			readThread.start();

			/**********************/
			/* send data to server */
			/**********************/
			iRet = SocketSend(requestsList.get(i), timeOut);
			if (iRet < 0) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
				m_sslSocketChannel.close();
				return transResult;
			}

			if (isTimeout()) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				m_sslSocketChannel.close();
				return transResult;
			}

			/***************************************************/
			/* recv data from server,send ACK after recv data */
			/***************************************************/
			/*
			 * -1:Time out, -2:current session end, -3:session error(over 6
			 * times)
			 */
			recv = "";
			// recv is passed by value, so SocketRecv's result reaches this method only through the
			// response field.
			iRet = SocketRecv(recv, timeOut);
			if (iRet < 0) {
				// SESSION END and the other non -3 codes only set Msg; control still falls through
				// to the response check below, which decides the outcome.
				if (iRet == -2) {
					transResult.Msg = "SESSION END";
				} else if (iRet == -3) {
					transResult.Msg = "SOCKET RECV EOT ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					m_sslSocketChannel.close();
					rStream = null;
					wStream = null;
					return transResult;
				} else {
					transResult.Msg = "RECV DATA ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
				}
			}

			// Success needs a response of at least 15 characters with six zeros within characters
			// 9 to 14; an empty response, as left after a -3, fails here.
			if (response.length() >= 15 && response.substring(9, 15).contains("000000"))// success
			{
			} else {
				transResult.Msg = "RECV DATA ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				m_sslSocketChannel.close();
				return transResult;
			}

			m_sslSocketChannel.close();
		}

		transResult.Msg = "SUCC";
		m_sslSocketChannel.close();
		return transResult;
	}

	/**
	 * send data to SOCKET server
	 * 
	 * @param buf
	 *            string need send
	 * @throws IOException
	 */
	private int SocketSend(String buf, int timeout) throws IOException {
		byte[] bRecv = new byte[2];

		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
		// 重置状态
		bRecv[0] = 0;

		int i = 0;
		// Up to three write attempts; a write that throws is logged and retried, and leaving the
		// loop with i at 3 means all three threw.
		for (i = 0; i < 3; i++) {
			if (isTimeout()) { // send data error
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return -1;
			}

			/* send request to server */
			try {
				m_sslSocketChannel.write(ByteBuffer.wrap(buf.getBytes()));
				// Pauses one millisecond per ten characters sent, for example 25 ms for a
				// 250-character request, before waiting for the ACK.
				Thread.sleep(buf.length() / 10);
				break;
			} catch (Exception e) {
				Log.exceptionLog(e);
			}
		}

		if (i == 3) {
			transResult.Msg = "Send Data Error";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}

		// Waits up to 90 ticks, checking every 200 ms and reading a single byte once any is
		// available; if nothing arrives, bRecv[0] stays 0 and the ACK check fails.
		int iStart = getTimerTick();
		while ((getTimerTick() - iStart) < 90) {
			if (isTimeout()) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return -1;
			}
			if (m_sslSocketChannel.available() > 0) {
				bRecv = m_sslSocketChannel.read(1);
				break;
			}
			/* yield 200 ms */
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				Log.exceptionLog(e);
			}
		}

		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
				Log.Convert2Hex(new String(bRecv), 1));

		if (bRecv[0] != ack[0]) { // receive ACK is error
			transResult.Msg = "RECV ACK ERROR";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}

		return 0;
	}

	/**
	 * receive data from server
	 * 
	 * @param recv
	 *            string recv from server
	 * @throws IOException
	 */
	private int SocketRecv(String recv, int timeout) throws IOException {
		String myCompleteMessage = "";
		String[] items;
		String sep = "";
		sep += (char) 0x1c;
		int receFlag = 0;

		// At most six reading rounds: an LRC failure uses up a round, a status report does not
		// because of i--, and an accepted frame is ACKed while the loop goes on waiting for EOT.
		for (int i = 0; i < 6; i++) {
			myCompleteMessage = "";
			int iStart = getTimerTick();
			// Busy-waits timeout/100 ticks before each read, for example 600 ticks for a timeout
			// of 60000, with no sleep and no timeout or cancel check.
			while ((getTimerTick() - iStart) < (int) (timeout / 100)) {
			}

			try {
					int len = 0;
					// Drains whatever the channel holds, pausing 50 ms between chunks so that a
					// reply arriving in pieces is gathered into one string.
					while ((len = m_sslSocketChannel.available()) > 0) {
						byte[] myReadBuffer = new byte[len];
						myReadBuffer = m_sslSocketChannel.read(len);
						myCompleteMessage = myCompleteMessage + new String(myReadBuffer);
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes ="
								+ myCompleteMessage.length());
						Thread.sleep(50);
					}
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				Log.exceptionLog(ex);
			}
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
					Log.Convert2Hex(myCompleteMessage, 1));

			/* receive response 0x04 EOT or NULL data, socket occur error */
			if (myCompleteMessage.length() == 0) {
				/* send NAK */
				m_sslSocketChannel.write(ByteBuffer.wrap(nak));
				// Nothing was received: after the NAK the loop is left, so the method clears
				// response and returns -3.
				break;
			}

			// EOT ends the exchange: the result is 0 if a data frame was accepted since the last
			// status report, and -2 otherwise.
			if (myCompleteMessage.charAt(0) == 0x04) {
				/* receive EOT, current session is OK */
				if (receFlag == 1)
					return 0;
				else
					return -2;
			}

			// A sixth round without EOT gives -1, checked before the LRC, so the sixth message is
			// never ACKed.
			if (i == 5) { // Error over 6 times
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
				return -1;
			}

			/* check LRC */
			if (!POSLinkCommon.checkLrc(myCompleteMessage)) {
				/* read char error, send NAK */
				m_sslSocketChannel.write(ByteBuffer.wrap(nak));
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
						Log.Convert2Hex(String.valueOf((char) 0x15), 1));
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
				continue;
			}

			// Once a frame passes the LRC, this flag makes a later EOT count as a completed
			// exchange.
			receFlag = 1;

			/* strip A35 */
			if (myCompleteMessage.substring(3, 6).contentEquals("A35")) {
				// Drops the first three and last two characters and splits on the 0x1c separator;
				// a non-empty fifth field is parsed into reportedStatus, and the frame is not kept
				// as the reply.
				items = (myCompleteMessage.substring(3, myCompleteMessage.length() - 2)).split(sep);
				if (!items[4].isEmpty()) {
					reportedStatus = Integer.parseInt(items[4]);
					hasReportedStatus = true;
					iStart = getTimerTick();
					i--;
					receFlag = 0;
					continue;
				}
			}

			recv = myCompleteMessage;
			// Keeps the frame minus its first three and last two characters, so a 40-character
			// frame leaves 35; a later frame before EOT overwrites it.
			response = myCompleteMessage.substring(3, myCompleteMessage.length() - 2);
			/* send ACK to server */
			m_sslSocketChannel.write(ByteBuffer.wrap(ack));
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
					Log.Convert2Hex(String.valueOf((char) 0x06), 0));
		}

		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "socket recv error over 6 times");
		response = "";
		return -3;
	}


}
