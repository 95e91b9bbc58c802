package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Multi-merchant fields, sent and received as ExtData items.
 */
public class MultiMerchant {
    /**
     * MM_ID and MM_NAME are the ExtData item names, not the field names.
     */
    @ExtDataName("MM_ID")
    public String Id = "";
    @ExtDataName("MM_NAME")
    public String Name = "";
}
