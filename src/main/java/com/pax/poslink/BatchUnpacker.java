package com.pax.poslink;

/**
 * BatchResponseUnpacker under the name and call that AbstractPosLink and MultipleUnpacker use.
 */
class BatchUnpacker extends BatchResponseUnpacker {

    /**
     * Forwards to unpackBatch and returns its result unchanged.
     */
    public int unpack(int iCommand, String[] items, BatchResponse response) {
        return unpackBatch(iCommand, items, response);
    }
}
