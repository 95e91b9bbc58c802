/*
 * Provides the shared state and helpers for a transaction process whose concrete steps live in the
 * abstract process(). initTran resets the result and status report and turns the configured
 * timeouts into tick deadlines. isTimeout and isTimeoutForLastPackage compare those deadlines with
 * the shared MTimer's tick. initTimer, setLastPackageRecvTimeout and setProtocolType supply the
 * values initTran reads, so they must come before it. CancelTrans sets cancelFlag, close clears
 * it, and GetReportedStatus hands each status report out once.
 */
package com.pax.poslink;

import com.pax.poslink.internal.util.StringUtil;
import com.pax.poslink.message.ProtocolConfig;
import com.pax.poslink.message.ProtocolType;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {
    private LogStaticWrapper.ILog logger;

    protected ProcessTransResult transResult = new ProcessTransResult();

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static String PJ_HEADER_LENGTH = "";

    protected ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;

    /**
     * Size limit for one package of data; setProtocolType can replace it with three quarters of
     * the configured maximum.
     */
    protected int PJ_DATA_SIZE = 45000;

    protected int timeOut = -1;
    /**
     * Holds the received value multiplied by 100 and is set only through
     * setLastPackageRecvTimeout; -1 means no separate last-package deadline.
     */
    protected int lastPackageTimeOut = -1;
    private MTimer tickTimer = null;
    protected int end = -1; // in timer ticks
    protected int lastPackageEnd = -1;
    protected ArrayList<String> requestsList = new ArrayList<>();
    protected String response = "";
    protected List<String> responses = new ArrayList<>();

    /* 0: start transaction
    1: will cancel this transaction */
    protected int cancelFlag = 0;

    protected int reportedStatus = -1;
    protected boolean hasReportedStatus = false;      // 具体的状态上报
    protected AbstractPosLink.ReportStatusListener reportStatusListener;

    /**
     * True once strictly more than timeout milliseconds have passed since startTime, both on the
     * System.currentTimeMillis scale. For example, with start 1000 and timeout 500 the result is
     * false at 1500 and true at 1501.
     */
    protected static boolean isTimeout(long startTime, int timeout) {
        return timeout < System.currentTimeMillis() - startTime;
    }

    public ProcessTransResult getTransResult() {
        return transResult;
    }

    public void setTransResult(ProcessTransResult transResult) {
        this.transResult = transResult;
    }

    public void setProtocolType(ProtocolConfig protocolConfig) {
        this.protocolType = protocolConfig.protocolType;
        int tmp;
        // A configured maximum of 1000 gives 1000/4*3 = 750. Integer division happens first, so 10
        // gives 6. A parsed value of 0 leaves the current size as it is.
        if ((tmp = StringUtil.toInt(protocolConfig.maxPackageSize)) != 0) {
            PJ_DATA_SIZE = tmp / 4 * 3;
        }
    }

    public void setLastPackageRecvTimeout(String lastPackageRecvTimeout) {
        // values outside 200-9999 fall back to the default of 1200
        int tmp;
        if ((tmp = StringUtil.toInt(lastPackageRecvTimeout)) < 200 || tmp > 9999) {
            tmp = 12 * 100;
        }
        // For example, "300" stores 30000 and an out-of-range "50" stores 120000; initTran later
        // divides by 100 to get ticks.
        lastPackageTimeOut = tmp * 100;
    }

    /**
     * Must be called before initTran. Without a timer, or with a timeout of -1, initTran treats
     * the deadline as unlimited.
     */
    public void initTimer(MTimer tickTimer, int timeout) {
        this.tickTimer = tickTimer;
        this.timeOut = timeout;
    }

    /**
     * Replaces the stored timer with the argument before purging it, so later tick reads use this
     * timer. Passing null stores null, after which getTimerTick returns 0.
     */
    public void purgeAndCancel(MTimer tickTimer) {
        this.tickTimer = tickTimer;
        if (this.tickTimer != null) {
            tickTimer.purgeAndCancel();
        }
    }

    /**
     * Only clears a pending cancel request.
     */
    public void close() throws IOException {
        cancelFlag = 0;
    }

    protected int getTimerTick() {
        if (tickTimer == null) {
            return 0;
        } else {
            return tickTimer.getTick();
        }
    }

    protected void setTimerTick(final int tick) {
        if (tickTimer != null) {
            tickTimer.setTick(tick);
        }
    }

    public abstract ProcessTransResult process() throws Exception;

    public void setLog(LogStaticWrapper.ILog log) {
        this.logger = log;
    }

    public LogStaticWrapper.ILog getLog() {
        // Falls back to the global logger when none was set on this instance.
        return this.logger != null ? this.logger : LogStaticWrapper.getLog();
    }

    /**
     * Returns the live list, so a caller's changes affect this process.
     */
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

    public List<String> getResponses() {
        return this.responses;
    }

    public void setResponses(List<String> responses) {

        this.responses = responses;
    }

    /**
     * Adds to whichever list is current, including one installed through setResponses.
     */
    protected void addResponse(String response) {
        this.responses.add(response);
    }

    protected void clearResponses() {
        this.responses.clear();
    }

    /**
     * A deadline is passed only when end is strictly below the current tick, so with end 600 the
     * result is true from tick 601. On timeout it also writes TimeOut into transResult, so a
     * caller can return that result directly.
     */
    protected boolean isTimeout() {
        if (tickTimer != null && end < tickTimer.getTick()) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = "TIME OUT";
            return true;
        }
        return false;
    }

    protected boolean isTimeoutForLastPackage() {
        if (tickTimer != null && lastPackageEnd < tickTimer.getTick()) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = "TIME OUT";
            return true;
        }
        return false;
    }

    /**
     * Resets the per-transaction state. The result starts as ERROR, so a successful path has to
     * overwrite it.
     */
    protected void initTran() {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        reportedStatus = -1;
        hasReportedStatus = false;
        if (tickTimer != null && timeOut != -1) {
            tickTimer.setTick(0);
            // Converts the millisecond timeout to ticks by dividing by 100, after resetting the
            // tick to 0. For example, 60000 gives end 600.
            end = this.tickTimer.getTick() + this.timeOut / 100;
        } else {
            // With Integer.MAX_VALUE, end < tick never holds, so isTimeout never fires. timeOut is
            // overwritten as well, so it is no longer -1 on later calls.
            end = Integer.MAX_VALUE;
            timeOut = Integer.MAX_VALUE;
        }
        if (lastPackageTimeOut != -1) {
            // Computed from zero rather than added to the current tick; a stored value of 30000
            // gives 300.
            lastPackageEnd = this.lastPackageTimeOut / 100;
        } else {
            // Without a separate last-package timeout, the last package shares the main deadline.
            lastPackageEnd = end;
        }

    }

    protected void packCancelCommand(StringBuffer plFrame) {
        char lrc = POSLinkCommon.lrc("");
        plFrame.append(new StringBuilder().append("").append("").append(lrc).toString());
    }

    /**
     * Each report is returned once. The flag is cleared, so a second call returns -1 until
     * hasReportedStatus is set again.
     */
    public int GetReportedStatus() {
        if (hasReportedStatus) {
            hasReportedStatus = false;
            return reportedStatus;
        } else {
            return -1;
        }
    }

    public void setReportedStatusListener(AbstractPosLink.ReportStatusListener reportStatusListener) {
        this.reportStatusListener = reportStatusListener;
    }

    /**
     * Returns true only when the split yields at least three fields, the first equals a fixed
     * marker and the third is not "000000"; an empty code returns false.
     */
    protected boolean checkNeedAbort(String responseCode) {
        if (!StringUtil.isEmpty(responseCode)) {
            String[] strings = responseCode.split("");
            if (strings.length >= 3) {
                if ("".equals(strings[0]) && !"000000".equals(strings[2])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 取消交易
     */
    public void CancelTrans() {
        cancelFlag = 1;
    }

}
