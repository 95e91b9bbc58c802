package com.pax.poslink.entity;

/**
 * Base of the EMV tag groups of the responses (PaymentResponse.PaymentEmvTag, ReportResponse.ReportEmvTag).
 * The tags are the subclasses' fields annotated with their ExtData names.
 */
public class EmvTag {
}
