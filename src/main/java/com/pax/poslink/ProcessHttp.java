package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.Response;

class ProcessHttp extends ProcessBase {

    protected ProcessHttp() {

    }
	
	public ProcessHttp(IConnection iConnection) {
		this.httpConn = iConnection;
	}

	public ProcessHttp(IOkHttpConnection iOkHttpConn) {
		this.okHttpConn = iOkHttpConn;
	}

	private final static int TOTAL_TIME_OUT = -1;
	private final static int RECV_ERROR_SESSION_END = -2;
	private final static int RECV_ERROR_RECV_MSG_TIMEOUT = -3;
	private final static int RECV_ERROR_RECV_EOT_ERROR = -4;
	private final static String HTTP_SPLIT =  "\r\n\r\n";
    private IConnection httpConn;
	private IOkHttpConnection okHttpConn;
	
	@Override
	public ProcessTransResult process() throws Exception {
		int iRet = TOTAL_TIME_OUT;
		initTran();
		if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConn != null ){
			int retConn = okHttpConn.initClient(timeOut);
			if (retConn < 0) {
				transResult.Msg = "CONNECT ERROR";
				getLog().e(transResult.Msg);
				return transResult;
			}
		}

		File file = null;
		InputStream in = null;
		try{
			for (int i = 0; i < requestsList.size(); ++i) {
				hasReportedStatus = false;
				response = "";
				setTimerTick(0);
				String request = requestsList.get(i);
				String[] parts = request.split(",");
				if ("A18".equals(parts[0])) {
					if (parts.length < 3) {
						transResult.Msg = "PACK ERROR ";
						getLog().v(transResult.Msg);
						return transResult;
					}
					if (file == null) {
						file = new File(parts[1]);
					}

					if(in == null){
						in = new FileInputStream(file);
					}

					String flag = "";
					if (i == requestsList.size() - 1) {
						flag += "0";
					} else {
						flag += "1";
					}
					String packMsg=packUpdateResource(i,in,parts,flag);
					if(packMsg==null){
						transResult.Msg = "PACK ERROR ";
						getLog().v(transResult.Msg);
						return transResult;

					}
					request = packMsg;
				}
				if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ&& okHttpConn != null){
					Response result;
					if(i == requestsList.size() - 1 ){
						result = okHttpConn.postSync(request, lastPackageTimeOut);
					}else {
						result = okHttpConn.postSync(request);
					}

					if(result == null){
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						getLog().e(transResult.Msg);
						return transResult;
					}
					if(result.code() != 200){
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR" +":"+ result.code();
						getLog().e(transResult.Msg);
						return transResult;
					}


					String msg = result.body().string();
					getLog().v(Log.convert2Hex(msg, 1));
					response = msg;
				}else {
					int retConn = httpConn.connect();
					if (retConn < 0) {
						if (retConn == IConnection.CONNECT_ERROR) {
							transResult.Msg = "CONNECT ERROR";
						} else if (retConn == IConnection.IP_FORMAT_ERROR) {
							transResult.Msg = "POSLINK COMMSETTING ERROR" + ": DEST IP INVALID";
						} else {
							transResult.Msg = "CONNECT ERROR";
						}
						getLog().e(transResult.Msg);
						return transResult;
					}
					if (isTimeout()) {
						getLog().e(transResult.Msg);
						return transResult;
					}
					iRet = SocketSend(request, timeOut);
					if (iRet < 0) {
						getLog().e(transResult.Msg + iRet);
						return transResult;
					}
					if (isTimeout()) {
						getLog().e(transResult.Msg);
						return transResult;
					}
					String recv = "";
					iRet = SocketRecv(timeOut, i == requestsList.size() - 1);
					if (iRet < 0) {
						if (iRet == RECV_ERROR_SESSION_END) {
							transResult.Msg = "SESSION END";
						} else if (iRet == RECV_ERROR_RECV_MSG_TIMEOUT) {
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						} else if (iRet == RECV_ERROR_RECV_EOT_ERROR) {
							transResult.Msg = "SOCKET RECV EOT ERROR";
						} else if (iRet == TOTAL_TIME_OUT) {
							transResult.Msg = "POSLINK TIMEOUT" + ": RECV DATA TIMEOUT";
						} else {
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						}
						getLog().e(transResult.Msg + iRet);
						return transResult;
					}
					if (response.length() < 15) {
						if (!"TIME OUT".equals(transResult.Code.toString())) {
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						}
						getLog().e(transResult.Msg);
						return transResult;
					}
					httpConn.close();
					Thread.sleep(50);
				}
				if (checkNeedAbort(response)) {
					break;
				}
				cancelFlag = 0;
			}

		}catch (Exception e){
			Log.exceptionLog(e);
			transResult.Msg = "PACK ERROR ";
			getLog().v(transResult.Msg);
			return transResult;
		}finally {
			if(in!=null){
				try{
					in.close();
				}catch (Exception e){
					Log.exceptionLog(e);
				}
			}
		}
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		return transResult;
	}

	private String packUpdateResource(int packageNum, InputStream in, String[] parts, String flag) throws IOException {
		String requestStr;
		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
			String offset = "0";
			offset = String.valueOf(packageNum * PJ_DATA_SIZE);
			String data = ManagePacker.encodeFileStr(in, PJ_DATA_SIZE);
			requestStr = ManagePacker.packUpdateResourceJson(parts[2], offset, flag, data, parts[3]);
		} else {
			String data = ManagePacker.encodeFileStr(in, PaxStringUtil.parseInt(parts[4]));

			requestStr = ManagePacker.packageUpdateResource(packageNum, data, flag, parts[2], parts[3]);
		}
		return requestStr;
	}


	@Override
	public void close() throws IOException {
		if (httpConn != null) {
			httpConn.close();
		}
	}

    private int SocketSend(String buf, int timeout) throws IOException {
        if (isTimeout()) {
            getLog().e(transResult.Msg);
            return TOTAL_TIME_OUT;
        }
        httpConn.send(buf);
        return 0;
    }

    private int SocketRecv(int timeout, boolean isLastPackage) throws IOException {

        byte[] myReadBuffer = new byte[1024];
        StringBuilder myCompleteMessage = new StringBuilder();
        int numberOfBytesRead = 0;
        for (int i = 0; i < 6; i++) {
        	getTimerTick();

        	while (!recvTimeout(isLastPackage)) {
	            if (recvTimeout(isLastPackage)) {
	                getLog().e(transResult.Msg);
	                return TOTAL_TIME_OUT;
	            }
                if (1 == cancelFlag) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    httpConn.send(sb.toString());
                    cancelFlag = 2;
                }
                try {
                    if (!httpConn.ready()) {
                        Thread.sleep(200);
                        continue;
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                    continue;
                }
                break;
            }

            try {
                do {
                    if (recvTimeout(isLastPackage)) {
                        throw new SocketTimeoutException();
                    }
                    numberOfBytesRead = httpConn.receive(myReadBuffer, 0, myReadBuffer.length);
                    if (-1 == numberOfBytesRead) {
                        break;
                    }
                    if (numberOfBytesRead > 0) {
						myCompleteMessage.append(new String(myReadBuffer, 0, numberOfBytesRead, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                } while (httpConn.ready() || ! isPacketComplete(myCompleteMessage));
            } catch (Exception e) {
                Log.exceptionLog(e);
                return (e instanceof SocketTimeoutException) ? TOTAL_TIME_OUT : RECV_ERROR_RECV_MSG_TIMEOUT;
            }
            getLog().v(Log.convert2Hex(myCompleteMessage.toString(), 1));
            if (myCompleteMessage.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                getLog().e(transResult.Msg);
                return RECV_ERROR_RECV_MSG_TIMEOUT;
            }
            int start = myCompleteMessage.indexOf(" ");
            if (start <= 0) {
                transResult.Msg = "BAD REQEUST";
                getLog().e(transResult.Msg);
                return RECV_ERROR_RECV_MSG_TIMEOUT;
            }
            if (!myCompleteMessage.substring(start + 1, start + 4).equals("200")) {
                transResult.Msg = "POSLINK TRANSACTION ERROR" + ": EXCEPTIONAL HTTP STATUS CODE";
                getLog().e(transResult.Msg);
                return RECV_ERROR_RECV_MSG_TIMEOUT;
            }
            start = myCompleteMessage.lastIndexOf(HTTP_SPLIT);
            myCompleteMessage = new StringBuilder(myCompleteMessage.substring(start + 4));

			String resp = myCompleteMessage.substring(3, myCompleteMessage.length() - 2);
			String[] items = resp.split("\u001c");
			if (!"A35".equals(items[0])) {
				response = resp;
				addResponse(myCompleteMessage.toString());
				return 0;
			} else {
				// status report: notify the listener and wait for the next message
				try {
					reportedStatus = Integer.parseInt(items[4]);
					hasReportedStatus = true;
					if (reportStatusListener != null) {
						reportStatusListener.onReportStatus(reportedStatus);
					}
				} catch (NumberFormatException e) {
					Log.exceptionLog(e);
				}
				response = "";
				myCompleteMessage.setLength(0);
			}
        }
        return RECV_ERROR_RECV_MSG_TIMEOUT;
    }

	private boolean recvTimeout(boolean isLastPack) {
    	if (isLastPack) {
    		return isTimeoutForLastPackage();
		} else {
    		return isTimeout();
		}
	}

	/**
	 * checks whether the part after the HTTP header is a complete POSLink message
	 * @param request - the entire HTTP message received so far
	 * @return true if the body contains STX and, apart from its last character, ends with ETX
	 */
	private static boolean isPacketComplete(StringBuilder request) {
		try {
			String poslinkRequest = request.substring(request.indexOf(HTTP_SPLIT));
			String content = poslinkRequest.substring(0, poslinkRequest.length() - 1);

			if (content.contains("\u0002") && content.lastIndexOf("\u0003") == content.length() -1) {
				return true;
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
