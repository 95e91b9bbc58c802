/*
 * Base for one request/response exchange: subclasses implement process and use the shared state
 * held here. initTran must run before the timeout checks, because it resets the timer and turns
 * the stored time-outs into tick limits. isTimeout and isTimeoutForLastPackage then compare the
 * timer's tick with those limits and write TimeOut into transResult. Requests, responses, a cancel
 * flag and a reported status that is read only once are kept in fields for subclasses and callers.
 */
package com.pax.poslink;

import com.pax.poslink.internal.FileData;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.internal.ProtocolType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {
	protected ProcessTransResult transResult=new ProcessTransResult();
	protected ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
	/**
	 * Static, so a change to this header length reaches every instance.
	 */
	protected static String PJ_HEADER_LENGTH="015";
	protected int PJ_DATA_SIZE=45000;
	
	/**
	 * Compares wall-clock milliseconds: with startTick 1000, a current time of 1600 and timeout
	 * 500, 500 < 600 returns true.
	 */
	protected static boolean isTimeout(long startTick, int timeout) {
		long endTick = System.currentTimeMillis();
	    return timeout < (endTick-startTick);
	}
	
	public ProcessTransResult getTransResult(){
		return transResult;
	}
	public void setTransResult(ProcessTransResult transResult) {
		this.transResult = transResult;
	}
	public abstract ProcessTransResult process() throws Exception;

	/**
	 * A configured size replaces the 45000 default with three quarters of it, using integer
	 * division: 60000 gives 45000 and 10 gives 6. A size that parses to 0 keeps the current value.
	 */
	public void setProtocolType(FileData protocolConfig)  {
        this.protocolType = protocolConfig.type;
        int size = NumberUtils.parseInt(protocolConfig.size);
        if(size != 0){
            this.PJ_DATA_SIZE = size / 4 * 3;
        }
	}

	/**
	 * Values outside 200..9999 become 1200, then the result is multiplied by 100: "500" gives
	 * 50000 and "50" gives 120000.
	 */
	public void setLastPackageRecvTimeout(String lastPackageRecvTimeout){
		int tempLastPackageTimeOut = NumberUtils.parseInt(lastPackageRecvTimeout);
		if (tempLastPackageTimeOut<200||tempLastPackageTimeOut>9999) tempLastPackageTimeOut = 1200;
		this.lastPackageTimeOut = tempLastPackageTimeOut * 100;
	}

	/**
	 * -1 means no time-out was given; initTran checks for it.
	 */
	protected int timeOut = -1;
	protected int lastPackageTimeOut = -1;
	
	private MTimer timer = null;
	public void initTimer(MTimer timer,int timeOut){
		this.timer = timer;
		this.timeOut = timeOut;
	}

	/**
	 * Replaces the stored timer with the argument before cancelling it; passing null leaves no
	 * timer, so getTimerTick later returns 0 and the time-out checks return false.
	 */
	public void purgeAndCancel(MTimer timer) {
		this.timer = timer;
		if (this.timer != null) {
			this.timer.purgeAndCancel();
		}
	}
	/**
	 * Resets the cancel flag.
	 */
	public void close()throws IOException{
		cancelFlag = 0;
	}
	
	protected int getTimerTick()
	{
		if (this.timer == null)
		{
			return 0;
		}
		return timer.getTick();
	}
	protected void setTimerTick(int tick)
	{
		if (this.timer != null)
		{
			timer.setTick(tick);
		}
	}
	
	/**
	 * Tick limits that initTran sets and the two time-out checks compare against.
	 */
	protected int end = -1;
	protected int lastPackageEnd = -1;
	public ArrayList<String> getRequestList() {
		return requestsList;
	}

	public void setRequestList(ArrayList<String> requestlist) {
		requestsList = requestlist;
	}
	protected ArrayList<String> requestsList = new ArrayList<String>();

	protected String response = "";
	public String getResponse() {
		return response;
	}
	protected void setResponse(String response) {
		this.response = response;
	}

	protected List<String> responses = new ArrayList<String>();
	public List<String> getResponses() {
		return responses;
	}
	public void setResponses(List<String> responses) {
		this.responses = responses;
	}
	protected void addResponse(String response) {
	    this.responses.add(response);
	}
	protected void clearResponses() {
		this.responses.clear();
	}
	
	/**
	 * Never times out without a timer; otherwise it fails once the tick passes end and records
	 * TimeOut with the message "TIME OUT".
	 */
	protected boolean isTimeout() {
		if (this.timer!=null && (end < this.timer.getTick())) {
	    	  //should the timer be stop here?
	    	  transResult.Code=ProcessTransResult.ProcessTransResultCode.TimeOut;
	    	  transResult.Msg="TIME OUT";
	    	  return true;
	      }
        return false;
	}

	protected boolean isTimeoutForLastPackage() {
		if (this.timer!=null && (lastPackageEnd < this.timer.getTick())) {
			//should the timer be stop here?
			transResult.Code=ProcessTransResult.ProcessTransResultCode.TimeOut;
			transResult.Msg="TIME OUT";
			return true;
		}
		return false;
	}
	
	protected int cancelFlag=0;
	/**
	 * Sets ERROR as the default code, which subclasses are expected to overwrite, and clears any
	 * status not yet read.
	 */
	protected void initTran(){
		transResult.Code=ProcessTransResult.ProcessTransResultCode.ERROR;
		
		reportedStatus=-1;
		hasReportedStatus=false;
		
		// Resets the tick to 0, so end is a relative limit: a timeOut of 30000 gives end 300.
		if(this.timer!=null  && this.timeOut != -1){
			timer.setTick(0);
			end = this.timer.getTick() + this.timeOut/100;
		} else{
			// end is never below a tick here, so isTimeout cannot fire; timeOut also stops being
			// -1 for later calls.
			end = Integer.MAX_VALUE;
			this.timeOut = Integer.MAX_VALUE;
		}

		// Not offset by the current tick: a lastPackageTimeOut of 50000 gives tick limit 500.
		// Without one, the overall limit applies.
		if (this.lastPackageTimeOut!=-1){
			lastPackageEnd = this.lastPackageTimeOut / 100;
		}else{
			lastPackageEnd = this.end;
		}
	}
	
	protected  void packCancelCommand(StringBuffer sb) {
		char B;
		String cmd = "",txt = "";
		B = POSLinkCommon.lrc(txt);
		cmd += txt;
		cmd += B;
		sb.append(cmd);
	}
	
	/**
	 * Each reported status is returned once, and later calls return -1 until a new status is set.
	 */
	public int GetReportedStatus(){
		if(hasReportedStatus){
			hasReportedStatus = false;
			return reportedStatus;
		}else{
			return -1;
		}
	}
	protected int reportedStatus = -1;
	protected boolean hasReportedStatus = false;
	protected AbstractPosLink.ReportStatusListener reportStatusListener;
	public void setReportedStatusListener(AbstractPosLink.ReportStatusListener rl) {
		this.reportStatusListener = rl;
	}

	protected boolean checkNeedAbort(String sc) {
		if (NumberUtils.isEmpty(sc)) {
			return false;
		} else {
			String[] subScArr = sc.split("\u001C");
			if ( subScArr.length >= 3 && "".equals(subScArr[0]) && !"000000".equals(subScArr[2])) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Sets the flag to 1; close resets it to 0, but initTran does not.
	 */
	public void CancelTrans(){
		cancelFlag = 1;
	}
}
