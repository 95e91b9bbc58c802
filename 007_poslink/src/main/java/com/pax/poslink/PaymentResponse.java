/*
 * Carries the results of a payment. Plain string fields start empty and the nested result groups
 * are created up front, so fields nobody sets read as empty values, not null. The EMV and
 * transaction-info groups extend shared base types, adding fields tagged by ExtDataName keys.
 * unpack is overridden with an empty body, so nothing is copied from the source response here, and
 * ConvertSigToPic passes signature conversion to SignatureImageConverter.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.model.ExtDataName;

import java.io.IOException;

public class PaymentResponse extends BaseResponse<PaymentResponse> {
	public String AuthCode = "";

	public String ApprovedAmount = "";

	public String AvsResponse = "";

	public String BogusAccountNum = "";

	public String CardType = "";

	public String CvResponse = "";

	public String HostCode = "";

	public String HostResponse = "";

	public String Message = "";

	public String RefNum = "";

	public String RawResponse = "";

	public String RemainingBalance = "";
	public String ExtraBalance = "";
	public String RequestedAmount = "";
	public String ResultCode = "";
	public String ResultTxt = "";
	public String Timestamp = "";
	public String SigFileName = "";
	public String SignData = "";
	public String TransactionIntegrityClass = "";

	public VASResponseInfo VASResponseInfo = new VASResponseInfo();

	public TORResponseInfo TORResponseInfo = new TORResponseInfo();

	public AddlRspData AddlRspData = new AddlRspData();
	public Restaurant Restaurant = new Restaurant();
	/**MultiMerchant feature**/
	public MultiMerchant MultiMerchant = new MultiMerchant();

	public CardInfo CardInfo = new CardInfo();

	public FleetCard FleetCard = new FleetCard();
	public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();

	/**
	 * Adds EMV fields, each with its own key, on top of those EmvTag supplies.
	 */
	public static class PaymentEmvTag extends EmvTag {

		@ExtDataName("AC")
		public String Ac = "";

		@ExtDataName("AIP")
		public String Aip = "";

		@ExtDataName("AVN")
		public String Avn = "";

		@ExtDataName("IAUTHD")
		public String IssuerAuthData = "";

		@ExtDataName("CDOL2")
		public String Cdol2 = "";

		@ExtDataName("HRED")
		public String Hred = "";

		@ExtDataName("TACDEFAULT")
		public String TacDefault = "";

		@ExtDataName("TACDENIAL")
		public String TacDenial = "";

		@ExtDataName("TACONLINE")
		public String TacOnline = "";

		@ExtDataName("IACDEFAULT")
		public String IacDefault = "";

		@ExtDataName("IACDENIAL")
		public String IacDenial = "";

		@ExtDataName("IACONLINE")
		public String IacOnline = "";

		@ExtDataName("AUC")
		public String Auc = "";

		@ExtDataName("PANSEQNUM")
		public String PanSeqNum = "";
	}

	/**
	 * Adds tagged fields to TransInfo; TokenSerialNum uses the same key, TOKENSERIALNUMBER, as
	 * HostGateWay.TokenSerialNum in the request.
	 */
	public static class PaymentTransInfo extends TransInfo {
		@ExtDataName("ORIGTIP")
		public String OrigTip = "";

		@ExtDataName("EDCTYPE")
		public String EdcType = "";

		@ExtDataName("PRINTLINE1")
		public String PrintLine1 = "";

		@ExtDataName("PRINTLINE2")
		public String PrintLine2 = "";

		@ExtDataName("PRINTLINE3")
		public String PrintLine3 = "";

		@ExtDataName("PRINTLINE4")
		public String PrintLine4 = "";

		@ExtDataName("PRINTLINE5")
		public String PrintLine5 = "";

		@ExtDataName("EWICBENEFITEXPD")
		public String EwicBenefitExpd = "";

		@ExtDataName("EWICBALANCE")
		public String EwicBalance = "";

		@ExtDataName("EWICDETAIL")
		public String EwicDetail = "";

		@ExtDataName("REVERSEDAMT")
		public String ReverseAmount = "";

		@ExtDataName("REVERSALSTATUSNUM")
		public String ReversalStatus = "";

		@ExtDataName("TOKENSERIALNUMBER")
		public String TokenSerialNum ="";
	}

	/**
	 * Created eagerly, like the other result groups, so it is never null on a new response.
	 */
	public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();

	public String ExtData = "";

	public String GiftCardType = "";

	public String TransactionRemainingAmount = "";

	public String DebitAccountType = "";

	public String HostDetailedMessage = "";

	public String GatewayTransactionID = "";

	public String RetrievalReferenceNumber = "";

	public String MaskedPAN = "";

	public String Track1Data = "";
	public String Track2Data = "";
	public String Track3Data = "";

	public String EDCType = "";

	public String PaymentService2000 = "";
	public String AuthorizationResponse = "";
	public String IssuerResponseCode = "";

	public PaymentResponse() {

	}

	/**
	 * The body is empty: srcRsp is ignored and this response keeps its current field values.
	 */
	@Override
	protected void unpack(PaymentResponse srcRsp) {

	}

	/**
	 * Although declared after the constructor, this field is still set to "" before the
	 * constructor body runs, as with every field initializer.
	 */
	public String ECRTransID = "";

	/**
	 * Passes the three arguments straight to SignatureImageConverter.convert; any IOException it
	 * throws reaches the caller unchanged.
	 */
	public int ConvertSigToPic(String sigFileName, String picFormat, String picFileName) throws IOException {
		// the converter's result is passed back to the caller
		return SignatureImageConverter.convert(sigFileName, picFormat, picFileName);
	}
}
