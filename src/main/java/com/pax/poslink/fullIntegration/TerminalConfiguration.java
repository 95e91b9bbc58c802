/*
 * Holds EMV terminal configuration values as plain strings, each with a getter and setter that
 * read or assign the field directly, with no parsing, validation or conversion.
 */
package com.pax.poslink.fullIntegration;

public class TerminalConfiguration {

    /**
     * Every field starts as an empty string rather than null, so a getter returns empty until its
     * setter runs; a setter stores whatever it is given, null included.
     */
    private String emvKernelConfigurationSelection = "";
    private String transactionDate = "";
    private String transactionTime = "";
    private String currencyCode = "";
    private String currencyExponent = "";
    private String merchantCategoryCode = "";
    private String transactionSequenceNumber = "";
    private String transactionCVMLimit = "";

    public String getEmvKernelConfigurationSelection() {
        return emvKernelConfigurationSelection;
    }

    public void setEmvKernelConfigurationSelection(String emvKernelConfigurationSelection) {
        this.emvKernelConfigurationSelection = emvKernelConfigurationSelection;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setTransactionSequenceNumber(String transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }

    public String getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public String getTransactionCVMLimit() {
        return transactionCVMLimit;
    }

    public void setTransactionCVMLimit(String transactionCVMLimit) {
        this.transactionCVMLimit = transactionCVMLimit;
    }
}
