package com.pax.poslink.internal;

/**
 * Values the contactless reader hands back.
 */
public class PiccTypes {
    /**
     * A detected card: serial number (UID), card type, CID and the reader's other data (ATQA/SAK).
     */
    public static class DetectedCard {
        /**
         * The arrays are kept as passed and returned as they are, so changes made by a caller show
         * through.
         */
        private final byte[] serialInfo;
        private final byte[] other;

        public DetectedCard(byte[] serialInfo, byte cardType, byte cid, byte[] other) {
            this.serialInfo = serialInfo;
            this.other = other;
        }

        public byte[] getSerialInfo() {
            return serialInfo;
        }

        public byte[] getOther() {
            return other;
        }
    }
}
