/*
 * Holds a transaction outcome: a code that starts as OK and a message that starts empty, both
 * public and set directly.
 */
package com.pax.poslink;

public class ProcessTransResult {
	
	public enum ProcessTransResultCode
	{
		OK,
		TimeOut,
		ERROR,
	}
		
	public ProcessTransResult() {
	}
	
	public ProcessTransResult( ProcessTransResultCode code,String msg ) {
		Code = code;
		Msg = msg;
	}

	void clear()
	{
		
	}
	
	public ProcessTransResultCode Code = ProcessTransResultCode.OK;
	public String Msg="";
	
}
