/*
 * Holds prepaid card fields as strings that default to empty. Each ExtDataName value is the key by
 * which makeAdditional and setObjectValue find the field through reflection.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class CardInfo {

    /**
     * Prepaid card field
     */
    @ExtDataName("CARDBIN")
    public String CardBin                 = "";
    @ExtDataName("NEWCARDBIN")
    public String NewCardBin                 = "";
    @ExtDataName("PROGRAMTYPE")
    public String ProgramType         = "";
    @ExtDataName("HOSTPROGRAMTYPE")
    public String HostProgramType         = "";

}
