/*
 * Sends each queued request over a plain TCP socket and collects the reply with an ACK, NAK and
 * EOT exchange. For each entry in requestsList, process() opens a new socket with timeOut as both
 * the connect and read timeout, wraps it in the writer and reader held in wStream and rStream, and
 * then calls SocketSend and SocketRecv. SocketSend waits for an ACK character, while SocketRecv
 * fills the shared response field and can inject a cancel command when cancelFlag is raised. A
 * failure returns transResult at once; only finishing all requests sets Msg to SUCC.
 */
package com.pax.poslink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

class ProcessTcp extends ProcessBase {
	/* process information */
	protected String ip = "";
	protected int port = 0;

	protected Socket m_Socket = null;

	/**
	 * Both streams are rebuilt for each request, and SocketSend and SocketRecv use them without a
	 * null check, so the helpers may run only after process() has built them.
	 */
	protected PrintWriter wStream = null;
	protected BufferedReader rStream = null;

	/**
	 * Leaves ip and port at their defaults for a subclass constructor to fill in.
	 */
	protected ProcessTcp() {

	}

	public ProcessTcp(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
	}

	@SuppressWarnings("resource")
	@Override
	/**
	 * send command strings to TCP server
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
			// Restarts the tick count that every timeout and wait loop below reads, so each
			// request has its own timing.
			setTimerTick(0);

			// Waits 500 ms between requests, after the previous socket has closed, before
			// connecting again.
			if (i > 0) {
				Thread.sleep(500);
			}
			/*******************/
			/* open Socket */
			/******************/
			try {
				m_Socket = new Socket();
				InetSocketAddress seraddress = new InetSocketAddress(ip, port);
				// timeOut bounds the connect and, through setSoTimeout, every blocking read on
				// this socket.
				m_Socket.connect(seraddress, timeOut);
				m_Socket.setSoTimeout(timeOut);
			} catch (IOException e) {
				transResult.Msg = "CONNECT ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (IllegalArgumentException e) {
				transResult.Msg = "IP FORMAT ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (Exception e) {
				transResult.Msg = "CONNECT ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			}

			try {

				// Autoflush is on, but the later print and write calls still flush by hand,
				// because PrintWriter autoflushes only on println, printf and format.
				wStream = new PrintWriter(m_Socket.getOutputStream(), true);
				rStream = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
			} catch (IOException e) {
				Log.exceptionLog(e);
			}

			if (isTimeout()) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}

			/**********************/
			/* send data to server */
			/**********************/
			iRet = SocketSend(requestsList.get(i), timeOut);
			if (iRet < 0) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}

			if (isTimeout()) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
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
			iRet = SocketRecv(recv, timeOut);
			if (iRet < 0) {
				// SESSION END and the other non -3 codes only set Msg; the response check below
				// still decides whether the request failed.
				if (iRet == -2) {
					transResult.Msg = "SESSION END";
				} else if (iRet == -3) {
					// On -3 the streams are dropped and the socket is closed.
					transResult.Msg = "SOCKET RECV EOT ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					rStream = null;
					wStream = null;
					m_Socket.close();
					return transResult;
				} else {
					transResult.Msg = "RECV DATA ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
				}
			}

			// A reply counts as success only if it has at least 15 characters and six zeros within
			// characters 9 to 14; anything shorter, including an empty response, fails.
			if (response.length() >= 15 && response.substring(9, 15).contains("000000"))// success
			{
			} else {
				transResult.Msg = "RECV DATA ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}

			m_Socket.close();
		}

		rStream = null;
		wStream = null;
		transResult.Msg = "SUCC";
		m_Socket.close();
		return transResult;
	}

	/**
	 * send data to TCP server
	 * 
	 * @param buf
	 *            string need send
	 * @throws IOException
	 */
	private int SocketSend(String buf, int timeout) throws IOException {
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));

		char[] bRecv = new char[2];
		// 重置状态
		bRecv[0] = 0;

		if (isTimeout()) {
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}

		// The request is written once, with no retry, and then ready() is polled in a tight loop
		// for up to 90 ticks until one character can be read.
		wStream.write(buf);
		wStream.flush();
		int iStart = getTimerTick();
		while ((getTimerTick() - iStart) < 90) {
			try {
				if (!isTimeout()) {
					if (rStream.ready()) {
						rStream.read(bRecv, 0, 1);
						break;
					}
				} else {
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					return -1;
				}
			} catch (IOException e) {
				// A read error while polling is only logged, and polling goes on until the tick
				// limit.
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), e.getMessage());
			}
		}
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
				Log.Convert2Hex(String.valueOf(bRecv[0]), 1));

		// If no character arrived, bRecv[0] is still 0 and this reports RECV ACK ERROR, just as
		// any other reply character would.
		if (bRecv[0] != 0x06) { // receive ACK is error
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
	 */
	private int SocketRecv(String recv, int timeout) {
		char[] myReadBuffer = new char[1024];
		String myCompleteMessage = "";
		int numberOfBytesRead = 0;
		String[] items;
		String sep = "";
		sep += (char) 0x1c;
		int receFlag = 0;

		// At most six reading rounds; each first waits up to timeout/100 ticks for data, for
		// example 600 ticks for a timeout of 60000, polling every 200 ms.
		for (int i = 0; i < 6; i++) {
			myCompleteMessage = "";

			int iStart = getTimerTick();
			while ((getTimerTick() - iStart) < (int) (timeout / 100)) {
				// A timeout while waiting returns -3 with response cleared if a frame was already
				// ACKed, and -1 otherwise.
				if (isTimeout()) {
					if (receFlag == 1) {
						response = "";
						return -3;
					} else {
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
						return -1;
					}
				}
				// A cancel request (cancelFlag 1) is sent once from inside the wait, and setting
				// the flag to 2 keeps it from being sent again on later polls.
				if (1 == cancelFlag) {
					StringBuffer mesCancel = new StringBuffer();
					packCancelCommand(mesCancel);

					wStream.print(mesCancel.toString());
					wStream.flush();
					cancelFlag = 2;
					m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
							"Cancelling... " + Log.Convert2Hex(mesCancel.toString(), 0));
				}
				try {
					if (rStream.ready()) {
						break;
					} else {
						Thread.sleep(200);
					}

				} catch (Exception e) {
					Log.exceptionLog(e);
				}
			}

			try {
				// Reads in chunks of up to 1024 characters with a 100 ms pause after each, until
				// the reader has nothing ready; if the wait ended with nothing ready, the first
				// read blocks for up to the socket read timeout.
				do {
					try {
						numberOfBytesRead = rStream.read(myReadBuffer, 0, myReadBuffer.length);
					} catch (IOException e) {
						Log.exceptionLog(e);
					}
					if (numberOfBytesRead > 0) {
						StringBuilder sb = new StringBuilder(myCompleteMessage);
						sb.append(myReadBuffer, 0, numberOfBytesRead);
						myCompleteMessage = sb.toString();
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes ="
								+ myCompleteMessage.length());
					}
					/* yield 100 ms */
					Thread.sleep(100);
				} while (rStream.ready());
			} catch (Exception ex) {
				Log.exceptionLog(ex);
			}

			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
					Log.Convert2Hex(myCompleteMessage, 1));

			/* receive response 0x04 EOT or NULL data, socket occur error */
			if (myCompleteMessage.length() == 0) {
				/* rewind pos */
				try {
					// Empty read: reset() is tried and any IOException logged, then a NAK goes out
					// and the loop is left, so the method returns -3.
					rStream.reset();
				} catch (IOException e) {
					Log.exceptionLog(e);
				}
				/* send NAK */
				wStream.print((char) 0x15);
				wStream.flush();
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

			// A sixth round without EOT gives -1, checked before the LRC, so that message is never
			// ACKed; an earlier LRC failure sends a NAK and uses up a round.
			if (i == 5) { // Error over 6 times
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
				return -1;
			}

			/* check LRC */
			if (!POSLinkCommon.checkLrc(myCompleteMessage)) {
				/* read char error, send NAK */
				/* rewind pos */
				try {
					rStream.reset();
				} catch (IOException e) {
					Log.exceptionLog(e);
				}
				/* send NAK */
				wStream.print((char) 0x15);
				wStream.flush();
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
						Log.Convert2Hex(String.valueOf((char) 0x15), 1));
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
				continue;
			}

			receFlag = 1;

			/* strip A35 */
			if (myCompleteMessage.substring(3, 6).contentEquals("A35")) {
				// A status frame, with A35 after the first three characters, is split on 0x1c; a
				// non-empty fifth field goes to reportedStatus, and the round is not counted.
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
			wStream.print((char) 0x06);
			wStream.flush();
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
					Log.Convert2Hex(String.valueOf((char) 0x06), 0));
		}

		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "socket recv error over 6 times");
		response = "";
		return -3;
	}


}
