// Stand-in for the maker's detected-card record of the contactless reader: UID, reader data (ATQA, SAK at
// index 5), card type and CID.
package com.pax.api.model;

public class PiccCardInfo {
    public byte[] SerialInfo;
    public byte[] Other;
    public byte CardType;
    public byte CID;
}
