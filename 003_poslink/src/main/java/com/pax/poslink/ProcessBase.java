package com.pax.poslink;

import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.ProtocolType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The abstract type ProcessBase.
 */
public abstract class ProcessBase {
    public abstract ProcessTransResult process() throws Exception;

    protected ProcessTransResult transResult = new ProcessTransResult();
    protected ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
    protected static String PJ_HEADER_LENGTH = "015";
    protected int PJ_DATA_SIZE = 45000;

    /**
     * Is timeout.
     *
     * @param start   the start
     * @param timeout the timeout
     * @return the boolean
     */
    protected static boolean isTimeout(final long start, final int timeout) {
        return timeout < System.currentTimeMillis() - start;
    }

    /**
     * Get transResult
     *
     * @return the transResult
     */
    public ProcessTransResult getTransResult() {
        return transResult;
    }

    /**
     * Set transResult
     *
     * @param transResult the transResult
     */
    public void setTransResult(ProcessTransResult transResult) {
        this.transResult = transResult;
    }

    public void setProtocolType(ProtocolConfig protocolConfig) {
        this.protocolType = protocolConfig.protocolType;
        int packageSize = PaxStringUtil.parseInt(protocolConfig.packageSize);
        if(packageSize != 0)
            PJ_DATA_SIZE = packageSize/4*3;
    }

    public void setLastPackageRecvTimeout(String lastPackageRecvTimeout){
        int temp = PaxStringUtil.parseInt(lastPackageRecvTimeout);
        if(temp < 200 || temp > 9999)
            temp = 1200;
        lastPackageTimeOut = temp*100;
    }

    protected int timeOut = -1;
    protected int lastPackageTimeOut = -1;
    private MTimer timer = null;
    protected int end = -1;
    protected int lastPackageEnd = -1;

    protected ArrayList<String> requestsList = new ArrayList<String>();
    protected String response = "";
    protected List<String> responses = new ArrayList<String>();
    protected int cancelFlag = 0;
    protected int reportedStatus = -1;
    protected boolean hasReportedStatus = false;


    /**
     * Init timer.
     *
     * @param timer   the timer
     * @param timeout the timeout
     */
    public void initTimer(MTimer timer, final int timeout) {
        this.timer = timer;
        this.timeOut = timeout;
    }

    /**
     * Purge and cancel.
     *
     * @param timer the timer
     */
    public void purgeAndCancel(MTimer timer) {
        this.timer = timer;
        if (this.timer != null) {
            this.timer.purgeAndCancel();
        }
    }

    /**
     * Close.
     *
     * @throws IOException the io exception
     */
    public void close() throws IOException {
        cancelFlag = 0;
    }

    /**
     * Get timer tick.
     *
     * @return the timer tick
     */
    protected int getTimerTick() {
        if (timer == null) {
            return 0;
        } else {
            return timer.getTick();
        }
    }

    /**
     * Set timer tick.
     *
     * @param ticks the ticks
     */
    protected void setTimerTick(final int ticks) {
        if (timer != null) {
            timer.setTick(ticks);
        }
    }

    /**
     * Get request list
     *
     * @return the request list
     */
    public ArrayList<String> getRequestList() {
        return requestsList;
    }

    /**
     * Set request list
     *
     * @param requestlist the request list
     */
    public void setRequestList(final ArrayList<String> requestlist) {
        requestsList = requestlist;
    }

    /**
     * Get response string.
     *
     * @return String
     */
    public String getResponse() {
        return response;
    }

    /**
     * Set response string.
     *
     * @param response the response
     */
    protected void setResponse(final String response) {
        this.response = response;
    }

    /**
     * Get responses.
     *
     * @return List<String>
     */
    public List<String> getResponses() {
        return responses;
    }

    /**
     * Set responses.
     *
     * @param responses the responses
     */
    public void setResponses(final List<String> responses) {
        this.responses = responses;
    }

    /**
     * Add response.
     *
     * @param response the response
     */
    protected void addResponse(final String response) {
        responses.add(response);
    }

    /**
     * Clear responses.
     */
    protected void clearResponses() {
        responses.clear();
    }

    /**
     * Check whether the transaction timed out; marks the result as TimeOut if so.
     */
    protected boolean isTimeout() {
        if ((this.timer != null) && (this.end < this.timer.getTick())) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = "TIME OUT";
            return true;
        }
        return false;
    }

    /**
     * Check whether receiving the last package timed out; marks the result as TimeOut if so.
     */
    protected boolean isTimeoutForLastPackage() {
        if ((this.timer != null) && (this.lastPackageEnd < this.timer.getTick())) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = "TIME OUT";
            return true;
        }
        return false;
    }

    /**
     * Init Tran.
     */
    protected void initTran() {
        this.transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        reportedStatus = -1;
        hasReportedStatus = false;
        if (this.timer != null && this.timeOut != -1) {
            this.timer.setTick(0);
            this.end = this.timer.getTick() + (this.timeOut / 100);
        } else {
            this.end = Integer.MAX_VALUE;
            this.timeOut = Integer.MAX_VALUE;
        }
        if (lastPackageTimeOut != -1) {
            this.lastPackageEnd = lastPackageTimeOut / 100;
        } else {
            this.lastPackageEnd = this.end;
        }

    }

    protected void packCancelCommand(StringBuffer sb) {
        String temp = "";
        char cl = POSLinkCommon.lrc(temp);
        String str = temp + cl;
        sb.append(str);
    }

    /**
     * Get the needed information(status code) from trans manager to check if the trans manager is busy or not.
     *
     * @return the status code: -1 - means the trans manager has no status currently.
     * Other status as per message 0121(Host-POSLink).
     */
    public int GetReportedStatus() {
        if (hasReportedStatus) {
            hasReportedStatus = false;
            return reportedStatus;
        } else {
            return -1;
        }
    }

    protected boolean checkNeedAbort(final String response) {

        if (PaxStringUtil.isEmpty(response)) {
            return false;
        }
        String sep = "";
        String[] items = response.split(sep);
        if (items.length >= 3 && "".equals(items[0]) && !"000000".equals(items[2])) {
            return true;
        }
        return false;

    }

    public void CancelTrans() {
        cancelFlag = 1;
    }
}
