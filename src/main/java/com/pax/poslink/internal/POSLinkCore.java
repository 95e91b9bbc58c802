package com.pax.poslink.internal;

/**
 * Holder of the embedded peripherals dex that ByteUtil.writeCoreFields reads: fields
 * poslinkCore0 .. poslinkCore(count-1), hex strings. The dex payload is not part of this checkout,
 * so the holder has no parts and the written POSLinkCore.dex is empty.
 */
class POSLinkCore {
    /**
     * With 0, writeCoreFields reads no poslinkCoreN field at all.
     */
    int count = 0;
}
