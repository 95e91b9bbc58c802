/*
 * Holds the state every transport subclass shares: the request list going out, the response string
 * coming back, a result object, a tick deadline, and flags for cancelling and status reporting.
 * PosLink sets the result, the request list and the timer before it calls process(). initTran
 * turns timeOut into a deadline in timer ticks, and isTimeout compares the current tick against
 * that deadline.
 */
package com.pax.poslink;

import java.util.ArrayList;

abstract class ProcessBase {
   protected ProcessTransResult transResult = new ProcessTransResult();
   public ProcessTransResult getTransResult() {
        return transResult;
    }
    public void setTransResult(ProcessTransResult transResult) {
        this.transResult = transResult;
    }

    protected int timeOut=-1;
    private MTimer timer=null;
    /**
     * Deadline in timer ticks, computed by initTran.
     */
    protected int end=-1;
    protected ArrayList<String> requestsList = new ArrayList<String>();
    protected String response="";

    /**
     * Set by CancelTrans. Nothing in this class resets it.
     */
    protected int cancelFlag=0;//Cancel Flag
    protected int reportedStatus=0;
    protected int reportedStatusFlag=-1;
	protected Log m_log = new Log();
    public void initTimer(MTimer timer,int timeOut){
        this.timer=timer;
        this.timeOut=timeOut;
    }
    protected int getTimerTick(){
        if(timer==null)return 0;
        return timer.getTick();
    }
    protected void setTimerTick(int ticks) {
        if(timer!=null)timer.setTick(ticks);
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

    protected boolean isTimeout(){
        // When it returns true it also marks transResult as TimeOut with the message TIME OUT.
        // With no timer it always returns false.
        if(timer!=null && end<timer.getTick()) {
            this.transResult.Code=ProcessTransResult.ProcessTransResultCode.TimeOut;
            this.transResult.Msg="TIME OUT";
            return true;
        }
        return false;
    }
    /**
     * Clears the status report, then sets the deadline to timeOut / 100 ticks after resetting the
     * tick to 0. For example, 60000 gives end = 600. When timeOut is -1 or there is no timer, end
     * becomes Integer.MAX_VALUE, so the end < tick test in isTimeout can never pass.
     */
    protected void initTran(){
        this.reportedStatusFlag=-1;
        this.reportedStatus=0;
        if (timer != null && timeOut!=-1) {
            timer.setTick(0);
            end = timer.getTick() +  timeOut / 100;
        } else{
            end = Integer.MAX_VALUE;
            timeOut = Integer.MAX_VALUE;
        }
    }
    protected void packCancelCommand(StringBuffer sb){
        String temp = "";

        //Packet the fixed request format
        char cl = common.lrc(temp);
        String str = temp + cl;
        sb.append(str);
    }
    public int GetReportedStatus(){
        // Each report is returned once, because reading it clears reportedStatus. A second call
        // returns -1 until reportedStatus is set to 1 again.
        if (reportedStatus == 1){
            reportedStatus = 0;
            return reportedStatusFlag;
        }else {
            return  -1;
        }
    }
    public void CancelTrans(){
        // Only sets the flag and returns at once.
        cancelFlag = 1;
    }
    abstract public ProcessTransResult process() throws Exception;
}
