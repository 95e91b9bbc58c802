package com.pax.poslink.entity;

/**
 * Base of the transaction information groups of the responses (PaymentResponse.PaymentTransInfo,
 * ReportResponse.ReportTransInfo). The items are the subclasses' fields annotated with their ExtData names.
 */
public class TransInfo {
}
