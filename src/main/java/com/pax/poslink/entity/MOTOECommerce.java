package com.pax.poslink.entity;

/**
 * Mail/telephone order and e-commerce fields of a reported transaction.
 */
public class MOTOECommerce {
    /**
     * Every field starts as "", never null.
     */
    public String MOTOECommerceMode = "";
    public String TransactionType = "";
    public String SecureType = "";
    public String OrderNumber = "";
    public String Installments = "";
    public String CurrentInstallment = "";
}
