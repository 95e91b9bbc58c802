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

/**
 * Payment response.
 */
public class PaymentResponse extends BaseResponse<PaymentResponse> {
    /**
     * Authorization code from the host
     */
    public String AuthCode = "";
    /**
     * Approved amount. It includes tip amount and cash back amount.
     * Eg: If $40 is the base transaction, $5 for tip and $3 for cashback
     * then the approved amount is $48.
     * <p>
     * Format: $##.## or ###.##. Decimal point is optional.
     */
    public String ApprovedAmount = "";
    /**
     * AVS Response:
     * N : Neither an AVS nor a CVV match.
     * A : Street address match, but 5 digit zip code does not match.
     * B : Street address matches, but postal code is not verified.
     * C : Postal code not verified due to incompatible formats.
     * D : Street address and postal code match.
     * E : AVS data is invalid, or AVS is not allowed for this card type.
     * F : Card member’s name does not match, but postal code matches (UK).
     * G : Address information not verified by international issuer.
     * H : Card member’s name does not match. Street address and postal code match (UK).
     * I : Address information not verified.
     * J : Card member’s name, street address and postal code match (UK only).
     * K : Card member’s name matches, but street address and postal code do not.
     * L : Card member’s name and postal code match, but street address does not match (UK).
     * M : Street address and postal code match.
     * O : Card member’s name and street address match, but postal code does not match.
     * P : Postal code matches, but street address not verified.
     * Q : Card member’s name, street address and postal code match (UK).
     * R : Retry, system unable to process.
     * S : AVS currently not supported.
     * T : Card member’s name does not match, but street address matches.
     * U : Address information is unavailable.
     * V : Card member’s name, street address and postal code match.
     * W : For US addresses, 9 digit postal code matches, but street address does not;
     * For Canadian addresses, everything but street address matches.
     * X : For US addresses, 9 digit postal code and street address match.
     * For Canadian addresses, everything but street address matches.
     * Y : For US addresses, 5 digit postal code and street address match.
     * For Canadian addresses, postal code and first three digits of postal code match.
     * Z : For US addresses, either 5 digit or 9 digit postal code match, but street address does not;
     * For Canadian addresses, first three digits of postal code match.
     * ? : For US addresses, neither postal code nor street address match.
     * For Canadian addresses, postal code does not match.
     */
    public String AvsResponse = "";
    /**
     * "3" If the card modulus check failed.
     */
    public String BogusAccountNum = "";
    /**
     * Card Type: "VISA", "MC" (Mastercard), "DISC" (Discover), "AMEX" (American Express),
     * "DEBIT" (Debit), "EBTFOOD" (EBTFood stamp),
     * "EBTCASH" (EBTCash), "DINERS", "JCB", "GIFT"
     */
    public String CardType = "";
    /**
     * CVV Response
     * <p>
     * 7 or M : The transaction is approved and CVV is correct.
     * N : The transaction is denied and CVV is incorrect.
     * P : The Transaction is not processed and CVV is not processed.
     * S : CVV verification data is not supplied by the merchant.
     * U : CVV data is not available. The transaction is approved from issuer.
     */
    public String CvResponse = "";
    /**
     * Payment host response code.
     */
    public String HostCode = "";
    /**
     * Payment host response message.
     */
    public String HostResponse = "";
    /**
     * Transaction message
     */
    public String Message = "";
    /**
     * Reference number (Optional)
     * <p>
     * This is the unique transaction identifier.
     * It is recommended that the Partner store this for void, return, and inquiry
     * transactions against this transaction.
     */
    public String RefNum = "";
    /**
     * (Optional) Raw response.
     */
    public String RawResponse = "";
    /**
     * (Optional) Remaining balance.
     */
    public String RemainingBalance = "";
    /**
     * (Optional)  The remaining balance of the prepaid card (excluding the current transaction amount)
     */
    public String ExtraBalance = "";
    /**
     * (Optional) Requested amount.
     */
    public String RequestedAmount = "";
    /**
     * Result code.
     */
    public String ResultCode = "";
    /**
     * Result text.
     */
    public String ResultTxt = "";
    /**
     * Host transaction time
     */
    public String Timestamp = "";
    /**
     * The name of the Signature Image File generated by Pax terminal. The image will be stored at \SD\SDCARD\PAYMENT\IMAGE\{Signature ImageFile Name}
     */
    public String SigFileName = "";
    /**
     * Signature Data in hexadecimal.
     * See ConvertSigToPic on how to convert into image.
     */
    public String SignData = "";

    /**
     * Flag for transaction integrity class
     * A - No onus can be attributed for a transaction processed as an EMV chip transaction
     * B - No onus on Acquirer for a transaction that is processed as an EMV chip fallback transaction
     * C - The Acquirer can be held liable for a transaction that is processed as an EMV chip fallback transaction
     * D - No onus on Acquirer for a magnetic strip transaction where an EMV chip card was used
     * E - The Acquirer can be held liable for the use of a counterfeit EMV chip card
     * F - The Acquirer can be held liable for the use of a lost or stolen EMV chip card
     * G - No Onus can be attributed for a magnetic strip card present transaction
     * H - No Onus on the Acquirer for a magnetic strip card not present transaction
     */
    public String TransactionIntegrityClass = "";

    /**
     * VAS response info
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();

    /**
     * TOR response info
     */
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();

    /**
     * Additional response data
     */
    public AddlRspData AddlRspData = new AddlRspData();

    /**
     * Save the restaurant information. This is an output parameter for Restaurant.
     */
    public Restaurant Restaurant = new Restaurant();

    /**
     * Save the multi merchant information. This is an output parameter for MultiMerchant.
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();

    /**
     * Save the card information. This is an output parameter for card.
     */
    public CardInfo CardInfo = new CardInfo();

    /**
     * Save the fleet card information. This is an output parameter for Fleet Card.
     */
    public FleetCard FleetCard = new FleetCard();

    public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();

    public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();

    /**
     * This field allows specified name to be parsed and returned to the host transaction request and response.
     */
    public String ExtData = "";
    /**
     * (Optional) Set GiftCardType as returned by the payment server.
     * 1 - Discover/ValueLink.
     * 2 - PayOnCard/InComm.
     * Optional.
     */
    public String GiftCardType = "";
    /**
     * (Optional) The remaining amount of this transaction.
     * When the tender balance is lower than the total amount, the host will return with the remaining amount,
     * which the user will pay by another payment method.
     */
    public String TransactionRemainingAmount = "";
    /**
     * 0 - transaction with normal Credit Card
     * 10 - transaction using Checking as DebitAccountType
     * 20 - transaction using Saving as DebitAccountType
     */
    public String DebitAccountType = "";

    /**
     * host detailed response message
     */
    public String HostDetailedMessage = "";

    /**
     * Gateway transaction ID.
     */
    public String GatewayTransactionID = "";

    public String RetrievalReferenceNumber = "";

    /**
     * The masked pan.
     */
    public String MaskedPAN = "";

    /**
     * Track 1 data.
     */
    public String Track1Data = "";

    /**
     * Track 2 data.
     */
    public String Track2Data = "";

    /**
     * Track 3 data.
     */
    public String Track3Data = "";

    /**
     * Save the EDC type information. This is an output parameter for EDCType.
     */
    public String EDCType = "";

    /**
     * Trans tag info .
     */
    public static class PaymentTransInfo extends TransInfo {
        /**
         * Original transaction tip amount
         */
        @ExtDataName("ORIGTIP")
        public String OrigTip = "";
        /**
         * EDC type
         */
        @ExtDataName("EDCTYPE")
        public String EdcType = "";
        /**
         * Print line 1
         */
        @ExtDataName("PRINTLINE1")
        public String PrintLine1 = "";
        /**
         * Print line 2
         */
        @ExtDataName("PRINTLINE2")
        public String PrintLine2 = "";
        /**
         * Print line 3
         */
        @ExtDataName("PRINTLINE3")
        public String PrintLine3 = "";
        /**
         * Print line 4
         */
        @ExtDataName("PRINTLINE4")
        public String PrintLine4 = "";
        /**
         * Print line 5
         */
        @ExtDataName("PRINTLINE5")
        public String PrintLine5 = "";
        /**
         * Benefit expired date
         */
        @ExtDataName("EWICBENEFITEXPD")
        public String EwicBenefitExpd = "";
        /**
         * Formatted char string.
         * EWicBalance:TagID|beginAmountFlag[1021]|isQtyFlag[1]|beginAmount[12]|leftAmount[12]|oper[1:+,-,:]|used[12]
         * |lastdate|MAXBENFIT@next item amount|TagID|...|Empty
         */
        @ExtDataName("EWICBALANCE")
        public String EwicBalance = "";
        /**
         * eWIC detail
         */
        @ExtDataName("EWICDETAIL")
        public String EwicDetail = "";
        /**
         * Reversed amount.
         */
        @ExtDataName("REVERSEDAMT")
        public String ReverseAmount = "";
        /**
         * The reversal payment status.
         */
        @ExtDataName("REVERSALSTATUSNUM")
        public String ReversalStatus = "";
        /**
         * Token serial number.
         */
        @ExtDataName("TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    /**
     * EMV tag info for Pay message.
     */
    public static class PaymentEmvTag extends EmvTag {
        /**
         * Application Cryptogram
         */
        @ExtDataName("AC")
        public String Ac = "";
        /**
         * Application Interchange Profile
         */
        @ExtDataName("AIP")
        public String Aip = "";
        /**
         * Application Version Number
         */
        @ExtDataName("AVN")
        public String Avn = "";
        /**
         * Issuer Authentication Data
         */
        @ExtDataName("IAUTHD")
        public String IssuerAuthData = "";
        /**
         * Card Risk Management Data Object List 2
         */
        @ExtDataName("CDOL2")
        public String Cdol2 = "";
        @ExtDataName("HRED")
        public String Hred = "";
        /**
         * Terminal Action Code – Default
         */
        @ExtDataName("TACDEFAULT")
        public String TacDefault = "";
        /**
         * Terminal Action Code – Denial
         */
        @ExtDataName("TACDENIAL")
        public String TacDenial = "";
        /**
         * Terminal Action Code – Online
         */
        @ExtDataName("TACONLINE")
        public String TacOnline = "";
        /**
         * Issuers Action Code – Default
         */
        @ExtDataName("IACDEFAULT")
        public String IacDefault = "";
        /**
         * Issuers Action Code – Denial
         */
        @ExtDataName("IACDENIAL")
        public String IacDenial = "";
        /**
         * Issuers Action Code – Online
         */
        @ExtDataName("IACONLINE")
        public String IacOnline = "";
        /**
         * Application Usage Control
         */
        @ExtDataName("AUC")
        public String Auc = "";
    }

    /**
     * Converts the signature data to different image formats
     *
     * @param sigdata      Signature data returned in the hexadecimal format.
     * @param type         Image type: png, jpg, gif
     * @param outFilepath  Output file path.
     * @return 0 - if no error.
     * Negative - if an error occurred.
     */
    public int ConvertSigToPic(String sigdata, String type, String outFilepath) throws IOException {
        return SignatureConverter.convertSignatureToPicture(sigdata, type, outFilepath);
    }

    @Override
    protected void unpack(PaymentResponse srcResponse) {

    }

}
