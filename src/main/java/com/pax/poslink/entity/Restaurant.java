package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Restaurant fields, sent and received as ExtData items.
 */
public class Restaurant {
    /**
     * The item names TABLE, GUEST and TICKET differ from the field names.
     */
    @ExtDataName("TABLE")
    public String TableNum = "";
    @ExtDataName("GUEST")
    public String GuestNum = "";
    @ExtDataName("TICKET")
    public String TicketNum = "";
}
