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

class CommProcess extends ProcessBase{
	private IConnection connection;
	private IOkHttpConnection httpConnection;

	public CommProcess(IConnection connection){
		this.connection =connection;
	}
	
	public CommProcess(IOkHttpConnection connection){
		this.httpConnection =connection;
	}
	
	@Override
    public void close() throws IOException{	
		if(connection != null){
			connection.close();
		}
    }
	
	@Override
	public ProcessTransResult process() throws Exception {
		
		 final int RECV_ERROR = -3;
		 final int RECV_SESSIONEN = -2;
		 final int RECV_TIMEOUT = -1;
		 String request_packet = "";
			InputStream infile = null;
			initTran();
			File file = null;
			if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ && httpConnection != null){
				if(httpConnection.initClient(timeOut) < 0){
					transResult.Msg = "CONNECT ERROR";
				    getLog().e(transResult.Msg);
					return transResult;
				}
			}
			try
			{				
				for(int i=0;i<requestsList.size();i++){
					hasReportedStatus = false;
					response = "";
					setTimerTick(0);
					String original = requestsList.get(i);
					String[] parts = original.split(",");
					String transCode = parts[0];
					if(transCode.equals("A18")){
						if (parts.length < 3){
							transResult.Msg = "PACK ERROR ";
							getLog().v(transResult.Msg);
							return transResult;
						}
						if (file == null){
							file = new File(parts[1]);
						}
						if (infile == null){
							infile = new FileInputStream(file);
						}
						request_packet = buildPacket(i, infile, parts, i == requestsList.size() - 1 ? "0" : "1");
						if (request_packet == null) {
							transResult.Msg = "PACK ERROR ";
							getLog().v(transResult.Msg);
							return transResult;
						}
					}else{
						request_packet = original;
					}
					
					if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ && httpConnection != null){
						Response okresponse=null;
						if (i == requestsList.size() - 1) {
							okresponse = httpConnection.postSync(request_packet, lastPackageTimeOut);
						} else {
							okresponse = httpConnection.postSync(request_packet);
						}
						if(okresponse == null){
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
							getLog().e(transResult.Msg);
							return transResult;
						}
						if (okresponse.code() == 200) {
							String strRecv = okresponse.body().string();
							getLog().v(Log.convert2Hex(strRecv, 1));
							response = strRecv;
						}else{
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR:"+okresponse.code();
							getLog().e(transResult.Msg);
							return transResult;
						}
					}else{		
						int ret = connection.connect();
						if(ret < 0) {	
							if (ret == -1){
								transResult.Msg = "CONNECT ERROR";
							}else if(ret == -3){
								transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
							}else{
								transResult.Msg = "CONNECT ERROR";
							}							
							getLog().e(transResult.Msg);
							return transResult;
			    		}
						
						if (isTimeout()) {
							getLog().e(transResult.Msg);
							return transResult;
						}
						
						ret = sendData(request_packet, timeOut);
						if (ret < 0) {
							getLog().e(transResult.Msg + ret);
							return transResult;
						}
						
						if (isTimeout()) {
							getLog().e(transResult.Msg);
							return transResult;
						}
						
						ret = receiveResponse(timeOut, i==requestsList.size()-1);
						if (ret < 0) {
							if (ret == RECV_SESSIONEN)
								transResult.Msg = "SESSION END";
							else if (ret == RECV_ERROR) {
								transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
							}else if (ret == -4) {
								transResult.Msg = "SOCKET RECV EOT ERROR";
							}else if (ret == RECV_TIMEOUT) {
								transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
							} else {
								transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
							}
							getLog().e(transResult.Msg + ret);
							return transResult;
						}

						if(response .length()< 15)
						{
							if (!"TIME OUT".equals(transResult.Code.toString()))
							{
								transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
							}

							getLog().e(transResult.Msg);
							return transResult;
						}
						connection.close();
						Thread.sleep(50);
					}
					if(checkNeedAbort(response)){
						break;
					}
					cancelFlag = 0;
				}
			}catch(Exception e)
			{
				Log.exceptionLog(e);
				transResult.Msg = "PACK ERROR ";
				getLog().v(transResult.Msg);
				return transResult;
			}finally{
				if(infile != null){
					try {
						infile.close();
					} catch (Exception e) {
						Log.exceptionLog(e);
					}
				}
			}
								
			transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
			transResult.Msg = "SUCC";
			return transResult;			
		}

	private String buildPacket(int currentIndex, InputStream infile, String[] contents, String continueFlag)
			throws IOException {
		String requestPacket;
		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
			String offset = String.valueOf(currentIndex * PJ_DATA_SIZE);
			String base64Chunk = ManageRequestPacker.readBase64Chunk(infile, PJ_DATA_SIZE);
			requestPacket = ManageRequestPacker.buildUploadResourceJson(contents[2], offset, continueFlag, base64Chunk);
		} else {
			String base64Chunk = ManageRequestPacker.readBase64Chunk(infile, PaxStringUtil.parseInt(contents[3]));
			requestPacket = ManageRequestPacker.buildFileChunkFrame(currentIndex, base64Chunk, continueFlag, contents[2]);
		}
		return requestPacket;
	}

	private int sendData(String reqStr,int timeout)  throws IOException {
		if(isTimeout()){
			getLog().e(transResult.Msg);
			return -1;
		}else{		
			connection.send(reqStr);
			return 0;
		}
	}
	
	/**
	 * Waits for and reads the HTTP response of the current request; status reports (A35) are
	 * passed to the listener and the next response is awaited.
	 */
	private int receiveResponse(int timeout, boolean isLastPackage)  throws IOException {  
	    StringBuilder sb = new StringBuilder();  
	    final int RECV_ERROR = -3;
		final int RECV_TIMEOUT = -1;
		final int SUCC = 0;
	    String strRecv = "";
	    byte[] recvData  = new byte[1024];// 存放单次接受数据  
	    final int MAX_RETRYTIMES = 6;
	    int retryTimes = 0;
		while (retryTimes < MAX_RETRYTIMES) {
			retryTimes++;
			this.getTimerTick();
			while(!isTimeoutFor(isLastPackage)){	    	
		    	if(isTimeoutFor(isLastPackage)){
		    		
		    		getLog().e(transResult.Msg);
		    		return RECV_TIMEOUT;
		    	}else{
			    	if (1 == this.cancelFlag){
			    		StringBuffer sbsend = new StringBuffer();			
						this.packCancelCommand(sbsend);
						this.connection.send(sbsend.toString());

						this.cancelFlag = 2;
					}
		    	}
		    	
		    	try{
		    		if(connection.ready()){
		    			break;
		    		}else{
		    			Thread.sleep(200);
		    		}
		    	}catch(Exception e){
		    		Log.exceptionLog(e);
		    	}
		    }
		    	
		    boolean complete;
		    do {
		    	try {
		    		do {
		    			if(isTimeoutFor(isLastPackage)){
		    				throw new SocketTimeoutException();
		    			}
		    			int bytes_read = connection.receive(recvData, 0, recvData.length );                 
		    			// 每次接收流的大小，并存放到构建好的空字节数组
		    			if (bytes_read > 0) {  
		    				sb.append(new String(recvData, 0, bytes_read, "iso-8859-1")); // 并依据流的大小构建字符串小块
		    			}  
		    			Thread.sleep(40);
		    		} while (connection.ready());
		    		complete = isPackageComplete(sb);
		    	} catch (Exception e) {
		    		Log.exceptionLog(e);
		    		return (e instanceof SocketTimeoutException) ? RECV_TIMEOUT : RECV_ERROR;
		    	}
		    } while (!complete);
		    
		    strRecv = sb.toString();
		    getLog().v(Log.convert2Hex(strRecv, 1));
		   
		    if (sb.length() <= 0) {
		    	this.transResult.Msg = "BAD REQEUST";
				getLog().e(this.transResult.Msg);
				return RECV_ERROR;
			}
		    
		    int pos = 0;           
		    pos = sb.indexOf(" ");
		    if(pos <= 0)
		    {
		    	this.transResult.Msg = "BAD REQEUST";
				getLog().e(this.transResult.Msg);
				return RECV_ERROR;        
		    }
		    String strStatusCode = sb.substring(pos+1, pos+4);
		    if (!strStatusCode.equals("200"))
			{		
		    	this.transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";  
		    	getLog().e(this.transResult.Msg);
		    	return RECV_ERROR;
			}
			pos = sb.lastIndexOf("\r\n\r\n");
			
			StringBuilder sb1 = new StringBuilder(sb.substring(pos+4));

			strRecv = sb1.substring(3, sb1.length()-2);
			String[] saStatus = strRecv.split("\u001c");
			String rspCode = saStatus[0];
			if("A35".equals(rspCode)){
				reportedStatus = Integer.parseInt(saStatus[4]);
				this.hasReportedStatus = true;
				this.response = "";
				if (this.reportStatusListener != null) {
					this.reportStatusListener.onReportStatus(reportedStatus);
				}
				// further data is collected after the body of the status report
				sb = sb1;
			}else{
				response = strRecv;
				addResponse(sb1.toString());
				return SUCC;
			}
	   	  
	    }
		return RECV_ERROR;
	}

	private boolean isTimeoutFor(boolean isLastPackage) {
		return isLastPackage ? isTimeoutForLastPackage() : isTimeout();
	}

	private static boolean isPackageComplete(StringBuilder sb) {
		// the body after the headers must contain STX and end with ETX followed by one more byte
		try{
			String tmpResponse = sb.substring(sb.indexOf("\r\n\r\n"));
			tmpResponse = tmpResponse.substring(0, tmpResponse.length()-1);
			if(tmpResponse.contains("\u0002")){
				int spos = tmpResponse.lastIndexOf("\u0003");
				int tmplen = tmpResponse.length();
				if (spos ==  tmplen -1){
					return true;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

}
