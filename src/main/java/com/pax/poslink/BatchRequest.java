/*
 * Holds the parameters of a batch request as public fields that callers fill in directly. The int
 * codes start at -1 and the strings start empty. The Parse helpers turn names into those int
 * codes, and pack returns the same instance unchanged.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class BatchRequest extends BaseRequest<BatchRequest> {
	public int TransType = -1;
    public int EDCType = -1;
    public String Timestamp = "";
    public String SAFIndicator = "";
    public int CardType = -1;
    public int PaymentType = -1;
    public String RecordNum = "";    
	public String RefNum = "";
	public String AuthCode = "";
	public String ECRRefNum = "";
	public MultiMerchant MultiMerchant = new MultiMerchant();
	public String ExtData = "";
    	
	public BatchRequest()
	{
		
	}
	/**
	 * Both sides are trimmed and must match exactly. A hit at array index 0 gives 1, so these
	 * codes are one-based, unlike ParseEDCType, and -1 means no match.
	 */
	public int ParseTransType(String transType){
		for(int i = 0 ; i < POSLinkCommon.batchTransTypes.length; i++){
			if(transType.trim().compareTo(POSLinkCommon.batchTransTypes[i].trim()) == 0)
				return i+1;
		}			
		return -1;
	}
	public int ParseEDCType(String edcType){
		for(int i = 0 ; i < POSLinkCommon.edcTypes.length; i++){
			if(edcType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0)
				return i;
		}		
		return -1;
	}
    public int ParseCardType(String cardType)    {
		return POSLinkCommon.parseCardType(cardType);
	}
	public int ParsePaymentType(String PayType){
		return POSLinkCommon.parsePaymentTransType(PayType,POSLinkCommon.transTypes);
	}

	@Override
	protected BatchRequest pack() {
		return this;
	}
	
}
