/*
 * A mutable payment result whose public string fields all start empty, with one helper that
 * renders signature data as an image file.
 */
package com.pax.poslink;

public class PaymentResponse {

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
    public String ExtData = "";

    public int ConvertSigToPic(String sigdata, String strImageFormat, String strPicFilePath) {
        // Delegates entirely to SignatureConverter and returns its integer status unchanged; this
        // object's own fields, including SignData, are not read.
        return SignatureConverter.convertSignatureToPicture(sigdata, strImageFormat, strPicFilePath);
    }
}
