/*
 * Shared state and helpers for the processes that exchange commands with the terminal; subclasses
 * implement process(). A run gets a timer through initTimer and optional timeouts. initTran then
 * resets the result to ERROR and turns each timeout into an end tick by dividing it by 100.
 * isTimeout and isTimeoutForLastPackage compare the timer's tick against those ends and record a
 * TimeOut result. Requests, responses, the cancel flag and a one-shot reported status live in
 * fields that subclasses and callers read and write directly.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {
	/**
	 * This field is static and not final, so changing it affects every instance.
	 */
	protected static String PJ_HEADER_LENGTH = "015";

	protected ProcessTransResult transResult;
	protected ProtocolType protocolType;
	protected int PJ_DATA_SIZE;
	private LogStaticWrapper.ILog log;
	protected Log m_log = new Log();

	public ProcessBase() {
		this.transResult = new ProcessTransResult();
		this.protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
		// 45000 is the default until setProtocolType supplies a nonzero packet size.
		PJ_DATA_SIZE = 45000;
		timeOut = -1;
		lastPackageTimeOut = -1;
		timer = null;
		requestsList = new ArrayList<String>();
		response = "";
		responses = new ArrayList<String>();
		cancelFlag = 0;
		reportedStatus = -1;
		hasReportedStatus = false;
		end = -1;
		lastPackageEnd = -1;
	}

	/**
	 * 设置交易结果记录对象
	 * */
	public void setTransResult(ProcessTransResult result) {
		this.transResult = result;
	}

	/**
	 * 得到交易结果记录对象
	 * */
	public ProcessTransResult getTransResult() {
		return this.transResult;
	}

	/**
	 * 设置协议类型及数据包大小
	 * */
	public void setProtocolType(ProtocolConfig protocolConfig) {
		this.protocolType = protocolConfig.protocolType;
		int packetSize = PaxStringUtil.parseInt(protocolConfig.packetSize);
		// Keeps three quarters of the packet size using integer division: 60000 / 4 * 3 = 45000
		// and 10 / 4 * 3 = 6. A parsed size of 0 leaves the current value.
		if (packetSize != 0)
			this.PJ_DATA_SIZE = packetSize / 4 * 3;
	}


	protected int timeOut;
	protected int lastPackageTimeOut;
	private MTimer timer;
	protected int end;
	protected int lastPackageEnd;
	protected ArrayList<String> requestsList;
	protected String response;
	protected List<String> responses;
	protected int cancelFlag;
	protected int reportedStatus;
	protected boolean hasReportedStatus;
	protected AbstractPosLink.ReportStatusListener reportStatusListener;

	/**
	 * Returns true only when the elapsed time strictly exceeds timeout: with start 1000, now 1500
	 * and timeout 500, the test is 500 < 500, which is false.
	 */
	protected static boolean isTimeout(long startTime, int timeout) {
		long currentTime = System.currentTimeMillis();
		if (timeout < currentTime - startTime) {
			return true;
		}
		return false;
	}

	/**
	 * 设置最后一包的接收超时时间
	 * */
	public void setLastPackageRecvTimeout(String timeout) {
		int value=PaxStringUtil.parseInt(timeout);
		// Values outside 200 to 9999 fall back to 1200. The result is stored multiplied by 100, so
		// 300 becomes 30000, which initTran turns back into 300 ticks.
		if (value < 200 || value > 9999) {
			value = 1200;
		}
		lastPackageTimeOut = value * 100;
	}

	/**
	 * 初始化计时器
	 * */
	public void initTimer(MTimer pMtimer, int pTimeout) {
		timer = pMtimer;
		timeOut = pTimeout;
	}

	/**
	 * Replaces the stored timer with the argument even when it is null, after which tick reads
	 * return 0 and the timeout checks return false.
	 */
	public void purgeAndCancel(MTimer aTimer){
		timer = aTimer;
		if( timer != null ){
			timer.purgeAndCancel();
		}
	}

	/**
	 * 设置自定义Logger
	 * */
	public void setLog(LogStaticWrapper.ILog log) {
		this.log = log;
	}

	/**
	 * Falls back to the shared LogStaticWrapper logger when no custom logger has been set.
	 */
	public LogStaticWrapper.ILog getLog() {
		if (log == null)
			return LogStaticWrapper.getLog();
		return log;
	}

	/**
	 * 重置取消标志
	 * */
	public void close() throws IOException {

		cancelFlag = 0;
	}

	protected int getTimerTick() {
		return timer == null ? (0) : (timer.getTick());
	}

	protected void setTimerTick(int pTick) {
		if (timer != null) {
			timer.setTick(pTick);
		}
	}

	/**
	 * 获取发送请求的字符串链表
	 * @return 请求字符串链表
	 * */
	public ArrayList<String> getRequestList()
	{
		return this.requestsList;
	}
	public void setRequestList(ArrayList<String> requests)
	{
		this.requestsList = requests;
	}

	/**
	 * 获取接收的交易结果
	 * @return 接收的交易结果
	 * */
	public String getResponse()
	{
		return this.response;
	}
	protected void setResponse(String pResponse)
	{
		this.response = pResponse;
	}

	/**
	 * 获取接收的交易结果,多条返回结果时此方法适用
	 * @return 接收到的多条交易结果
	 * */
	public List<String> getResponses() {
 		return this.responses;
	}
	public void setResponses(List<String> pResponses)
	{
		this.responses = pResponses;
	}
	protected void addResponse(String pResponse)
	{
		this.responses.add(pResponse);
	}
	protected void clearResponses()
	{
		this.responses.clear();
	}

	/**
	 * Returns false whenever no timer is set. Otherwise it expires once the tick is strictly past
	 * end, and on expiry it also writes TimeOut and "TIME OUT" into transResult.
	 */
	protected boolean isTimeout() {
		long pTickOfNow = 0;

		if (timer != null){
			pTickOfNow = timer.getTick();
		}else{
			return false;
		}

		if (end < pTickOfNow) {
			transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
			transResult.Msg = "TIME OUT";
			return true;
		}
		return false;
	}

	/**
	 * Same check and side effects as isTimeout, but measured against lastPackageEnd.
	 */
	protected boolean isTimeoutForLastPackage() {
		long pTickOfNow = 0;

		if (timer != null){
			pTickOfNow = timer.getTick();
		}else{
			return false;
		}

		if (lastPackageEnd < pTickOfNow) {
			transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
			transResult.Msg = "TIME OUT";
			return true;
		}
		return false;
	}

	protected void initTran() {
		// The result starts as ERROR, so process() must set any other outcome itself.
		transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
		reportedStatus = -1;
		hasReportedStatus = false;
		//启动计时器
		if (timer!= null && timeOut != -1) {
			// With both a timer and a timeout, the tick restarts at 0 and end is timeOut / 100
			// ticks, so 60000 gives 600. Otherwise end and timeOut both become Integer.MAX_VALUE,
			// so isTimeout never fires, and timeOut keeps that value until initTimer sets it
			// again.
			timer.setTick(0);
			end = timer.getTick() + timeOut / 100;
		} else {
			end = Integer.MAX_VALUE;
			timeOut = Integer.MAX_VALUE;
		}
		if( lastPackageTimeOut != -1 ){
			// lastPackageEnd is lastPackageTimeOut / 100 taken as an absolute tick, not added to
			// the current tick; without a last-package timeout it equals end.
			lastPackageEnd = lastPackageTimeOut/100;
		}else{
			lastPackageEnd = end;
		}
	}

	/**
	 * Appends the packed command, with an LRC character computed over its text, to the caller's
	 * buffer rather than replacing the buffer's contents.
	 */
	protected void packCancelCommand(StringBuffer cancelCommand) {
		/* pack command */
		String request = "";
		String writeBuf = request + "" + "";
		char lrc = 0;
		// format sending data
		lrc = POSLinkCommon.lrc(writeBuf);
		writeBuf = writeBuf + "" + lrc;// packing LRC character
		cancelCommand.append(writeBuf);
	}

	public abstract ProcessTransResult process() throws Exception;

	/**
	 * Read-and-clear: a reported status is returned once, and later calls return -1 until
	 * hasReportedStatus is set again.
	 */
	public int GetReportedStatus() {
		if(this.hasReportedStatus)
		{
			this.hasReportedStatus = false;
			return this.reportedStatus;
		}
		else
			return -1;
	}
	
	public void setReportedStatusListener(AbstractPosLink.ReportStatusListener reportedStatusListener)
	{
		this.reportStatusListener = reportedStatusListener;
	}

	protected boolean checkNeedAbort(String response)
	{
		if(PaxStringUtil.isEmpty(response))
		{
			return false;
		}
		String[] result = response.split("\u001C");
		if(result.length >= 3 && "".equals(result[0]) && !"000000".equals(result[2]))
		{
			return true;
		}
		return false;
	}
	
	public void CancelTrans() {
		// Only raises the flag; close() lowers it back to 0.
		cancelFlag = 1;
	}
}
