package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class RequestTransaction extends ProcessBase {
	private IConnection connection;

	public RequestTransaction(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public ProcessTransResult process() throws Exception {
		initTran();
		String str = requestsList.get(0);
		String packetFlag = str.substring(1, 2);
		String[] seglist = str.split(",");
		boolean isMultiPacket = ("1".equals(packetFlag) || "0".equals(packetFlag)) && !"A18".equals(seglist[0]);
		if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ){
			return sendPjFile();
		}
		if (isMultiPacket) {
			return sendRequests();
		}
		return sendFileRequests();
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}

	private boolean connect() {
		int ret = connection.connect();
		if (ret < 0) {
			if (ret == -1) {
				transResult.Msg = "CONNECT ERROR";
			} else {
				if (ret == -3) {
					transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
				} else {
					transResult.Msg = "CONNECT ERROR";
				}
			}
			getLog().e(transResult.Msg);
			return false;
		}
		return true;
	}

	private ProcessTransResult sendRequests() throws Exception {
		// connect to device
		if(!connect()) return transResult;
		boolean isLastPacket = true;
		for (int iRequestIndex = 0; iRequestIndex < requestsList.size(); iRequestIndex++) {
			hasReportedStatus = false;
			response = "";
			setTimerTick(0);
			String packetFlag = requestsList.get(iRequestIndex).substring(1, 2);
			if (!"0".equals(packetFlag)) {
				isLastPacket = false;
			} else {
				isLastPacket = true;
			}
			if (isTimeout()) {
				getLog().e(transResult.Msg);
				return transResult;
			}
			int iRet = sendRequest(requestsList.get(iRequestIndex));
			if (iRet < 0) {
				getLog().e(transResult.Msg + iRet);
				return transResult;
			}
			if (isTimeout()) {
				getLog().e(transResult.Msg);
				return transResult;
			}
			if (isLastPacket) {
				iRet = receiveResponse(this.timeOut, iRequestIndex == requestsList.size()-1);
				if (iRet < 0) {
					if (iRet == -2) {
							this.transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
					} else if (iRet == -3) {
							this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					} else if (iRet == -4) {
							this.transResult.Msg = "SOCKET RECV EOT ERROR";
					} else if (iRet == -1) {
							this.transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
					} else {
							this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}
					getLog().e(transResult.Msg+iRet);
					return transResult;
				}
				if (response.length() < 15) {
							if (!"TIME OUT".equals(transResult.Code.toString())) {
								this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
							}
					getLog().e(transResult.Msg);
					return transResult;
				} else {
					if(checkNeedAbort(response)){
						break;
					}
				}
			}
			cancelFlag = 0;
		}
		try {
			Thread.sleep(50L);
			this.connection.close();
		} catch (IOException e) {
			getLog().debugExceptionPrint(e);
		}
		this.transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		this.transResult.Msg = "SUCC";
		return transResult;
	}

	private ProcessTransResult sendFileRequests() throws Exception {
		File inputFile = null;
		FileInputStream inputStream = null;
		try {
			for (int iRequestIndex = 0; iRequestIndex < requestsList.size(); iRequestIndex++) {
				String requestLine = requestsList.get(iRequestIndex);
				String[] seglist = requestLine.split(",");
				if ("A18".equals(seglist[0])) {
					if (requestLine.split(",").length < 4) {
						transResult.Msg = "PACK ERROR ";
						getLog().v(transResult.Msg);
						return transResult;
					}

					if (inputFile == null) {
						inputFile = new File(seglist[1]);
					}

					if (inputStream == null) {
						inputStream = new FileInputStream(inputFile);
					}

					String base64Data = ManageRequestPacker.readBase64Chunk(inputStream, PaxStringUtil.parseInt(seglist[3]));

					String continueFlag = "";
					continueFlag = iRequestIndex == requestsList.size() - 1
							? continueFlag + "0" : continueFlag + "1";
					requestLine = ManageRequestPacker.buildFileChunkFrame(iRequestIndex, base64Data, continueFlag,
							seglist[2]);
				}
				hasReportedStatus = false;
				response = "";
				setTimerTick(0);
				// connect to device
				if (!connect()) {
					return transResult;
				}
				if (isTimeout()) {
					getLog().e(transResult.Msg);
					return transResult;
				}

				int iRet = sendRequest(requestLine);
				if (iRet < 0) {
					getLog().e(transResult.Msg + iRet);
					return transResult;
				}
				if (isTimeout()) {
					getLog().e(transResult.Msg);
					return transResult;
				}
				iRet = receiveResponse(this.timeOut, iRequestIndex == requestsList.size()-1);
				if (iRet < 0) {
					if (iRet == -2) {
						this.transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
					} else if (iRet == -3) {
						this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					} else if (iRet == -4) {
						this.transResult.Msg = "SOCKET RECV EOT ERROR";
					} else if (iRet == -1) {
						this.transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
					} else {
						this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}
					getLog().e(transResult.Msg+iRet);
					return transResult;
				}
				if (response.length() < 15) {
					if (!"TIME OUT".equals(transResult.Code.toString())) {
						this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}
					getLog().e(transResult.Msg);
					return transResult;
				}
				try {
					Thread.sleep(50L);
					this.connection.close();
				} catch (IOException e) {
					getLog().debugExceptionPrint(e);
				}
				if(checkNeedAbort(response)){
					break;
				}
				cancelFlag = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			transResult.Msg = "PACK ERROR ";
			getLog().v(transResult.Msg);
			return transResult;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.exceptionLog(e);
				}
			}
		}
		transResult.Msg = "SUCC";
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		return transResult;
	}

	/**
	 * PJ协议 - 分块发送文件
	 */
	private ProcessTransResult sendPjFile() throws Exception {
		if(!connect()) return transResult;
		File inputFile = null;
		InputStream inputStream = null;
		
		try {
			for (int iRequestIndex = 0; iRequestIndex < requestsList.size(); iRequestIndex++) {
				String requestLine = requestsList.get(iRequestIndex);
				String[] seglist = requestLine.split(",");
				

				if (seglist.length < 3) {
					transResult.Msg = "PACK ERROR ";
					getLog().v(transResult.Msg);
					return transResult;
				}

				if (inputFile == null) {
					inputFile = new File(seglist[1]);
				}

				if (inputStream == null) {
					inputStream = new FileInputStream(inputFile);
				}

				String base64Data = ManageRequestPacker.readBase64Chunk(inputStream, PJ_DATA_SIZE);

				String continueFlag = "";
				continueFlag = iRequestIndex == requestsList.size() - 1
							? continueFlag + "0" : continueFlag + "1";
					
				String position = String.valueOf(iRequestIndex * PJ_DATA_SIZE);
				String payload = ManageRequestPacker.buildUploadResourceJson(seglist[2], position, continueFlag, base64Data);
				
				if (StringUtils.isEmpty(payload)) {
					transResult.Msg = "PACK ERROR ";
					getLog().e(transResult.Msg);
					return transResult;
				}
				String packageToSend = ManageRequestPacker.buildPjHeader(payload, iRequestIndex, continueFlag, false);
				
				hasReportedStatus = false;
				response = "";
				setTimerTick(0);
				
				if (isTimeout()) {
					getLog().e(transResult.Msg);
					return transResult;
				}
				int iRet = sendRequest(packageToSend);
				if (iRet < 0) {
					getLog().e(transResult.Msg + iRet);
					return transResult;
				}
				
				if (isTimeout()) {
					getLog().e(transResult.Msg);
					return transResult;
				}
				iRet = receiveResponse(this.timeOut, iRequestIndex == requestsList.size()-1);
				if (iRet < 0) {
					if (iRet == -2) {
							this.transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
					} else if (iRet == -3) {
							this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					} else if (iRet == -4) {
							this.transResult.Msg = "SOCKET RECV EOT ERROR";
					} else if (iRet == -1) {
							this.transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
					} else {
							this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}
					getLog().e(transResult.Msg + iRet);
					return transResult;
				}
				
				// 检查响应
				if (response.length() < 15) {
					if (!"TIME OUT".equals(transResult.Code.toString())) {
						this.transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}
					getLog().e(transResult.Msg);
					return transResult;
				}
				cancelFlag = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			transResult.Msg = "READ ERROR";
			getLog().e(transResult.Msg);
			return transResult;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.exceptionLog(e);
				}
			}
		}

		try {
			Thread.sleep(50L);
			this.connection.close();
		} catch (IOException e) {
			getLog().debugExceptionPrint(e);
		}
		
		transResult.Msg = "SUCC";
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		return transResult;
	}

	private int sendRequest(String request) throws IOException {
		if (isTimeout()) {
			getLog().e(transResult.Msg);
			return -1;
		}
		connection.send(request);
		Integer ack = protocolType == ProtocolType.PROTOCOL_TYPE_PJ
				? receiveAckPj()
				: receiveAckLegacy();
		if (ack != null) {
			return ack;
		}
		transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
		return -1;
	}

	/**
	 * 接收PJ协议16字节ACK响应
	 * 第16字节为0x06则返回0，如果客户取消或者超时则返回-1，其他情况返回null
	 *
	 * @return 收到ACK返回0，客户取消或者超时返回-1，否则返回null
	 */
	private Integer receiveAckPj() throws UnsupportedEncodingException {
		byte[] buffer = new byte[16];
		int lastTime = getTimerTick();

		while (getTimerTick() - lastTime < 90) {
			if (isTimeout()) {
				getLog().e(transResult.Msg);
				return -1;
			}
			if (connection.ready()) {
				connection.receive(buffer, 0, 16);
				break;
			}
		}
		if (buffer[15] == 0x06) {
			return 0;
		} else {
			return null;
		}
	}

	/**
	 * 接收旧协议一字节ACK响应
	 * 如果收到0x06则返回0，如果客户取消或者超时则返回-1，其他情况返回null
	 *
	 * @return 收到ACK返回0，客户取消或者超时返回-1，否则返回null
	 */
	private Integer receiveAckLegacy() throws UnsupportedEncodingException {
		byte[] buffer = new byte[2];
		buffer[0] = 0;
		int hasResponse = 0;
		int lastTime = getTimerTick();

		while (getTimerTick() - lastTime < 90) {
			if (isTimeout()) {
				getLog().e(transResult.Msg);
				return -1;
			}
			if (connection.ready()) {
				hasResponse = 1;
				connection.receive(buffer, 0, 1);
				break;
			}
		}
		getLog().v(Log.convert2Hex(hasResponse != 0 ? new String(buffer, 0, 1, "iso-8859-1") : "", 1));
		if (buffer[0] == 0x06) {
			return 0;
		} else {
			return null;
		}
	}

	private int receiveResponse(int timeout, boolean isRecvLastPackage) throws IOException {
		char fs = 0x1C;
		String strFS = "" + fs;
		int receiveFlag = 0;

		for (int iRetryNumber = 0; iRetryNumber < 6; iRetryNumber++) {
			while (!isTimeoutFor(isRecvLastPackage)) {
				if (isTimeoutFor(isRecvLastPackage)) {
					if (receiveFlag == 1) {
						return 0;
					}
					getLog().e(transResult.Msg);
					return -1;
				}
				if (1 == cancelFlag) {
					StringBuffer buffer = new StringBuffer();
					packCancelCommand(buffer);
					connection.send(buffer.toString());
					cancelFlag = 2;
				}
				boolean isReady = true;
				try {
					isReady = connection.ready();
					if (!isReady)
						Thread.sleep(200);
					else
						break;
				} catch (Exception e) {
					Log.exceptionLog(e);
				}
			}
			if (iRetryNumber == 5) {
				String t = "TIME OUT";
				getLog().e(t);
				return -1;
			}

			StringBuilder responseBuffer = new StringBuilder();
			int nextReceiveFlag;

			while (true) {
				if (!isTimeoutFor(isRecvLastPackage)) {
					List<Byte> byteBuffer;
					receiveBytes(byteBuffer = new ArrayList<Byte>(4096), isRecvLastPackage);
					if (byteBuffer.size() == 0) {
						connection.reset();
						connection.send(String.valueOf('\u0015'));
						response = "";
						return -3;
					}
					if (isEotPacket(byteBuffer)) {
						getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(byteBuffer), 0, byteBuffer.size(), 1));
						if (receiveFlag == 1) {
							return 0;
						} else {
							return -2;
						}
					}

					// check data error,if iso-8859-1 has 'bad input
					// error',will explain 'STX' recv error
					// so we should remove usually this error data(usually STX
					// few)
					if (ArrayUtil.countOccurrences(byteBuffer.subList(0, byteBuffer.size() - 1).toArray(new Byte[byteBuffer.size() - 1]), (byte)2) >= 2) {
						int lastStxIndex = byteBuffer.lastIndexOf((byte)2);
						byteBuffer = byteBuffer.subList(0, lastStxIndex);
					}
					String str = new String(ArrayUtil.byteListToArray(byteBuffer), "iso-8859-1");
					getLog().v(Log.convert2Hex(str, 1));

					// check LRC
					boolean lrcValidate = POSLinkCommon.checkLrc(byteBuffer);
					if (!lrcValidate && protocolType == ProtocolType.PROTOCOL_TYPE_OLD) {
						connection.reset();
						connection.send(String.valueOf('\u0015'));
						transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
						getLog().e("ProcessTransResult Msg: " + transResult.Msg);
						getLog().e("check lrc error,socket send NAK");
						nextReceiveFlag = receiveFlag;
						break;

					}

					String[] responseSegList;
					if (!(str.length() <= 5 || !str.substring(3, 6).contentEquals("A35")) && !(responseSegList = str.substring(3, str.length() - 2).split(strFS))[4].isEmpty()) {
						reportedStatus = Integer.parseInt(responseSegList[4]);
						hasReportedStatus = true;
						if (reportStatusListener != null) {
							reportStatusListener.onReportStatus(reportedStatus);
						}
						iRetryNumber--;
						nextReceiveFlag = 0;
						break;
					}

					String packetFlag = str.substring(1, 2);
					addResponse(str);
					if (str.startsWith("\u0002")) {
						String endOfStr = str.substring(3);
						if (endOfStr.charAt(endOfStr.length() - 2) == '\u0003') {
							endOfStr = endOfStr.substring(0, endOfStr.length() - 2);
						}
						responseBuffer.append(endOfStr);
						str = endOfStr;
					} else {
						responseBuffer.append(str);
					}
					nextReceiveFlag = 1;
					if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
						String ackString = "PJ015000001" + str.substring(11, 14) + "0" + "\u0006";
						sendQuietly(ackString);
						response = response + str.substring(15);
						return 0;
					}

					if (!"0".equals(packetFlag)) {
						connection.send(String.valueOf('\u0006'));
						receiveFlag = nextReceiveFlag;
						continue;
					}
					sendQuietly(String.valueOf('\u0006'));
				} else {
					nextReceiveFlag = receiveFlag;
				}
				String rawResponse = responseBuffer.toString();
				// check if it's still recv data and wait for ETX, if not recv data and recv ETX, we will send ACK
				if (!rawResponse.startsWith("\u0002")) {
					if (!rawResponse.isEmpty() && rawResponse.charAt(rawResponse.length() - 2) == '\u0003') {
						// recv ETX, send ACK to server
						response = response + rawResponse.substring(0, rawResponse.length() - 2);
						sendQuietly(String.valueOf('\u0006'));
						getLog().v(Log.convert2Hex(String.valueOf('\u0006'), 0));
						return 0;
					}
					response = response + rawResponse;
					return 0;
				}
				String strResponse = rawResponse.substring(3);
				response = strResponse;
				if(strResponse.charAt(strResponse.length() - 2) == '\u0003'){
					response = strResponse.substring(0, strResponse.length() - 2);
					sendQuietly(String.valueOf('\u0006'));
					return 0;
				}
				break;
			}
			receiveFlag = nextReceiveFlag;
		}

		response = "";

		return -3;
	}

	private boolean isTimeoutFor(boolean isRecvLastPackage) {
		return isRecvLastPackage ? isTimeoutForLastPackage() : isTimeout();
	}

	private void sendQuietly(String content) {
        try {
            connection.send(content);
        } catch (Exception e) {
        }

	}

	private void receiveBytes(List<Byte> byteList, boolean isRecvLastPackage) {
		byte[] buffer = new byte[4096];
		try{
			do {
				int receivedLength;
				// keep reading while the connection still has data
				do {
					if (isTimeoutFor(isRecvLastPackage)) {
						throw new SocketTimeoutException();
					}
					if ((receivedLength = connection.receive(buffer, 0, buffer.length)) > 0) {
						ArrayUtil.addByteArray(byteList, buffer, 0, receivedLength);
					}
					Thread.sleep(20);
				} while (connection.ready());
			} while (!isPacketComplete(byteList));
		} catch (Exception e) {
			Log.exceptionLog(e);
			return;
		}
	}

	private boolean isPacketComplete(List<Byte> data) {
		try {
			if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
				return isPjPacketComplete(data);
			} else {
				return isLegacyPacketComplete(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isLegacyPacketComplete(List<Byte> data) {
		try {
			if (data.contains((byte) 4) && data.size() == 1) {
				return true;
			}
			List<Byte> list = data.subList(0, data.size() - 1);
			if (list.contains((byte) 2)) {
				int last = list.lastIndexOf((byte) 3);
				int size = list.size();
				return last == size-1;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isPjPacketComplete(List<Byte> data) {
		try {
			if (data.size() == 0) {
				return false;
			}
			// convert to String
			String str = new String(ArrayUtil.byteListToArray(data), "iso-8859-1");

			if (data.contains((byte) 4) && data.size() == 16) {
				return true;
			}
			int start = str.indexOf("PJ");

			if (!str.startsWith("PJ")) {
				return false;
			}

			if (str.length() <= 15) {
				return false;
			}

			String headerLengthText = str.substring(start += 2, start + 3);
			String dataLengthText = str.substring(start = start + 3, start + 6);

			int headerLength = Integer.parseInt(headerLengthText);
			int dataLength = Integer.parseInt(dataLengthText);
			int totalExpectedLength = headerLength + dataLength;

			return data.size() == totalExpectedLength;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isEotPacket(List<Byte> byteBuffer) {
		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && byteBuffer.size() >= 16) {
			return byteBuffer.get(15).byteValue() == 4;
		} else {
			return byteBuffer.get(0).byteValue() == 4;
		}
	}
}
