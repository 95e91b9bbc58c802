/*
 * Sends each queued request to a terminal over a Bluetooth link and checks each framed reply
 * before sending the next one. process opens the link, then for each request calls BLUETOOTHSend,
 * which splits the text into 255-character chunks and sends them through BLUETOOTHSendLimit. It
 * then calls BLUETOOTHRecv, which reads reply frames through the two RecvBlueTooth methods. These
 * methods share the connection, the inherited transResult, response, reportedStatus, cancelFlag
 * and timer fields, so they must run only inside process after connect. A failure at any step sets
 * transResult.Msg, disconnects in most paths and returns early.
 */
package com.pax.poslink;

import java.util.Arrays;

class ProcessBt extends ProcessBase {
	/**
	 * Built fresh on each process call from the three fields below and disconnected before process
	 * returns on most paths.
	 */
	private bluetooth icomm = null;
	private Object context = null;
	private Class<?> contextType = null;
	String macAddr = "";
	
	/**
	 * Only stores the connection parameters; nothing is opened until process runs.
	 */
	public ProcessBt(Object context, Class<?> contextType, 
			String macAddr) {
		super();
		this.context = context;
		this.contextType = contextType;
		this.macAddr = macAddr;
	}
	
	/**
	 * Returns transResult with Code OK only when every request was sent and answered; otherwise
	 * transResult carries the failing step's message.
	 */
	@Override
	public ProcessTransResult process() throws Exception {
		// Without the Bluetooth class the call fails before initTran or any connection attempt.
		if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.BT) == null) {
			transResult.Msg = "NO BLUETOOTH JAR";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return transResult;
		}
		
		initTran();
		
		icomm = new bluetooth(context, contextType, macAddr);
		
		//Connect 
		try {
			// The connect timeout must be set before connect so that the inherited timeOut also
			// bounds the connection attempt.
			icomm.setConnectTimeout(timeOut);
			icomm.connect();
		} catch (BluetoothException e) {
			com.pax.poslink.Log.exceptionLog(e.getMessage());
			transResult.Msg = "CONNECT ERROR";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return transResult;
		}
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "CONNECTED");
		
		// Per-request state is cleared so that a cancel, status or response left from the previous
		// request does not leak into this one.
		for (int i = 0; i < requestsList.size(); i++) {
			cancelFlag = 0;
			reportedStatus = -1;
			response = "";
			setTimerTick(0);
		
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Sending Start " + i);
			//Send Request
			int iRet = 0;
			iRet = BLUETOOTHSend(requestsList.get(i));
			if (iRet < 0) {
				transResult.Msg = "SEND DATA ERROR";
				icomm.disconnect();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " "+iRet);
				return transResult;
			}
			
			// A send that returns success can still have used up the overall time budget, so the
			// receive step is skipped in that case.
			if (isTimeout()) {
				icomm.disconnect();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			}
		
			// Receive Response
			String recv = "";
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recving Start " + i);
			iRet = BLUETOOTHRecv(recv, timeOut);
			if (iRet < 0) {
				transResult.Msg = "RECV DATA ERROR";
				icomm.disconnect();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " " + iRet);
				return transResult;
			} else {
				// substring(9, 15) is exactly six characters, so contains acts as an equality
				// test; a response shorter than 15 characters fails before substring can throw.
				if (response.length()<15 || !response.substring(9, 15).contains("000000")) {
					transResult.Msg = "RECV DATA ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					icomm.disconnect();
					return transResult;
				}
			}
		}
		// Success is set only after the loop completes for all requests.
		icomm.disconnect();
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		
		return transResult;
	}
	
	/**
	 * Splits buf into 255-character pieces; for 600 characters count is 600/255 = 2 plus 1 for the
	 * remainder, giving pieces 0-255, 255-510 and 510-600. Exactly 255 characters takes the
	 * single-send branch.
	 */
	private int BLUETOOTHSend(String buf) {
		int iRet = 0;	
		int offsetcount = 0;
		int count = 0;		

		if (buf.length() > 255) {
			String temp = "";
			
			icomm.reset();

			count = buf.length() / 255;
			if (buf.length() % 255 != 0) {
				count++;
			}

			for (int i = 0; i < count; i++) {
				boolean isMulti = false;
				temp = "";
				// Only the last piece waits for an acknowledgement; earlier pieces are sent back
				// to back.
				if (i == count - 1) {
					isMulti = false;
					temp = buf.substring(offsetcount);
				} else {
					isMulti = true;
					temp = buf.substring(offsetcount, offsetcount+255);
				}
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "count " + count + " send str:" + temp);
				// The first failing piece ends the send with its negative code, and the later
				// pieces are not sent.
				iRet = BLUETOOTHSendLimit(isMulti, temp);
				if (iRet < 0) {
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
					return iRet;
				}
				offsetcount += 255;
			}
			
		}
		else
		{
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "buf =" + buf);
			iRet = BLUETOOTHSendLimit(false, buf);
			if (iRet < 0) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
				return iRet;
			}
		}
		
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send all data success");
		return 0;
	}
	
	/*
	* @param isMulti - if true,didn't wait for ACK;false,need to receive ACK.
	*/   
	private int BLUETOOTHSendLimit(boolean isMulti, String buf) {
		// Makes up to three attempts. It returns 0 after the send when isMulti is true, or on a
		// received ACK byte; -1 when the overall timeout has passed; -2 on a send exception; and
		// -3 when three attempts get no ACK.
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "start bluetooth send" );

		int i = 0;
		byte[] bRecv = new byte[2];

		for (i = 0; i < 3; i++)
		{
			// The overall timeout is checked before every attempt, so a retry never starts after
			// the deadline.
			if (isTimeout())
			{
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return -1;
			}
			//SEND
			try {
				// The link is reset before each send, so a resend starts from a clean state.
				icomm.reset();
				icomm.send(buf.getBytes());
			} catch (BluetoothException e) {
				com.pax.poslink.Log.exceptionLog(e.getMessage());
				transResult.Msg = "SEND DATA ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg );
				return -2;
			}
			
			if (isMulti == true) {
				return 0;
			}
			// receive ACK
			
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "wait for ACK..." );
			// Each attempt waits up to 3000 for the one-byte ACK.
			icomm.setTransTimeout(3000);
			try {
				bRecv = icomm.recv(1);
				// An empty read, a non-ACK byte and a receive exception each use up one of the
				// three attempts.
				if (bRecv.length == 0) {
					continue;
				} else {
					if (bRecv[0] != 6) {
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "READ Not ACK" + bRecv[0] + " TRY RESEND" );
						continue;
					}
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ACK, return" );
					return 0;
				}
			} catch (BluetoothException e) {
				com.pax.poslink.Log.exceptionLog(e.getMessage());
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ERROR, TRY RESEND" );
			}
		}
		if (i == 3) {
			transResult.Msg = "SEND DATA ERROR";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SEND DATA ADD RECV ACK ERROR" );
			return -3;	
		} else {
			transResult.Msg = "SEND DATA ERROR";
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg );
			return -4;
		}
	}
		
	/**
	 * Reads the first frame, then reads one control byte: EOT finishes the reply, while STX
	 * following a packet whose first byte is '1' means another packet follows. Any other byte gets
	 * a NAK. On success the reply text is stored in response. Returns 0, -1 on errors, -2 on the
	 * overall timeout and -3 on a receive timeout or too many bad control bytes.
	 */
	private int BLUETOOTHRecv(String recv, int iTimeOut) {
	 	int iRet = 0;
	 	int iRecvLen[] = new int[2];
	 	byte[] sRecvBuf = new byte[5*1024];
		Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
	 	
		int statusLen = 0;
		
		// iRecvLen[0] is passed in as the buffer capacity and comes back as the received length.
		iRecvLen[0] = 5*1024;
	 	iRet = RecvBlueToothByETX(sRecvBuf, iRecvLen, iTimeOut);

		int reqlen = 0;
		
		// The first frame is split on the FS character. When it has at least seven fields and the
		// second is "A09", field 5 gives the expected length; for "3000" both buffers get 3100
		// bytes. Otherwise 20480 is used. A non-numeric field 5 throws NumberFormatException out
		// of process.
		String seq = "\u001C";
		String temp = new String(sRecvBuf);
		String[] items = temp.split(seq);
		if (items.length >= 7 && items[1].equals("A09"))
		{
			reqlen = Integer.parseInt(items[5]);
		}
		else
		{
			reqlen = 20480;	
		}

		byte[] returnBuf = new byte[reqlen+100]; 
		byte[] sRecvBufStatus = new byte[reqlen+100];
		Arrays.fill(returnBuf, 0, returnBuf.length, (byte) 0);
		Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);

	 	if (iRet == 0)
	 	{
	 		// iNak counts stray control bytes and read exceptions; five of them end the loop.
	 		int iNak = 0;
	 		byte[] sTmp = new byte[2];
	 		while (iNak < 5)
	 		{
	 			if (isTimeout())
	 			{
	 				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg );
	 				return -2;
	 			}
	 			
	 			try {
					// Each control-byte read may wait up to 30000; an empty read does not raise
					// iNak, so only isTimeout ends a silent link.
					icomm.setTransTimeout(30000);
                    sTmp = icomm.recv(1);
                    
                    if (sTmp.length == 0) {
                    	continue;
                    }
                    else {
                    	if (sTmp[0] == 4) {
                        	// With statusLen still 0 the reply was a single packet. Its bytes from
                        	// offset 2 up to but not including the final byte are copied, and an
                        	// ETX is appended; for iRecvLen 40 that is 37 bytes with ETX at index
                        	// 37.
                        	if (statusLen == 0) {
                        		Arrays.fill(sRecvBufStatus, 0, sRecvBuf.length, (byte) 0);
                				
                            	//need copy end to status buffer
                				System.arraycopy(sRecvBuf,2, sRecvBufStatus,0,
                						iRecvLen[0] - 3);
                				
                				//clear receive buffer
                				Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                				//status buffer copy to response buffer
                				System.arraycopy(sRecvBufStatus,0,returnBuf, 0,
                						iRecvLen[0] - 3);
                				//set ETX at the end
                				returnBuf[iRecvLen[0] - 3] = 0x03;
                				// 40 - 2 = 38, which is the 37 copied bytes plus the appended ETX.
                				iRecvLen[0] -= 2;
	                    		break;
                        	} else {
                        		//recved last buffer
								if (iRecvLen[0] < 3 || statusLen + iRecvLen[0] - 3 >= sRecvBufStatus.length) {
									transResult.Msg = "Recv Error";
									m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
									return -1;
								}
								System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
								
								// statusLen is the end of the joined payload, so the ETX goes
								// right after the last appended byte.
								statusLen = statusLen + iRecvLen[0] - 3;
								sRecvBufStatus[statusLen] = 0x03;
								
								//clear recv buffer
								Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
								
								//sRecvBufStatus copy to response buffer
								System.arraycopy(sRecvBufStatus,0,returnBuf,0,statusLen+1);
								// The length counts the trailing ETX.
								iRecvLen[0] = statusLen + 1;
								break;
                        	} 
                    	} else if (sTmp[0] == 2) {
                    		if (sRecvBuf[0] == 0x31) {
                    			// more packets follow: append this one and receive the next
                    			if (iRecvLen[0] < 3 || statusLen + iRecvLen[0] - 3 >= sRecvBufStatus.length) {
                    				transResult.Msg = "Recv Error";
                    				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    				return -1;
                    			}
                    			System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                    			statusLen = statusLen + iRecvLen[0] - 3;
                    			// Each good continuation packet restarts the bad-byte count and
                    			// the capacity for the next frame.
                    			iNak = 0;
                    			iRecvLen[0] = 5*1024;
                    			//clear recv buffer
                				Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                				// The STX of the next packet was already taken by the one-byte
                				// read above, so the variant that does not expect STX reads the
                				// rest.
                				int ii = RecvBlueToothtByETXwithoutSTX(sRecvBuf,iRecvLen,iTimeOut);
                				if (ii != 0) {
	 	                   			// -1 stays a receive error; any other failure, including -2
	 	                   			// from isTimeout, is reported as a timeout with code TimeOut.
	 	                   			if (ii == -1) {
	 	                   				transResult.Msg = "Recv Error";
	 	                   				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg );
	 	                   				return -1;
	 	                   			} else {
	 	                   				transResult.Msg = "TIME OUT";
	 	                   				transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
	 	                   				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
	 	                   				return -3;
	 	                   			}
                           		}
                    		} else { 
                    			transResult.Msg = "Recv Error";
                    			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    			return -1;
                    		}
                    	} else {
                    		// Any byte other than STX or EOT is answered with NAK and counted.
                    		iNak++;
                    		icomm.reset();
                    		String sSednTmp = "";
                    		sSednTmp += (char)0x15;
                    		try {
                				icomm.send(sSednTmp.getBytes());
                			} catch (BluetoothException e) {
                				com.pax.poslink.Log.exceptionLog(e.getMessage());
                				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send NAK error");
                				return -1;
                			}
                    		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv not STX or EOT, continue");
                    	}
                    }
				} catch (BluetoothException e) {
					com.pax.poslink.Log.exceptionLog(e.getMessage());
                    // A read exception is counted and answered with ACK before the next read.
                    iNak++;
                    icomm.reset();
                    String sSednTmp = "";
                    sSednTmp += (char)0x06;
                    try {
                		icomm.send(sSednTmp.getBytes());
                	} catch (BluetoothException e1) {
                		com.pax.poslink.Log.exceptionLog(e1.getMessage());
                		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send ACK error");
                		return -1;
                	}
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv");
				}
	 		}

			// Five bad bytes or exceptions end in the same -3 as a receive timeout.
			if (iNak == 5) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error");
				return -3;
			}
				
			response = "";
		    // new String uses the platform default charset, and the text is cut before the byte
		    // ahead of the first zero; for "ABC", then ETX, then a zero at index 4, response
		    // becomes "ABC".
		    String changeTmp = new String(returnBuf);
			recv = "";
			recv = changeTmp;
			
			int totalLen = changeTmp.indexOf(0);
			response = changeTmp.substring(0,totalLen-1);
			m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv success, m_sResponse = " + response);
	 		return 0;
	 	}
	 	else if (iRet == -1) {
	 		transResult.Msg = "Recv First Error";
	 		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
	 		return -1;
	 	}
	 	else {
	 		transResult.Msg = "Recv timeout";
	 		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
	 		return -3;
	 	}
	}
	
	/*
	* Fun :receive data by terminator
	* Param byte[] sRecvBuf: receive buffer
	* Param int[] iRecvLen: receive length 
	* Param int iTimeOut: timeout
	*/

	private int RecvBlueToothByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut)
	{
		// Collects one frame, STX through ETX plus a trailing check byte, answering ACK when
		// common.lrc over the bytes after STX and before the check byte matches, or NAK otherwise.
		// Returns 0 with the payload, -1 on send failure, -2 on the overall timeout and -3 when
		// the rounds run out. The inner loop runs while the elapsed ticks since iStart stay below
		// iTimeOut/100.
		int iRetries = 0;
		int iRecved = 0;
		int iGotETX = 0;
		int iGotLRC = 0;
		byte cRecvCh = 0;
		byte[] sRecved = new byte[20480];
		byte[] sRecv = new byte[2];

		String sep = "";
		sep += (char) 0x1c;
		
		int iStart = getTimerTick();
		int iMax = iRecvLen[0];
		
		Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);

		while (iRetries++ < 3)
		{
			while (getTimerTick() - iStart < iTimeOut / 100)
			{
				if (isTimeout())
				{
					iRecvLen[0] = 0;
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg );
					return -2;
				}
				
				//CancelFlag
				if (1 == cancelFlag) {
					StringBuffer sb = new StringBuffer();
					packCancelCommand(sb);
					try {
						icomm.reset();
						icomm.send(sb.toString().getBytes());
					} catch (BluetoothException e) {
						com.pax.poslink.Log.exceptionLog(e.getMessage());
						transResult.Msg = "Send cancel command error";
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
						return -1;
					}
					cancelFlag = 2;
				}
				
				Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
				
				try {
					// Each byte read waits at most 500, and empty reads just poll again.
					icomm.setTransTimeout(500);
					sRecv = icomm.recv(1);
						
					if (sRecv.length == 0)
					{
						continue;
					}
					else
					{
						if (iRecved == 0)
						{
							// A frame that does not start with STX is still stored, but it is
							// marked for NAK and then thrown away.
							if (sRecv[0] != 2)
							{
								cRecvCh = 0x15;
							}
						}
						else
						{
							// iGotETX is tested before the ETX check so that the byte after ETX is
							// marked as the check byte, not the ETX itself.
							if (iGotETX == 1)
							{
								iGotLRC = 1;
							}
							if (sRecv[0] == 3)
							{
								iGotETX = 1;
							}
						}
						sRecved[iRecved++] = sRecv[0];
					}

				} catch (BluetoothException e) {
					com.pax.poslink.Log.exceptionLog(e.getMessage());
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");
					continue;
				}
				// Filling the caller's capacity without a complete frame forces a NAK.
				if (iMax == iRecved)
				{
					cRecvCh = 0x15;
				}

				if (cRecvCh != 0 || iGotLRC != 0) {
					if (iGotLRC != 0)
					{
						String sLrc = new String(sRecved);
						sLrc = sLrc.substring(1, iRecved - 1);
						
						if (sRecved[iRecved - 1] != common.lrc(sLrc))
						{
							transResult.Msg = "LRC Verify Error";
							cRecvCh = 0x15;
						}
						else
						{
							// A valid frame with "A35" at offset 2 and a non-empty field 4 only
							// updates reportedStatus. It gets no reply, and the timer restarts
							// while waiting for the real frame.
							if (sLrc.substring(2, 2 + 3).contentEquals("A35"))
							{
								String[] items = sLrc.substring(2, sLrc.length() -1).split(sep);
								if (!items[4].isEmpty()) {
									reportedStatus = Integer.parseInt(items[4]);
									
									cRecvCh = 0;
									iRecved = 0;
										
									Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
										
									iGotLRC = 0;
									iGotETX = 0;
									iStart = getTimerTick();
									continue;
								}
							}
							cRecvCh = 0x06;
						}
					}
					
					icomm.reset();
					byte[] bTmp = new byte[1];
					bTmp[0] = cRecvCh;
					String sSendTmp = "";
					sSendTmp = new String(bTmp);
					try {
						icomm.send(sSendTmp.getBytes());
					} catch (BluetoothException e) {
						com.pax.poslink.Log.exceptionLog(e.getMessage());
						transResult.Msg = "send data Error";
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
						return -1;
					}
					
					// Drops the STX and the check byte; STX, 6 data bytes, ETX and the check byte
					// make iRecved 9 and iRecvLen 7, which includes the ETX.
					if (cRecvCh == 0x06) {
						iRecvLen[0] = iRecved - 2;
						Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
						System.arraycopy(sRecved,1,sRecvBuf,0,iRecvLen[0]);
						return 0;
					}
					else
					{
						// After a NAK the state is cleared and the same window keeps listening for
						// a resend.
						cRecvCh = 0;
						iRecved = 0;
						
						Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
						
						iGotLRC = 0;
						iGotETX = 0;
					}
				}
			}
		}
		// Reached only after all three rounds expire; the length is zeroed so callers see no data.
		iRecvLen[0] = 0;
		transResult.Msg = "TIME OUT";
		transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
		return -3;
	}
	
	/**
	 * Same framing as RecvBlueToothByETX for a packet whose STX was already consumed: there is no
	 * start-byte check, no cancel handling, and the check runs from index 0.
	 */
	private int RecvBlueToothtByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) {
		int iRetries = 0;
		int iRecved = 0;
		int iGotETX = 0;
		int iGotLRC = 0;
		byte cRecvCh = 0;
		byte[] sRecved = new byte[20480];
		byte[] sRecv = new byte[2];

		String sep = "";
		sep += (char) 0x1c;
		
		int iStart = getTimerTick();
		int iMax = iRecvLen[0];
		
		Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);

		while (iRetries++ < 3) {
			while (getTimerTick() - iStart < iTimeOut / 100) {
				if (isTimeout()) {
					iRecvLen[0] = 0;
					return -2;
				}
				Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
				try {
					icomm.setTransTimeout(500);
					sRecv = icomm.recv(1);
					
					if (sRecv.length == 0) {
						continue;
					} else {
						if (iGotETX == 1) {
							iGotLRC = 1;
						}
						if (sRecv[0] == 3) {
							iGotETX = 1;
						}
						sRecved[iRecved++] = sRecv[0];
					}
				} catch (BluetoothException e) {
					com.pax.poslink.Log.exceptionLog(e.getMessage());
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");
					continue;
				}
				if (iMax == iRecved) {
					cRecvCh = 0x15;
				}

				if (cRecvCh != 0 || iGotLRC != 0) {
					if (iGotLRC != 0) {
						String sLrc = new String(sRecved);
						// The check covers every byte before the check byte, because no STX is
						// held in the buffer.
						sLrc = sLrc.substring(0, iRecved - 1);		
						if (sRecved[iRecved - 1] != common.lrc(sLrc))	{
							cRecvCh = 0x15;
						} else {
							if (sLrc.substring(2, 2+3).contentEquals("A35")) {
								String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
								if (!items[4].isEmpty()) {
									reportedStatus = Integer.parseInt(items[4]);
									cRecvCh = 0;
									iRecved = 0;		
									Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
									iGotLRC = 0;
									iGotETX = 0;
									iStart = getTimerTick();
									continue;
								}
							}
							cRecvCh = 0x06;
						}
					}
					
					icomm.reset();
					byte[] bTmp = new byte[1];
					bTmp[0] = cRecvCh;
					String sSendTmp = "";
					sSendTmp = new String(bTmp);
					try {
						icomm.send(sSendTmp.getBytes());
					} catch (BluetoothException e) {
						com.pax.poslink.Log.exceptionLog(e.getMessage());
						transResult.Msg = "send data Error";
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
						return -1;
					}
					if (cRecvCh == 0x06) {
						// Only the check byte is dropped; 6 data bytes, ETX and the check byte
						// give iRecved 8 and iRecvLen 7.
						iRecvLen[0] = iRecved - 1;
						Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
						System.arraycopy(sRecved, 0 , sRecvBuf, 0, iRecvLen[0]);
						return 0;
					}
					else
					{
						cRecvCh = 0;
						iRecved = 0;
						
						Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
						
						iGotLRC = 0;
						iGotETX = 0;
					}
				}
			}
		}
		// Same timeout result as the STX variant, so BLUETOOTHRecv maps it to its timeout branch.
		iRecvLen[0] = 0;
		transResult.Msg = "TIME OUT";
		transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), ">recv timeout");
		return -3;
	}
}
