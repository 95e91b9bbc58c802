/*
 * Carries report query filters, with each numeric field at -1 until set. It maps display strings
 * to those codes by exact, trimmed match against lookup tables in common.
 */
package com.pax.poslink;

public class ReportRequest {
	public int TransType=-1;
	public int EDCType=-1;
	public int CardType=-1;
	public int PaymentType=-1;
	public String RecordNum ="";
	public String RefNum="";
	public String AuthCode="";
	public String ECRRefNum="";
	public String SAFIndicator="";
	
	public int ParseEDCType(String type){
		int i=0;
		for(i=0; i<common.slTrend_x.length; i++){
			if(type.trim().compareTo(common.slTrend_x[i].trim())==0)
				return i;
		}
			
		return -1;
		
	}
	
	/**
	 * Card and report transaction codes are one-based, so the first table entry gives 1, while EDC
	 * and payment types return the zero-based index; a miss gives -1, and a null type throws from
	 * trim().
	 */
	public int ParseCardType(String type){
		int i=0;
		for(i=0; i<common.slCardType.length; i++){
			if(type.trim().compareTo(common.slCardType[i].trim())==0)
				return i+1;
		}
		
		return -1;
		
	}
	
	public int ParsePaymentType( String type){
		int i=0;
		for(i=0; i<common.slTrans.length; i++){
			if(type.trim().compareTo(common.slTrans[i].trim())==0)
				return i;
		}
		
		return -1;
		
	}

	public int ParseTransType(String type){
		int i=0;
		for(i=0; i<common.slReportTrans.length; i++){
			if(type.trim().compareTo(common.slReportTrans[i].trim())==0)
				return i+1;
		}
		return -1;
	}

}
