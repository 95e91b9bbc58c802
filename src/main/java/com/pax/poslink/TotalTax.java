/*
 * Carries per-tender tax totals as strings and can build itself from one comma-separated string.
 */
package com.pax.poslink;

public class TotalTax {
    public String TaxType = "";
    public String CreditTotalTaxAmount = "";
    public String DebitTotalTaxAmount = "";
    public String EBTTotalTaxAmount = "";
    public String GiftTotalTaxAmount = "";
    public String LoyaltyTotalTaxAmount = "";
    public String CheckTotalTaxAmount = "";
    public String QRCodeTotalTaxAmount = "";
    public String CashTotalTax = "";

    /**
     * Expects exactly nine comma-separated fields in declaration order and returns null otherwise.
     * String.split drops trailing empty strings, so "T,1,2,3,4,5,6,7," yields eight pieces and
     * null, while "T,1,2,3,4,5,6,7,8" parses. A null input throws NullPointerException.
     */
    public static TotalTax unpack(String srcTotalTax)
    {
        TotalTax totalTax = null;
        String[] ret = srcTotalTax.split(",");
        if (ret.length == 9) {
            totalTax = new TotalTax();
            totalTax.TaxType = ret[0];
            totalTax.CreditTotalTaxAmount = ret[1];
            totalTax.DebitTotalTaxAmount = ret[2];
            totalTax.EBTTotalTaxAmount = ret[3];
            totalTax.GiftTotalTaxAmount = ret[4];
            totalTax.LoyaltyTotalTaxAmount = ret[5];
            totalTax.CheckTotalTaxAmount = ret[6];
            totalTax.QRCodeTotalTaxAmount = ret[7];
            totalTax.CashTotalTax = ret[8];
        }
        return totalTax;
    }
}
