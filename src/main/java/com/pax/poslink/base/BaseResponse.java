/*
 * Base of typed responses: keeps the result code and text, which anyone can read but only
 * subclasses or this package can set, plus a ProcessTransResult stored from outside; subclasses
 * fill themselves through unpack.
 */
package com.pax.poslink.base;

import com.pax.poslink.ProcessTransResult;

public abstract class BaseResponse<T>
{
    protected String resultCode = "";
    protected String resultTxt = "";
    /**
     * Null until setProcessTransResult is called.
     */
    protected ProcessTransResult processTransResult;

    public ProcessTransResult getProcessTransResult() {
        return processTransResult;
    }

    public void setProcessTransResult(ProcessTransResult processTransResult) {
        this.processTransResult = processTransResult;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    /**
     * Fills this response from the raw response T.
     */
    protected abstract void unpack(T response);
}
