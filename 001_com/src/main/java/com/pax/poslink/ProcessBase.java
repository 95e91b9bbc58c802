/*
 * Holds the state shared by one request/response exchange, which subclasses carry out in
 * process(): the request list, the response text, a cancel flag, a status that can be read once,
 * and a result that starts as OK. Timeouts are counted in ticks of an optional MTimer. initTimer
 * must run before initTran, which turns timeOut into a tick deadline.
 */
package com.pax.poslink;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ProcessBase {

	/**
	 * True only when strictly more than nTimeOutMS milliseconds have passed since start; an
	 * elapsed time exactly equal to the limit is not yet a timeout.
	 */
	protected static boolean isTimeout(long start, int nTimeOutMS) {
		return nTimeOutMS < (System.currentTimeMillis() - start);
	}

	protected ProcessTransResult transResult = new ProcessTransResult();

	public ProcessTransResult getTransResult() {
		return transResult;
	}

	public void setTransResult(ProcessTransResult transResult) {
		this.transResult = transResult;
	}

	/**
	 * -1 means no limit, and initTran then replaces it with Integer.MAX_VALUE.
	 */
	protected int timeOut = -1;

	public void initTimer(MTimer timer, int timeOut) {
		this.timer = timer;
		this.timeOut = timeOut;
	}
	
	/**
	 * Replaces the stored timer with the argument before stopping it, so a null argument detaches
	 * the timer and stops nothing.
	 */
	public void purgeAndCancel(MTimer timer) {
		this.timer = timer;
		if (this.timer != null){
			this.timer.purgeAndCancel();
		}
	}

	public abstract ProcessTransResult process()
			throws IOException, InterruptedException;

	public void close() throws IOException {
		cancelFlag = 0;
	}

	private MTimer timer = null;
	/**
	 * Tick count that isTimeout compares against; initTran sets it.
	 */
	protected int end = -1;
	protected ArrayList<String> requestsList = new ArrayList<String>();
	protected String response = "";
	protected int cancelFlag = 0;
	protected int reportedStatus = 0;
	protected int reportedStatusFlag = -1;

	protected int getTimerTick() {
		if (timer == null)
			return 0;
		else
			return timer.getTick();
	}

	protected void setTimerTick(int ticks) {
		if (timer != null)
			timer.setTick(ticks);
	}

	public ArrayList<String> getRequestList() {
		return requestsList;
	}

	public void setRequestList(ArrayList<String> requestlist) {
		this.requestsList = requestlist;
	}

	public String getResponse() {
		return response;
	}

	protected void setResponse(String response) {
		this.response = response;
	}

	/**
	 * Besides returning true, records the TimeOut code and message in transResult; with no timer
	 * it never fires.
	 */
	protected boolean isTimeout() {
		if (timer != null){
			if (end < timer.getTick()) {
				transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
				transResult.Msg = ProcessTransResult.TIME_OUT;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	protected Log m_log = new Log();

	protected void initTran() {
		reportedStatusFlag = -1;
		reportedStatus = 0;

		// With no timer, or with timeOut still -1, the deadline becomes Integer.MAX_VALUE so no
		// timeout can occur.
		if (timer == null || timeOut == -1) {
			end = Integer.MAX_VALUE;
			timeOut = Integer.MAX_VALUE;
		} else {
			// The timer is reset first so the deadline counts from now: a timeOut of 120000 gives
			// end = 0 + 1200, and isTimeout fires once the tick reaches 1201.
			timer.setTick(0);
			end = timer.getTick() + timeOut / 100;
		}
	}

	protected void packCancelCommand(StringBuffer sb) {
		String temp = new String("");
		char LRC = POSLinkCommon.lrc(temp);
		sb.append(""+temp+LRC);
	}

	public int GetReportedStatus() {
		// A status can be read only once: it is cleared here, so later calls return -1 until
		// reportedStatus is set to 1 again.
		if (reportedStatus == 1) {
			reportedStatus = 0;
			return reportedStatusFlag;
		} else {
			return -1; // nothing reported
		}
	}

	public void CancelTrans() {
		cancelFlag = 1;
	}
}
