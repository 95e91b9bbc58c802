/*
 * Holds the outcome of a payment transaction as public fields that callers read directly: plain
 * String values that start empty, plus grouped entity objects created up front. Two nested classes
 * add payment-specific fields to the shared TransInfo and EmvTag types. Each of their fields
 * carries a ResponseFields.ResponseField annotation naming an upper-case key. ConvertSigToPic is
 * the one operation, and it hands signature data to SignatureConverter.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.ResponseFields;

import java.io.IOException;

/**
 * <p>Payment response class</p>
 */
@SuppressWarnings("unused")
public class PaymentResponse extends BaseResponse<PaymentResponse> {
	/**
	 * Every String field starts as "" rather than null, so code reading a value the response never
	 * set gets an empty string and can test it with equals or length without a null check.
	 */
	public String AuthCode="";
    public String ApprovedAmount="";
    public String AvsResponse="";
    public String BogusAccountNum="";
    public String CardType="";
    public String CvResponse="";
    public String HostCode="";
    public String HostResponse="";
    public String Message="";
    public String RefNum="";
    public String RawResponse="";
    public String RemainingBalance="";
    public String ExtraBalance="";
    public String RequestedAmount="";
    public String ResultCode="";
    public String ResultTxt="";
    public String Timestamp="";
    public String SigFileName="";
    public String SignData="";
    public String TransactionIntegrityClass="";
    /**
     * Nested groups are built by field initializers, so each new response already holds an
     * instance of every group, unless a caller later assigns null.
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    public AddlRspData AddlRspData = new AddlRspData();
    public Restaurant Restaurant = new Restaurant();
    public MultiMerchant MultiMerchant = new MultiMerchant();
	public CardInfo CardInfo = new CardInfo();

    public FleetCard FleetCard = new FleetCard();

	/**
	 * These are declared as the subclasses below, so callers reach the extra annotated fields
	 * without casting from TransInfo or EmvTag.
	 */
	public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();
	public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();
	public String ExtData="";

    public String GiftCardType="";
    public String TransactionRemainingAmount="";

    public String DebitAccountType="";
    public String HostDetailedMessage="";

    public String GatewayTransactionID="";
    public String RetrievalReferenceNumber="";
    public String MaskedPAN="";
    public String Track1Data="";
    public String Track2Data="";
    public String Track3Data="";
    public String EDCType="";
    public String PaymentService2000="";
	public String AuthorizationResponse="";
	public String IssuerResponseCode="";

	@Override
	protected void unpack(PaymentResponse srcResponse) {

	}

    /**
     * Passes all three arguments to SignatureConverter.convert unchanged and returns its int
     * result; an IOException from the converter reaches the caller.
     */
    public int ConvertSigToPic(String sigdata, String type, String outFilepath) throws IOException {
    	return SignatureConverter.convert(sigdata, type, outFilepath);
    }

	/**
	 * Adds print lines, eWIC benefit data, reversal results and a token serial number to the
	 * TransInfo fields.
	 */
	public static class PaymentTransInfo extends TransInfo{
	    public PaymentTransInfo(){ }
        @ResponseFields.ResponseField(name = "ORIGTIP")
        public String OrigTip="";
        @ResponseFields.ResponseField(name = "EDCTYPE")
        public String EdcType="";
        @ResponseFields.ResponseField(name = "PRINTLINE1")
        public String PrintLine1="";
        @ResponseFields.ResponseField(name = "PRINTLINE2")
        public String PrintLine2="";
        @ResponseFields.ResponseField(name = "PRINTLINE3")
        public String PrintLine3="";
        @ResponseFields.ResponseField(name = "PRINTLINE4")
        public String PrintLine4="";
        @ResponseFields.ResponseField(name = "PRINTLINE5")
        public String PrintLine5="";

        @ResponseFields.ResponseField(name = "EWICBENEFITEXPD")
        public String EwicBenefitExpd="";
        @ResponseFields.ResponseField(name = "EWICBALANCE")
        public String EwicBalance="";
        @ResponseFields.ResponseField(name = "EWICDETAIL")
        public String EwicDetail="";

        /**
         * Annotation keys do not always follow the field names: REVERSEDAMT maps to ReverseAmount,
         * REVERSALSTATUSNUM to ReversalStatus and TOKENSERIALNUMBER to TokenSerialNum, so a lookup
         * must use the annotation name.
         */
        @ResponseFields.ResponseField(name = "REVERSEDAMT")
        public String ReverseAmount="";
        @ResponseFields.ResponseField(name = "REVERSALSTATUSNUM")
        public String ReversalStatus="";
        @ResponseFields.ResponseField(name = "TOKENSERIALNUMBER")
        public String TokenSerialNum="";

	}

	/**
	 * Adds EMV values to the EmvTag fields, keyed by the annotation names; like the other fields
	 * they start as "".
	 */
	public static class PaymentEmvTag extends EmvTag{
        @ResponseFields.ResponseField(name = "AC")
        public String Ac="";
        @ResponseFields.ResponseField(name = "AIP")
        public String Aip="";
        @ResponseFields.ResponseField(name = "AVN")
        public String Avn="";
        /**
         * The key IAUTHD maps to IssuerAuthData, another case where key and field name differ.
         */
        @ResponseFields.ResponseField(name = "IAUTHD")
        public String IssuerAuthData="";
        @ResponseFields.ResponseField(name = "CDOL2")
        public String Cdol2="";
        @ResponseFields.ResponseField(name = "HRED")
        public String Hred="";

        @ResponseFields.ResponseField(name = "TACDEFAULT")
        public String TacDefault="";
        @ResponseFields.ResponseField(name = "TACDENIAL")
        public String TacDenial="";
        @ResponseFields.ResponseField(name = "TACONLINE")
        public String TacOnline="";
        @ResponseFields.ResponseField(name = "IACDEFAULT")
        public String IacDefault="";
        @ResponseFields.ResponseField(name = "IACDENIAL")
        public String IacDenial="";
        @ResponseFields.ResponseField(name = "IACONLINE")
        public String IacOnline="";

        @ResponseFields.ResponseField(name = "AUC")
        public String Auc="";
    }
}
