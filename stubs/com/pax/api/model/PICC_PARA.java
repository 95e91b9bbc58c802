// Stand-in for the maker's contactless reader setup record (com.pax.api.model.PICC_PARA).
package com.pax.api.model;

public class PICC_PARA {
    public byte picc_cmd_exchange_set_w;
    public byte picc_cmd_exchange_set_val;
}
