/*
 * Parses the text names of a batch transaction type and an EDC type into integer codes by matching
 * against common's lists; -1 in a field means unset or unknown.
 */
package com.pax.poslink;

public class BatchRequest {
	public int TransType;
	public int EDCType;
	public String Timestamp;
	
	public BatchRequest(){
		TransType = -1;
		EDCType = -1;
		Timestamp = "";
	}
	
	/**
	 * Returns the 1-based position of the trimmed match, so the first list entry gives 1, or -1 if
	 * nothing matches.
	 */
	public int ParseTransType(String type) {
		for (int i = 0; i < common.slBatchTrans.length ; i++) {
			if(type.trim().compareTo(common.slBatchTrans[i].trim()) == 0){
				return i+1;
			}
		}
		return -1;
	}

	/**
	 * Unlike ParseTransType, this returns the 0-based position, so the first entry gives 0; -1
	 * means no match.
	 */
	public int ParseEDCType(String type) {
		for (int i = 0; i < common.slTrend_x.length ; i++) {
			if(type.trim().compareTo(common.slTrend_x[i].trim()) == 0){
				return i;
			}
		}
		return -1;
	}
}
